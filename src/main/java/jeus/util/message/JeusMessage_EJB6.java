/*
 * Defines the log messages of the stateful session container and of the embeddable container. The
 * first covers sessions being created, accessed, removed, passivated and activated; the second
 * covers scanning the class path for EJB modules. Each entry is the usual trio of int, Level and
 * text, and the static block hands the class to ErrorMsgManager.init once every trio is assigned.
 * Levels run from FINEST, for each session access, to SEVERE, for failed initialization and
 * blocked access. Most session entries take the bean prefix in {0} and {1} and the session in {2}.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the stateful session container and the embeddable container: sessions, removal,
 * passivation and module discovery.
 */
public class JeusMessage_EJB6 extends JeusMessage {
	public final static String moduleName = "EJB";

	public static int _4089;
	public final static Level _4089_LEVEL = Level.FINE;
	public final static String _4089_MSG = "The session {0} has been removed.";

	public static int _4094;
	public final static Level _4094_LEVEL = Level.FINE;
	/**
	 * 4094 to 4099 trace one scan of the class path. The scan starts, entries are skipped for
	 * either of two reasons, an entry may fail to open, the elapsed time is reported in {0} ms,
	 * and one entry covers the case where nothing is found.
	 */
	public final static String _4094_MSG = "Scanning the class path for EJB modules.";

	public static int _4095;
	public final static Level _4095_LEVEL = Level.FINE;
	/**
	 * No prefix takes {0} and {1} here, so {0} is the first argument and holds the skipped entry
	 * itself. 4096 and 4097 follow the same layout.
	 */
	public final static String _4095_MSG = "{0} is skipped because its module is not among the chosen modules.";

	public static int _4096;
	public final static Level _4096_LEVEL = Level.FINE;
	public final static String _4096_MSG = "{0} is skipped because it is not an EJB module.";

	public static int _4097;
	public final static Level _4097_LEVEL = Level.WARNING;
	public final static String _4097_MSG = "Opening {0} failed. It is skipped.";

	public static int _4098;
	public final static Level _4098_LEVEL = Level.FINE;
	public final static String _4098_MSG = "Scanning for EJB modules took {0} ms.";

	public static int _4099;
	public final static Level _4099_LEVEL = Level.INFO;
	public final static String _4099_MSG = "No EJB module was found in the class path.";

	public static int _4100;
	public final static Level _4100_LEVEL = Level.WARNING;
	public final static String _4100_MSG = "Storing the deployment information in {0} failed.";

	public static int _4101;
	public final static Level _4101_LEVEL = Level.WARNING;
	/**
	 * Takes no arguments, and the level is WARNING rather than SEVERE.
	 */
	public final static String _4101_MSG = "The embeddable EJB container has already been closed.";

	public static int _4241;
	public final static Level _4241_LEVEL = Level.SEVERE;
	public final static String _4241_MSG = "[{0}/{1}] Initializing the bean instance failed.";

	public static int _4401;
	public final static Level _4401_LEVEL = Level.SEVERE;
	public final static String _4401_MSG = "[{0}/{1}] Initializing the stateful session container failed.";

	public static int _4402;
	public final static Level _4402_LEVEL = Level.SEVERE;
	public final static String _4402_MSG = "[{0}/{1}] Building the interceptor chain failed.";

	public static int _4403;
	public final static Level _4403_LEVEL = Level.SEVERE;
	public final static String _4403_MSG = "[{0}/{1}] Initializing the session manager failed.";

	public static int _4404;
	public final static Level _4404_LEVEL = Level.FINE;
	public final static String _4404_MSG = "[{0}/{1}] The session router has been set.";

	public static int _4405;
	public final static Level _4405_LEVEL = Level.SEVERE;
	public final static String _4405_MSG = "[{0}/{1}] No init method matches the create method {2}.";

	public static int _4407;
	public final static Level _4407_LEVEL = Level.FINE;
	public final static String _4407_MSG = "[{0}/{1}] The session manager has started.";

	public static int _4425;
	public final static Level _4425_LEVEL = Level.FINE;
	public final static String _4425_MSG = "[{0}/{1}] Destroying the session manager.";

	public static int _4426;
	public final static Level _4426_LEVEL = Level.FINE;
	public final static String _4426_MSG = "[{0}/{1}] The stateful session container has been undeployed.";

	public static int _4429;
	public final static Level _4429_LEVEL = Level.SEVERE;
	/**
	 * SEVERE, with the busy session in {2}. 4499 and 4500 report the timed-out and interrupted
	 * outcomes of the same contention.
	 */
	public final static String _4429_MSG = "[{0}/{1}] The session {2} is already in use by another call.";

	public static int _4430;
	public final static Level _4430_LEVEL = Level.FINE;
	public final static String _4430_MSG = "The transaction is bound to the stateful session bean instance.";

	public static int _4431;
	public final static Level _4431_LEVEL = Level.FINEST;
	/**
	 * 4431 and 4433 bracket each session access at FINEST, the lowest level in this class. They
	 * share the same three arguments, with the bean prefix first and the session in {2}.
	 */
	public final static String _4431_MSG = "[{0}/{1}] Accessing the session {2}.";

	public static int _4433;
	public final static Level _4433_LEVEL = Level.FINEST;
	public final static String _4433_MSG = "[{0}/{1}] The access to the session {2} has ended.";

	public static int _4451;
	public final static Level _4451_LEVEL = Level.SEVERE;
	public final static String _4451_MSG = "[{0}/{1}] Creating the EJB object of the session {2} failed.";

	public static int _4452;
	public final static Level _4452_LEVEL = Level.SEVERE;
	/**
	 * The text is the same as 4451's apart from "unexpectedly", at the same SEVERE level. The two
	 * entries are told apart only by id and that word.
	 */
	public final static String _4452_MSG = "[{0}/{1}] Creating the EJB object of the session {2} failed unexpectedly.";

	public static int _4453;
	public final static Level _4453_LEVEL = Level.FINE;
	public final static String _4453_MSG = "[{0}/{1}] Removing the EJB object with the handle {2}.";

	public static int _4454;
	public final static Level _4454_LEVEL = Level.FINE;
	public final static String _4454_MSG = "[{0}/{1}] The handle refers to the session {2}.";

	public static int _4455;
	public final static Level _4455_LEVEL = Level.SEVERE;
	public final static String _4455_MSG = "[{0}/{1}] No EJB object exists for the session {2}.";

	public static int _4456;
	public final static Level _4456_LEVEL = Level.FINE;
	public final static String _4456_MSG = "[{0}/{1}] Removing an EJB object.";

	public static int _4457;
	public final static Level _4457_LEVEL = Level.FINE;
	public final static String _4457_MSG = "[{0}/{1}] The EJB object has been removed.";

	public static int _4466;
	public final static Level _4466_LEVEL = Level.SEVERE;
	public final static String _4466_MSG = "[{0}/{1}] Removing the EJB object failed.";

	public static int _4468;
	public final static Level _4468_LEVEL = Level.FINE;
	public final static String _4468_MSG = "[{0}/{1}] The bean of the session {2} has been removed.";

	public static int _4486;
	public final static Level _4486_LEVEL = Level.SEVERE;
	public final static String _4486_MSG = "[{0}/{1}] A stateful session bean has no timeout callback.";

	public static int _4487;
	public final static Level _4487_LEVEL = Level.SEVERE;
	public final static String _4487_MSG = "[{0}/{1}] Activating the session bean failed.";

	public static int _4495;
	public final static Level _4495_LEVEL = Level.WARNING;
	/**
	 * The entry for the start of passivation is WARNING, while 4496 (passivated) and 4498 (ended)
	 * are FINE.
	 */
	public final static String _4495_MSG = "[{0}/{1}] Passivating the session {2}.";

	public static int _4496;
	public final static Level _4496_LEVEL = Level.FINE;
	public final static String _4496_MSG = "[{0}/{1}] The session {2} has been passivated.";

	public static int _4498;
	public final static Level _4498_LEVEL = Level.FINE;
	public final static String _4498_MSG = "[{0}/{1}] The passivation of the session {2} has ended.";

	public static int _4499;
	public final static Level _4499_LEVEL = Level.SEVERE;
	/**
	 * Takes four arguments. {2} and {3} are printed next to each other after "within", separated
	 * by one space. With "a", "b", "30" and "seconds" it reads "[a/b] The session could not be
	 * accessed within 30 seconds because another call holds it."
	 */
	public final static String _4499_MSG = "[{0}/{1}] The session could not be accessed within {2} {3} because another call holds it.";

	public static int _4500;
	public final static Level _4500_LEVEL = Level.SEVERE;
	/**
	 * The name _4500 is also declared in JeusMessage_EJB7, with level FINE and different text. A
	 * reference gets the entry of whichever class it names, and each class's static block hands
	 * only its own class to ErrorMsgManager.init.
	 */
	public final static String _4500_MSG = "[{0}/{1}] Interrupted while waiting to access the session {2}.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_EJB6.class);
	}
}
