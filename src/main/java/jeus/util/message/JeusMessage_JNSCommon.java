/*
 * Defines log message entries for naming code used by both client and server: tracking servers
 * marked as failed, the task that rechecks them, and choosing among the links of a dynamic link
 * reference. Each entry is an int, a java.util.logging Level and a text that share one suffix, and
 * class initialization ends by passing the class to ErrorMsgManager.init.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the naming code shared by clients and servers: the failed-server list and dynamic
 * link references.
 */
public class JeusMessage_JNSCommon extends JeusMessage {
	public final static String moduleName = "JNSCOMMON";

	public static int _1;
	public final static Level _1_LEVEL = Level.FINE;
	public final static String _1_MSG = "The server {0} is reachable again. Failed servers: {1}";

	public static int _2;
	public final static Level _2_LEVEL = Level.FINE;
	public final static String _2_MSG = "No failed server remains. The recheck task is cancelled.";

	public static int _3;
	public final static Level _3_LEVEL = Level.FINEST;
	/**
	 * {0} is the server being checked, {1} the failed-server list and {2} the class loader, each
	 * printed after its label. The entry is FINEST, so it shows only at the lowest level.
	 */
	public final static String _3_MSG = "Checking whether {0} has failed. Failed servers: {1}, class loader: {2}";

	public static int _4;
	public final static Level _4_LEVEL = Level.WARNING;
	/**
	 * WARNING prints on an INFO logger, and so does the INFO recovery entry _8, while the FINE
	 * recheck entries around them are filtered out.
	 */
	public final static String _4_MSG = "The server {0} has been marked as failed. Failed servers: {1}";

	public static int _5;
	public final static Level _5_LEVEL = Level.FINE;
	public final static String _5_MSG = "Starting the task that rechecks the failed servers.";

	public static int _6;
	public final static Level _6_LEVEL = Level.FINE;
	public final static String _6_MSG = "All failed servers have recovered. The recheck task stops.";

	public static int _8;
	public final static Level _8_LEVEL = Level.INFO;
	public final static String _8_MSG = "The failed server {0} has recovered. Failed servers: {1}";

	public static int _9;
	public final static Level _9_LEVEL = Level.FINE;
	public final static String _9_MSG = "The failed server {0} is still not reachable.";

	public static int _11;
	public final static Level _11_LEVEL = Level.SEVERE;
	/**
	 * SEVERE and without a slot, unlike _12, which names the link and is logged at WARNING.
	 */
	public final static String _11_MSG = "Selecting a link of the dynamic link reference failed.";

	public static int _12;
	public final static Level _12_LEVEL = Level.WARNING;
	public final static String _12_MSG = "Looking up the link {0} failed.";

	public static int _13;
	public final static Level _13_LEVEL = Level.FINE;
	public final static String _13_MSG = "No available link remains. Trying the links of the failed servers.";

	public static int _14;
	public final static Level _14_LEVEL = Level.FINEST;
	public final static String _14_MSG = "Adding the links {0}.";

	public static int _15;
	public final static Level _15_LEVEL = Level.FINEST;
	public final static String _15_MSG = "Removing the link {0}.";

	public static int _16;
	public final static Level _16_LEVEL = Level.FINEST;
	public final static String _16_MSG = "Replicating the link {0}.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JNSCommon.class);
	}
}
