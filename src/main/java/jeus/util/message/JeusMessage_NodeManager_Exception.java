/*
 * Holds the message texts, log levels and id slots for errors raised by node management. The
 * errors cover missing node, server, user and password arguments, unknown or duplicate nodes, SSH
 * and remote command failures, lock-file waits and bad node manager replies. Each message is three
 * fields with one prefix: a mutable int id, a final Level and a final pattern String. Every level
 * here is SEVERE, and the numeric suffixes skip values (there is no _5 or _12). The static block
 * hands the class to ErrorMsgManager.init, so that call happens when the class is first
 * initialized.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "NODEMANAGER_EXCEPTION" module: texts of the exceptions that node management
 * throws.
 */
public class JeusMessage_NodeManager_Exception extends JeusMessage {
	/**
	 * This is a compile-time constant, so classes that read it get the string copied in at compile
	 * time. Changing it means rebuilding those readers as well.
	 */
	public final static String moduleName = "NODEMANAGER_EXCEPTION";

	/**
	 * The id slot is non-final and has no initializer, so it reads 0 until code outside this class
	 * assigns it. The _1_LEVEL and _1_MSG fields below belong to the same entry.
	 */
	public static int _1;
	public final static Level _1_LEVEL = Level.SEVERE;
	public final static String _1_MSG = "The node name is empty.";

	public static int _2;
	public final static Level _2_LEVEL = Level.SEVERE;
	/**
	 * {0} is the first argument, here the node name. In MessageFormat pattern syntax an apostrophe
	 * opens a quoted section, so any text added with one would need it doubled.
	 */
	public final static String _2_MSG = "The node {0} does not exist.";

	public static int _3;
	public final static Level _3_LEVEL = Level.SEVERE;
	public final static String _3_MSG = "The node {0} already exists.";

	public static int _4;
	public final static Level _4_LEVEL = Level.SEVERE;
	public final static String _4_MSG = "The node name must be given.";

	public static int _6;
	public final static Level _6_LEVEL = Level.SEVERE;
	public final static String _6_MSG = "The server name must be given.";

	public static int _7;
	public final static Level _7_LEVEL = Level.SEVERE;
	public final static String _7_MSG = "The user name must be given.";

	public static int _8;
	public final static Level _8_LEVEL = Level.SEVERE;
	public final static String _8_MSG = "The password must be given.";

	public static int _9;
	public final static Level _9_LEVEL = Level.SEVERE;
	public final static String _9_MSG = "The domain administration server address must be given.";

	public static int _10;
	public final static Level _10_LEVEL = Level.SEVERE;
	/**
	 * The {0} argument is a server name, not a node name, unlike the neighbouring node entries.
	 */
	public final static String _10_MSG = "The state of the server {0} could not be read from the start command output.";

	public static int _11;
	public final static Level _11_LEVEL = Level.SEVERE;
	public final static String _11_MSG = "The user name and password must be given.";

	public static int _13;
	public final static Level _13_LEVEL = Level.SEVERE;
	public final static String _13_MSG = "The server {0} is not assigned to any node.";

	public static int _14;
	public final static Level _14_LEVEL = Level.SEVERE;
	public final static String _14_MSG = "The cluster {0} does not exist or has no servers.";

	public static int _15;
	public final static Level _15_LEVEL = Level.SEVERE;
	public final static String _15_MSG = "The private key file {0} does not exist.";

	public static int _16;
	public final static Level _16_LEVEL = Level.SEVERE;
	public final static String _16_MSG = "SSH authentication of the user {0} with the key file {1} failed.";

	public static int _17;
	public final static Level _17_LEVEL = Level.SEVERE;
	public final static String _17_MSG = "The remote command failed: {0}";

	public static int _18;
	public final static Level _18_LEVEL = Level.SEVERE;
	public final static String _18_MSG = "The remote command reported errors: {0}";

	public static int _19;
	public final static Level _19_LEVEL = Level.SEVERE;
	public final static String _19_MSG = "Interrupted while waiting for the lock file {0}.";

	public static int _21;
	public final static Level _21_LEVEL = Level.SEVERE;
	/**
	 * Two arguments are filled in by index: {0} is the node and {1} the failure text. Callers must
	 * pass them in that order.
	 */
	public final static String _21_MSG = "An SSH command on the node {0} failed: {1}";

	public static int _51;
	public final static Level _51_LEVEL = Level.SEVERE;
	public final static String _51_MSG = "The node manager command {0} failed.";

	public static int _53;
	public final static Level _53_LEVEL = Level.SEVERE;
	public final static String _53_MSG = "Invalid node manager reply: {0}";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_NodeManager_Exception.class);
	}
}
