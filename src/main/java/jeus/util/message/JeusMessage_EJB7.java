/*
 * Defines the log messages of the session containers around transactions. They cover how each
 * transaction attribute is checked against the bean instance's current transaction, the
 * bean-managed transaction path, the registration of synchronization, and the afterBegin,
 * beforeCompletion and afterCompletion callbacks. Singleton container start and the blocked-thread
 * monitor are covered as well. Each entry is the usual trio of int, Level and text, and the static
 * block hands the class to ErrorMsgManager.init once every trio is assigned. Entries tied to one
 * bean take the "[{0}/{1}]" prefix; step traces and attribute checks take no arguments.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the session containers: transaction filters and synchronization callbacks,
 * singleton start and the blocked-thread monitor.
 */
public class JeusMessage_EJB7 extends JeusMessage {
	public final static String moduleName = "EJB";

	public static int _4500;
	public final static Level _4500_LEVEL = Level.FINE;
	/**
	 * This entry shares its name with one in JeusMessage_EJB6 but is FINE and has this text. The
	 * class named in a reference decides which of the two is used.
	 */
	public final static String _4500_MSG = "[{0}/{1}] Collecting the statistics of the bean.";

	public static int _4501;
	public final static Level _4501_LEVEL = Level.SEVERE;
	public final static String _4501_MSG = "[{0}/{1}] The bean cannot be removed while it is enlisted in a transaction.";

	public static int _4503;
	public final static Level _4503_LEVEL = Level.FINEST;
	/**
	 * The FINEST entries 4503, 4505, 4506, 4509 and 4510 trace one bean-managed transaction call
	 * step by step, and none of them takes arguments.
	 */
	public final static String _4503_MSG = "Handling the transactions of a bean-managed transaction call.";

	public static int _4504;
	public final static Level _4504_LEVEL = Level.SEVERE;
	public final static String _4504_MSG = "[{0}/{1}] No bean instance is available.";

	public static int _4505;
	public final static Level _4505_LEVEL = Level.FINEST;
	public final static String _4505_MSG = "The caller transaction has been suspended.";

	public static int _4506;
	public final static Level _4506_LEVEL = Level.FINEST;
	public final static String _4506_MSG = "The call has no caller transaction.";

	public static int _4507;
	public final static Level _4507_LEVEL = Level.SEVERE;
	public final static String _4507_MSG = "[{0}/{1}] Handling the bean-managed transaction failed.";

	public static int _4508;
	public final static Level _4508_LEVEL = Level.SEVERE;
	public final static String _4508_MSG = "[{0}/{1}] Another extended persistence context is already associated with the transaction.";

	public static int _4509;
	public final static Level _4509_LEVEL = Level.FINEST;
	public final static String _4509_MSG = "The transaction of the bean instance has been resumed.";

	public static int _4510;
	public final static Level _4510_LEVEL = Level.FINEST;
	public final static String _4510_MSG = "The transactions of the bean-managed transaction call have been handled.";

	public static int _4511;
	public final static Level _4511_LEVEL = Level.SEVERE;
	public final static String _4511_MSG = "[{0}/{1}] The session does not exist or is no longer valid.";

	public static int _4512;
	public final static Level _4512_LEVEL = Level.SEVERE;
	/**
	 * 4512 to 4527 each name one transaction attribute: Never, Mandatory, RequiresNew, Supports,
	 * Required and NotSupported. None has a bean prefix, so none takes arguments. For Never,
	 * RequiresNew and NotSupported the text rejects any transaction on the instance; for the other
	 * three it rejects one that differs from the caller's.
	 */
	public final static String _4512_MSG = "The bean instance is in a transaction, so a method with the Never attribute cannot be called.";

	public static int _4515;
	public final static Level _4515_LEVEL = Level.SEVERE;
	public final static String _4515_MSG = "The bean instance is in a transaction other than the caller transaction (Mandatory).";

	public static int _4518;
	public final static Level _4518_LEVEL = Level.SEVERE;
	public final static String _4518_MSG = "The bean instance is in a transaction, so a method with the RequiresNew attribute cannot be called.";

	public static int _4521;
	public final static Level _4521_LEVEL = Level.SEVERE;
	public final static String _4521_MSG = "The bean instance is in a transaction other than the caller transaction (Supports).";

	public static int _4524;
	public final static Level _4524_LEVEL = Level.SEVERE;
	public final static String _4524_MSG = "The bean instance is in a transaction other than the caller transaction (Required).";

	public static int _4527;
	public final static Level _4527_LEVEL = Level.SEVERE;
	public final static String _4527_MSG = "The bean instance is in a transaction, so a method with the NotSupported attribute cannot be called.";

	public static int _4529;
	public final static Level _4529_LEVEL = Level.FINEST;
	public final static String _4529_MSG = "Registering the transaction synchronization of the bean instance.";

	public static int _4531;
	public final static Level _4531_LEVEL = Level.FINEST;
	public final static String _4531_MSG = "The transaction synchronization has been registered.";

	public static int _4532;
	public final static Level _4532_LEVEL = Level.SEVERE;
	public final static String _4532_MSG = "[{0}/{1}] Registering the transaction synchronization failed.";

	public static int _4533;
	public final static Level _4533_LEVEL = Level.WARNING;
	public final static String _4533_MSG = "[{0}/{1}] The afterCompletion callback failed.";

	public static int _4534;
	public final static Level _4534_LEVEL = Level.SEVERE;
	public final static String _4534_MSG = "[{0}/{1}] The afterBegin callback failed.";

	public static int _4535;
	public final static Level _4535_LEVEL = Level.FINE;
	public final static String _4535_MSG = "[{0}/{1}] The afterBegin callback has been called.";

	public static int _4536;
	public final static Level _4536_LEVEL = Level.WARNING;
	/**
	 * {3} fills the slot between "the" and "failed", so it reads as a noun phrase. With "a", "b",
	 * "s1" and "afterBegin callback" it gives "[a/b] The bean of the session s1 is discarded
	 * because the afterBegin callback failed."
	 */
	public final static String _4536_MSG = "[{0}/{1}] The bean of the session {2} is discarded because the {3} failed.";

	public static int _4539;
	public final static Level _4539_LEVEL = Level.FINEST;
	public final static String _4539_MSG = "The transaction has been bound to the bean instance.";

	public static int _4540;
	public final static Level _4540_LEVEL = Level.FINEST;
	public final static String _4540_MSG = "Recording the transaction left by the bean-managed transaction method.";

	public static int _4541;
	public final static Level _4541_LEVEL = Level.FINE;
	public final static String _4541_MSG = "[{0}/{1}] Calling the beforeCompletion callback.";

	public static int _4544;
	public final static Level _4544_LEVEL = Level.WARNING;
	public final static String _4544_MSG = "[{0}/{1}] The beforeCompletion callback failed.";

	public static int _4545;
	public final static Level _4545_LEVEL = Level.FINE;
	public final static String _4545_MSG = "[{0}/{1}] Marking the transaction for rollback.";

	public static int _4547;
	public final static Level _4547_LEVEL = Level.SEVERE;
	/**
	 * Unlike the other entries in this class, the prefix here uses {1} and {2}, and the failure
	 * detail is {0}. With "cause", "a" and "b" it reads "[a/b] Handling beforeCompletion failed:
	 * cause", so the detail must come first in the argument array.
	 */
	public final static String _4547_MSG = "[{1}/{2}] Handling beforeCompletion failed: {0}";

	public static int _4548;
	public final static Level _4548_LEVEL = Level.FINE;
	public final static String _4548_MSG = "[{0}/{1}] afterCompletion is called for the context {2}.";

	public static int _4549;
	public final static Level _4549_LEVEL = Level.FINE;
	public final static String _4549_MSG = "[{0}/{1}] Calling the afterCompletion callback.";

	public static int _4554;
	public final static Level _4554_LEVEL = Level.FINE;
	public final static String _4554_MSG = "[{0}/{1}] The transaction has committed; the session is not replicated here.";

	public static int _4555;
	public final static Level _4555_LEVEL = Level.SEVERE;
	public final static String _4555_MSG = "[{0}/{1}] Handling afterCompletion failed.";

	public static int _4559;
	public final static Level _4559_LEVEL = Level.CONFIG;
	/**
	 * This is the only CONFIG entry in the class, a level that sits between INFO and FINE in
	 * java.util.logging. {2} is free text appended after the colon.
	 */
	public final static String _4559_MSG = "[{0}/{1}] Session synchronization: {2}";

	public static int _4655;
	public final static Level _4655_LEVEL = Level.SEVERE;
	public final static String _4655_MSG = "[{0}/{1}] Initializing the singleton session container failed.";

	public static int _4667;
	public final static Level _4667_LEVEL = Level.SEVERE;
	public final static String _4667_MSG = "[{0}/{1}] Creating the object pools of the singleton session bean failed.";

	public static int _4844;
	public final static Level _4844_LEVEL = Level.SEVERE;
	/**
	 * Has no bean prefix even though it concerns one bean class, so it takes no arguments.
	 */
	public final static String _4844_MSG = "A singleton session bean cannot implement SessionSynchronization.";

	public static int _4901;
	public final static Level _4901_LEVEL = Level.WARNING;
	public final static String _4901_MSG = "The blocked thread monitor failed.";

	public static int _4902;
	public final static Level _4902_LEVEL = Level.SEVERE;
	/**
	 * Only this blocked-thread entry takes an argument, the engine in {0], and it is the only
	 * SEVERE one among 4901 to 4903.
	 */
	public final static String _4902_MSG = "Too many threads are blocked in the EJB engine {0}.";

	public static int _4903;
	public final static Level _4903_LEVEL = Level.WARNING;
	public final static String _4903_MSG = "Handling the blocked thread limit failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_EJB7.class);
	}
}
