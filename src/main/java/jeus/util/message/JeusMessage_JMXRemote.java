/*
 * Declares the log messages for remote management connections carried over the unified listener,
 * and for the utility that reaches remote MBean servers. Each id has a static int, a Level and a
 * fixed text. The static block passes the class to ErrorMsgManager.init after all field
 * initializers have run.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "JMXREMOTE" module: connections of the remote management protocol over the
 * unified listener, and the management utility that reaches remote MBean servers.
 */
public class JeusMessage_JMXRemote extends JeusMessage {
	/**
	 * Tag for both id styles below, the bare numbers _104 to _155 and the prefixed JMX_1 and
	 * JMX_07.
	 */
	public final static String moduleName = "JMXREMOTE";

	public static int _104;
	public final static Level _104_LEVEL = Level.FINE;
	/**
	 * _104 to _106 follow the connect path: first connect, restart, or wait while another thread
	 * connects. All three are FINE.
	 */
	public final static String _104_MSG = "Connecting the message transport.";

	public static int _105;
	public final static Level _105_LEVEL = Level.FINE;
	public final static String _105_MSG = "Restarting the message transport.";

	public static int _106;
	public final static Level _106_LEVEL = Level.FINE;
	public final static String _106_MSG = "Waiting for another thread to connect the message transport.";

	public static int _109;
	public final static Level _109_LEVEL = Level.FINEST;
	/**
	 * The only FINEST entry. Its argument is the transport being written to.
	 */
	public final static String _109_MSG = "Writing a message to the transport {0}.";

	public static int _110;
	public final static Level _110_LEVEL = Level.FINE;
	public final static String _110_MSG = "Closing the connection.";

	public static int _111;
	public final static Level _111_LEVEL = Level.WARNING;
	public final static String _111_MSG = "Stopping the transport failed while closing the connection.";

	public static int _114;
	public final static Level _114_LEVEL = Level.FINE;
	public final static String _114_MSG = "Waiting for a new connection.";

	public static int _154;
	public final static Level _154_LEVEL = Level.WARNING;
	/**
	 * _154 is WARNING. _155 is FINE, which keeps an interrupted wait for a connection as a trace
	 * note rather than a problem.
	 */
	public final static String _154_MSG = "Creating a connection for an accepted transport failed.";

	public static int _155;
	public final static Level _155_LEVEL = Level.FINE;
	public final static String _155_MSG = "Interrupted while waiting for a new connection.";

	public static int JMX_1;
	public final static Level JMX_1_LEVEL = Level.FINE;
	public final static String JMX_1_MSG = "Creating the management utility for the subject {0}.";

	public static int JMX_07;
	public final static Level JMX_07_LEVEL = Level.SEVERE;
	/**
	 * The only SEVERE entry here. It takes no argument, because the missing JMXManager key is
	 * named in the text.
	 */
	public final static String JMX_07_MSG = "The object name has no JMXManager key, so its server cannot be found.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JMXRemote.class);
	}
}
