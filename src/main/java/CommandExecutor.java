import com.egurkha.util.EgUtilities;

public class CommandExecutor extends Thread
{

	private String cmd;

	/**
	 * Starts a thread that runs the given command.
	 **/
	public CommandExecutor(String aCmd)
	{
		cmd = aCmd;
		// The thread starts from inside the constructor, so the command begins running before the
		// constructor returns.
		start();
	}

	public void run()
	{
		EgUtilities.createInstance().getExecOutputLines(cmd);
	}

}
