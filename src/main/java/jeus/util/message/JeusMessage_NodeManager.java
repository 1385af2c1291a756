/*
 * Defines log message entries for node management. They cover loading the node list, SSH
 * connections and remote commands, removing and sending installations, and connecting to node
 * managers to start managed servers. Each entry is an int, a java.util.logging Level and a text
 * with numbered slots sharing one suffix, and the texts are String constants that javac copies
 * into callers. Class initialization ends with the static block passing the class object to
 * ErrorMsgManager.init.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "NODEMANAGER" module: the node list, SSH and Java nodes, remote installation
 * and starting managed servers through node managers.
 */
public class JeusMessage_NodeManager extends JeusMessage {
	public final static String moduleName = "NODEMANAGER";

	public static int _1;
	public final static Level _1_LEVEL = Level.FINE;
	public final static String _1_MSG = "Loading the node list from {0}.";

	public static int _2;
	public final static Level _2_LEVEL = Level.SEVERE;
	public final static String _2_MSG = "Reading the node list {0} failed.";

	public static int _3;
	public final static Level _3_LEVEL = Level.INFO;
	/**
	 * Two slots, the node and then the list; _4 takes the same pair for removal, and both are
	 * INFO.
	 */
	public final static String _3_MSG = "The node {0} has been added to {1}.";

	public static int _4;
	public final static Level _4_LEVEL = Level.INFO;
	public final static String _4_MSG = "The node {0} has been removed from {1}.";

	public static int _7;
	public final static Level _7_LEVEL = Level.FINE;
	public final static String _7_MSG = "Connected to {0} over SSH.";

	public static int _8;
	public final static Level _8_LEVEL = Level.FINE;
	public final static String _8_MSG = "Disconnected from {0}.";

	public static int _9;
	public final static Level _9_LEVEL = Level.FINE;
	/**
	 * FINE, so command lines are logged only when the logger passes FINE.
	 */
	public final static String _9_MSG = "Running the command: {0}";

	public static int _10;
	public final static Level _10_LEVEL = Level.INFO;
	public final static String _10_MSG = "Nothing is installed on the node {0}, so nothing is removed.";

	public static int _11;
	public final static Level _11_LEVEL = Level.INFO;
	public final static String _11_MSG = "Removing the installation at {0}.";

	public static int _13;
	public final static Level _13_LEVEL = Level.INFO;
	/**
	 * {0} is the location and {1} an elapsed time. The text labels it in milliseconds, so the
	 * caller must pass a value already in that unit, for example 1500 for a second and a half.
	 */
	public final static String _13_MSG = "Removed the installation at {0} in {1} ms.";

	public static int _14;
	public final static Level _14_LEVEL = Level.FINE;
	public final static String _14_MSG = "Creating the archive {0}.";

	public static int _15;
	public final static Level _15_LEVEL = Level.FINE;
	/**
	 * The timing entries _15, _18, _20 and _22 each take only the duration as {0} and sit at FINE,
	 * whereas step totals such as _13 are INFO.
	 */
	public final static String _15_MSG = "The archive was created in {0} ms.";

	public static int _16;
	public final static Level _16_LEVEL = Level.INFO;
	/**
	 * INFO, like _25 for the finished installation, so a logger at INFO shows the start and end of
	 * a remote install but not the archive, send and unpack steps in between.
	 */
	public final static String _16_MSG = "Sending the installation to {0}.";

	public static int _17;
	public final static Level _17_LEVEL = Level.FINE;
	public final static String _17_MSG = "Sending the file {0}.";

	public static int _18;
	public final static Level _18_LEVEL = Level.FINE;
	public final static String _18_MSG = "The file was sent in {0} ms.";

	public static int _19;
	public final static Level _19_LEVEL = Level.FINE;
	public final static String _19_MSG = "Unpacking the file {0}.";

	public static int _20;
	public final static Level _20_LEVEL = Level.FINE;
	public final static String _20_MSG = "The file was unpacked in {0} ms.";

	public static int _21;
	public final static Level _21_LEVEL = Level.FINE;
	public final static String _21_MSG = "Removing the archive file.";

	public static int _22;
	public final static Level _22_LEVEL = Level.FINE;
	public final static String _22_MSG = "The archive file was removed in {0} ms.";

	public static int _23;
	public final static Level _23_LEVEL = Level.FINE;
	public final static String _23_MSG = "Setting up the remote installation.";

	public static int _24;
	public final static Level _24_LEVEL = Level.FINE;
	public final static String _24_MSG = "Wrote the remote properties file {0}.";

	public static int _25;
	public final static Level _25_LEVEL = Level.INFO;
	public final static String _25_MSG = "The installation on the node {0} is complete.";

	public static int _26;
	public final static Level _26_LEVEL = Level.FINE;
	public final static String _26_MSG = "Command output: {0}";

	public static int _27;
	public final static Level _27_LEVEL = Level.WARNING;
	/**
	 * WARNING, with the failure detail as {0}; the FINE _26 carries command output and is hidden
	 * at INFO.
	 */
	public final static String _27_MSG = "A remote command failed: {0}";

	public static int _28;
	public final static Level _28_LEVEL = Level.FINE;
	public final static String _28_MSG = "Starting the managed server through the node manager.";

	public static int _29;
	public final static Level _29_LEVEL = Level.INFO;
	/**
	 * {0} is the server and {1} the administration server's address, matching the order in the
	 * text.
	 */
	public final static String _29_MSG = "Starting the server {0} with the domain administration server at {1}.";

	public static int _30;
	public final static Level _30_LEVEL = Level.FINE;
	public final static String _30_MSG = "Removed the old archive {0}.";

	public static int _51;
	public final static Level _51_LEVEL = Level.WARNING;
	/**
	 * Entries _51 and _58 to _61 are WARNING, so connection and protocol failures with node
	 * managers print at INFO. The FINE handshake steps _52, _54 and _55 do not.
	 */
	public final static String _51_MSG = "Connecting to the node {0} failed.";

	public static int _52;
	public final static Level _52_LEVEL = Level.FINE;
	public final static String _52_MSG = "Connected to the node {0}. Sending the connect request.";

	public static int _53;
	public final static Level _53_LEVEL = Level.INFO;
	public final static String _53_MSG = "Connected to the node manager of the node {0}.";

	public static int _54;
	public final static Level _54_LEVEL = Level.FINE;
	public final static String _54_MSG = "Node manager reply: {0}";

	public static int _55;
	public final static Level _55_LEVEL = Level.FINE;
	public final static String _55_MSG = "The connection to the node manager is alive.";

	public static int _57;
	public final static Level _57_LEVEL = Level.INFO;
	/**
	 * INFO, with the sent information as {0}; _58 is the refusal counterpart and takes no
	 * arguments.
	 */
	public final static String _57_MSG = "Sent the domain administration server information to the node manager: {0}";

	public static int _58;
	public final static Level _58_LEVEL = Level.WARNING;
	public final static String _58_MSG = "The node manager refused the domain administration server information.";

	public static int _59;
	public final static Level _59_LEVEL = Level.WARNING;
	public final static String _59_MSG = "The node manager sent an invalid reply.";

	public static int _60;
	public final static Level _60_LEVEL = Level.WARNING;
	public final static String _60_MSG = "The SSL connection to the node manager failed.";

	public static int _61;
	public final static Level _61_LEVEL = Level.WARNING;
	public final static String _61_MSG = "Sending the domain administration server information to the node manager failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_NodeManager.class);
	}
}
