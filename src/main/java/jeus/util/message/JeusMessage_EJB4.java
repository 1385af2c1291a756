/*
 * Defines the log messages that the bean containers write when an EJB is suspended or resumed,
 * when its persistent timers are removed, read or started, and when it is undeployed or destroyed
 * after a grace period. Each entry is the same trio of int, Level and text, and the static block
 * hands the class to ErrorMsgManager.init after every trio is assigned. A Level field moved below
 * that block would still be null when init reads the class. The String texts, being compile-time
 * constants, would already be set.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the bean containers: suspend and resume, persistent timers, undeployment and
 * graceful destroy.
 */
public class JeusMessage_EJB4 extends JeusMessage {
	public final static String moduleName = "EJB";

	public static int _3004;
	public final static Level _3004_LEVEL = Level.INFO;
	public final static String _3004_MSG = "[{0}/{1}] The EJB has been suspended.";

	public static int _3005;
	public final static Level _3005_LEVEL = Level.INFO;
	public final static String _3005_MSG = "[{0}/{1}] The EJB has been resumed.";

	public static int _3006;
	public final static Level _3006_LEVEL = Level.INFO;
	public final static String _3006_MSG = "[{0}/{1}] Starting the EJB container service.";

	public static int _3007;
	public final static Level _3007_LEVEL = Level.WARNING;
	public final static String _3007_MSG = "[{0}/{1}] Removing the persistent timers of the EJB from the database failed.";

	public static int _3008;
	public final static Level _3008_LEVEL = Level.WARNING;
	public final static String _3008_MSG = "[{0}/{1}] Reading the user information of a persistent timer failed.";

	public static int _3010;
	public final static Level _3010_LEVEL = Level.WARNING;
	/**
	 * The text reports that only the one timer is skipped, and the level is WARNING rather than
	 * the SEVERE used by 3011 and 3012, which cover the timers as a whole.
	 */
	public final static String _3010_MSG = "[{0}/{1}] Reading the primary key of a persistent timer failed. The timer is skipped.";

	public static int _3011;
	public final static Level _3011_LEVEL = Level.SEVERE;
	public final static String _3011_MSG = "[{0}/{1}] Preparing the persistent timers failed.";

	public static int _3012;
	public final static Level _3012_LEVEL = Level.SEVERE;
	public final static String _3012_MSG = "[{0}/{1}] Starting the persistent timers failed.";

	public static int _3020;
	public final static Level _3020_LEVEL = Level.WARNING;
	/**
	 * This entry and 3026 have no "[{0}/{1}]" prefix. {0} is therefore the first argument and
	 * holds the name being unbound.
	 */
	public final static String _3020_MSG = "Unbinding {0} from naming failed.";

	public static int _3026;
	public final static Level _3026_LEVEL = Level.WARNING;
	public final static String _3026_MSG = "Destroying the POA of the EJB failed.";

	public static int _3027;
	public final static Level _3027_LEVEL = Level.INFO;
	public final static String _3027_MSG = "[{0}/{1}] The EJB has been undeployed.";

	public static int _3029;
	public final static Level _3029_LEVEL = Level.WARNING;
	public final static String _3029_MSG = "[{0}/{1}] An error occurred while undeploying the EJB.";

	public static int _3036;
	public final static Level _3036_LEVEL = Level.SEVERE;
	public final static String _3036_MSG = "[{0}/{1}] Creating the EJB local object failed.";

	public static int _3056;
	public final static Level _3056_LEVEL = Level.WARNING;
	public final static String _3056_MSG = "[{0}/{1}] The timeout method {2} failed.";

	public static int _3063;
	public final static Level _3063_LEVEL = Level.INFO;
	/**
	 * {2} is printed directly before "ms". With arguments "a", "b" and "5000" it reads "[a/b]
	 * Waiting up to 5000 ms for the running requests to finish."
	 */
	public final static String _3063_MSG = "[{0}/{1}] Waiting up to {2} ms for the running requests to finish.";

	public static int _3064;
	public final static Level _3064_LEVEL = Level.INFO;
	/**
	 * 3064 to 3067 cover the ways that wait can end: all requests finished (INFO), the grace
	 * period ran out with transactions or requests still pending, or the wait was interrupted (all
	 * three WARNING).
	 */
	public final static String _3064_MSG = "[{0}/{1}] All running requests have finished.";

	public static int _3065;
	public final static Level _3065_LEVEL = Level.WARNING;
	public final static String _3065_MSG = "[{0}/{1}] The grace period ended before the associated transactions completed.";

	public static int _3066;
	public final static Level _3066_LEVEL = Level.WARNING;
	public final static String _3066_MSG = "[{0}/{1}] The grace period ended before the running requests finished.";

	public static int _3067;
	public final static Level _3067_LEVEL = Level.WARNING;
	public final static String _3067_MSG = "[{0}/{1}] Interrupted while waiting for the running requests to finish.";

	public static int _3068;
	public final static Level _3068_LEVEL = Level.INFO;
	/**
	 * 3068 and 3027 are INFO with only the bean prefix. The failure entries 3029 and 3069 keep the
	 * same two arguments at WARNING, so each outcome can reuse the caller's argument pair.
	 */
	public final static String _3068_MSG = "[{0}/{1}] Destroying the EJB.";

	public static int _3069;
	public final static Level _3069_LEVEL = Level.WARNING;
	public final static String _3069_MSG = "[{0}/{1}] Undeploying the EJB failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_EJB4.class);
	}
}
