public class EgVMAgentConfigInfo {

	/**
	 * @return how often, in milliseconds, the agent asks the manager for its remote agent: 5 minutes
	 */
	public static long getTimeToCheckManagerConnection() {
		return 5 * 60 * 1000L;
	}
}
