import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Serves one PULL request: reads the command a remote agent sends, runs it and writes its output
 * back. Started by its constructor.
 */
public class EgInsideViewWorker extends Thread {

	public boolean done = false;
	public String cmd = null;
	private String installDir;
	private Socket socket;

	public EgInsideViewWorker(String installDir, Socket socket) {
		this.installDir = installDir;
		this.socket = socket;
		start();
	}

	public void run() {
		try {
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
				// the request is a plain string, which needs no class resolution
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					throw new InvalidClassException(desc.getName(), "unexpected class in request");
				}

				protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy", "unexpected class in request");
				}
			};
			cmd = (String) in.readObject();
			EgInsideViewPushThread worker = new EgInsideViewPushThread(installDir, cmd);
			long startTime = System.currentTimeMillis();
			while (!worker.isDone() && System.currentTimeMillis() - startTime < EgInsideViewPushHelper.commandTimeOut) {
				Thread.sleep(20);
			}
			ArrayList output = worker.getOutput();
			if (!worker.isDone() || output == null) {
				worker.interrupt();
				output = new ArrayList();
			}
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(output);
			out.flush();
		} catch (Exception e) {
			EgInsideViewServer.writeToErrorLog(getName(), socket.getRemoteSocketAddress() + " ", "EgInsideViewWorker: " + e);
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
			done = true;
		}
	}
}
