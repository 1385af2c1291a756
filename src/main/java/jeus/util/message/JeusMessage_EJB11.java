/*
 * Holds messages of the EJB engine and its containers: an engine with too many blocked threads,
 * message endpoints created and returned to the pool, export of homes, and creation of bean and
 * interceptor instances. Each is an int, a Level and a text whose numbered braces take arguments
 * by index.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the EJB engine and containers: blocked-thread restart, message endpoints, IIOP
 * homes and bean instances.
 */
public class JeusMessage_EJB11 extends JeusMessage {
	public final static String moduleName = "EJB";

	public static int _7084;
	public final static Level _7084_LEVEL = Level.SEVERE;
	public final static String _7084_MSG = "Too many threads are blocked in the EJB engine {0}; the engine needs a restart.";

	public static int _7177;
	public final static Level _7177_LEVEL = Level.WARNING;
	public final static String _7177_MSG = "Returning the message endpoint to the pool failed.";

	public static int _7180;
	public final static Level _7180_LEVEL = Level.SEVERE;
	public final static String _7180_MSG = "Creating a message endpoint failed.";

	public static int _7181;
	public final static Level _7181_LEVEL = Level.WARNING;
	public final static String _7181_MSG = "Unexporting the EJB home failed.";

	public static int _7187;
	public final static Level _7187_LEVEL = Level.FINE;
	public final static String _7187_MSG = "The EJB home has been exported over IIOP.";

	public static int _8002;
	public final static Level _8002_LEVEL = Level.SEVERE;
	/**
	 * _8002, _8004 and _8005 open with the same bracketed pair {0}/{1}, so those two come first in
	 * the argument list; _8004 then takes the bean instance as {2}.
	 */
	public final static String _8002_MSG = "[{0}/{1}] Starting the EJB failed.";

	public static int _8004;
	public final static Level _8004_LEVEL = Level.FINE;
	public final static String _8004_MSG = "[{0}/{1}] The bean instance {2} has been created.";

	public static int _8005;
	public final static Level _8005_LEVEL = Level.FINE;
	public final static String _8005_MSG = "[{0}/{1}] The interceptor instances of the bean have been created.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_EJB11.class);
	}
}
