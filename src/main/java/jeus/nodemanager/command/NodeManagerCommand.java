package jeus.nodemanager.command;

/**
 * The commands a Java node manager takes. A request is one line: NodeManagerConstants.MAGIC_CODE,
 * the command and its words separated by spaces, then CRLF; the node manager answers each with
 * one line: MAGIC_CODE, then OK (a space and a result may follow) or ERR, a space and the
 * reason. Command names are matched without regard to case.
 */
public enum NodeManagerCommand {
	/**
	 * Opens a session.
	 */
	CONNECT,
	/**
	 * Ends the session; the node manager closes the connection after its answer.
	 */
	DISCONNECT,
	/**
	 * Asks whether the Java node manager is there.
	 */
	JAVA,
	/**
	 * Tells the node manager of the domain admin server on its node: domain, server name,
	 * address, process id, state, user and password.
	 */
	SET_DAS_INFO,
	/**
	 * Runs the node's bin/startManagedServer with the words that follow as its arguments;
	 * the answer is the script's exit status.
	 */
	START_SERVER
}
