/*
 * Holds the messages of the session containers and the remote call path: export and naming binds
 * of business homes, stateful and singleton session life cycles, passivation and stateful
 * timeouts, interceptor and bean method calls, asynchronous dispatch and cleanup, invocation
 * tickets and locks, and undeploy of an old application. Each message is an int, a Level and a
 * text whose numbered braces take arguments by index. Many container texts open with a bracketed
 * pair {0}/{1}, so those two lead the argument list.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the session containers and remote invocation: naming bindings, sessions,
 * singletons, asynchronous work and request tickets.
 */
public class JeusMessage_EJB12 extends JeusMessage {
	public final static String moduleName = "EJB";

	public static int _9001;
	public final static Level _9001_LEVEL = Level.INFO;
	public final static String _9001_MSG = "Passivation is disabled because the resolution is not positive.";

	public static int _9002;
	public final static Level _9002_LEVEL = Level.FINE;
	/**
	 * {0} is the whole subject, so the string form of the first argument begins the message.
	 */
	public final static String _9002_MSG = "{0} has been exported.";

	public static int _9003;
	public final static Level _9003_LEVEL = Level.FINE;
	public final static String _9003_MSG = "{0} has been unexported.";

	public static int _9013;
	public final static Level _9013_LEVEL = Level.FINE;
	public final static String _9013_MSG = "The message endpoint {0} has been created on the thread {1}.";

	public static int _9028;
	public final static Level _9028_LEVEL = Level.FINE;
	public final static String _9028_MSG = "[{0}/{1}] The local business home has been created.";

	public static int _9029;
	public final static Level _9029_LEVEL = Level.FINE;
	public final static String _9029_MSG = "[{0}/{1}] The local business home has been bound as {2}.";

	/**
	 * The interface sits at {2} and its bound name at {3}, so this text needs four arguments, one
	 * more than _9029 and _9033.
	 */
	public static int _9030;
	public final static Level _9030_LEVEL = Level.FINE;
	public final static String _9030_MSG = "[{0}/{1}] The business interface {2} has been bound as {3}.";

	public static int _9032;
	public final static Level _9032_LEVEL = Level.FINE;
	public final static String _9032_MSG = "[{0}/{1}] The remote business home has been exported.";

	public static int _9033;
	public final static Level _9033_LEVEL = Level.FINE;
	public final static String _9033_MSG = "[{0}/{1}] The remote business home has been bound as {2}.";

	public static int _9035;
	public final static Level _9035_LEVEL = Level.FINE;
	public final static String _9035_MSG = "[{0}/{1}] The bean context {2} has been created.";

	public static int _9036;
	public final static Level _9036_LEVEL = Level.FINE;
	public final static String _9036_MSG = "[{0}/{1}] The bean {2} has been discarded.";

	public static int _9037;
	public final static Level _9037_LEVEL = Level.FINE;
	public final static String _9037_MSG = "[{0}/{1}] The bean {2} has been removed.";

	public static int _9038;
	public final static Level _9038_LEVEL = Level.FINE;
	public final static String _9038_MSG = "[{0}/{1}] {2} has been unbound.";

	public static int _9039;
	public final static Level _9039_LEVEL = Level.FINE;
	public final static String _9039_MSG = "[{0}/{1}] The remote business home has been unexported.";

	/**
	 * _9045 to _9048 are CONFIG texts, one for each source of the passivation timeout named in
	 * them: the bean, the stateful session bean property, the EJB property, or none set; where a
	 * value exists it is {2} in milliseconds.
	 */
	public static int _9045;
	public final static Level _9045_LEVEL = Level.CONFIG;
	public final static String _9045_MSG = "[{0}/{1}] The passivation timeout of the bean is {2} ms.";

	public static int _9046;
	public final static Level _9046_LEVEL = Level.CONFIG;
	public final static String _9046_MSG = "[{0}/{1}] The passivation timeout from the stateful session bean property is {2} ms.";

	public static int _9047;
	public final static Level _9047_LEVEL = Level.CONFIG;
	public final static String _9047_MSG = "[{0}/{1}] The passivation timeout from the EJB property is {2} ms.";

	public static int _9048;
	public final static Level _9048_LEVEL = Level.CONFIG;
	public final static String _9048_MSG = "[{0}/{1}] No passivation timeout is set.";

	public static int _9049;
	public final static Level _9049_LEVEL = Level.FINE;
	public final static String _9049_MSG = "[{0}/{1}] The init method {2} has been called.";

	public static int _9050;
	public final static Level _9050_LEVEL = Level.SEVERE;
	/**
	 * The pair moves to {1}/{2} and {0} ends the text, so the detail is the first argument: with
	 * (cause, a, b) it reads "[a/b] Creating the stateful session bean failed: cause". _9053 and
	 * _9056 use the same order.
	 */
	public final static String _9050_MSG = "[{1}/{2}] Creating the stateful session bean failed: {0}";

	public static int _9051;
	public final static Level _9051_LEVEL = Level.FINE;
	public final static String _9051_MSG = "[{0}/{1}] The session {2} has been created.";

	public static int _9052;
	public final static Level _9052_LEVEL = Level.FINE;
	public final static String _9052_MSG = "[{0}/{1}] Closing the extended persistence context {2}.";

	public static int _9053;
	public final static Level _9053_LEVEL = Level.WARNING;
	public final static String _9053_MSG = "[{1}/{2}] Closing an extended persistence context failed: {0}";

	/**
	 * _9054 names the method after which replication failed as {2}; _9055 below has no method
	 * slot.
	 */
	public static int _9054;
	public final static Level _9054_LEVEL = Level.WARNING;
	public final static String _9054_MSG = "[{0}/{1}] Replicating the session after the method {2} failed.";

	public static int _9055;
	public final static Level _9055_LEVEL = Level.WARNING;
	public final static String _9055_MSG = "[{0}/{1}] Replicating the session failed.";

	public static int _9056;
	public final static Level _9056_LEVEL = Level.WARNING;
	public final static String _9056_MSG = "[{1}/{2}] Destroying the session failed: {0}";

	public static int _9057;
	public final static Level _9057_LEVEL = Level.FINE;
	public final static String _9057_MSG = "[{0}/{1}] The PostConstruct callback has been called.";

	/**
	 * The words match the SEVERE _9427, so choosing between the two changes only the level.
	 */
	public static int _9058;
	public final static Level _9058_LEVEL = Level.FINE;
	public final static String _9058_MSG = "[{0}/{1}] The session {2} has no bean context.";

	public static int _9064;
	public final static Level _9064_LEVEL = Level.FINEST;
	public final static String _9064_MSG = "Calling the interceptor method {0}.";

	public static int _9065;
	public final static Level _9065_LEVEL = Level.FINEST;
	public final static String _9065_MSG = "Calling the bean method {0}.";

	public static int _9102;
	public final static Level _9102_LEVEL = Level.SEVERE;
	public final static String _9102_MSG = "The EJB reference {0} cannot be resolved to a JNDI name.";

	public static int _9200;
	public final static Level _9200_LEVEL = Level.SEVERE;
	public final static String _9200_MSG = "The application of the module {0} is not running. Its state is {1}.";

	/**
	 * The ticket texts _9201, _9202 and _9213 to _9217 all open with one bracketed {0} and take
	 * the thread as {1}; only _9214 and _9216 add the number of tickets in use as {2}.
	 */
	public static int _9201;
	public final static Level _9201_LEVEL = Level.FINE;
	public final static String _9201_MSG = "[{0}] The thread {1} is waiting for an invocation ticket.";

	/**
	 * The only WARNING among the ticket texts; the others are FINE or FINEST.
	 */
	public static int _9202;
	public final static Level _9202_LEVEL = Level.WARNING;
	public final static String _9202_MSG = "[{0}] The thread {1} could not get an invocation ticket in time.";

	/**
	 * _9209 to _9212 take the asynchronous method as {0}; _9209 adds the object after "for" as
	 * {1}, and _9212 the state of the work being cancelled.
	 */
	public static int _9209;
	public final static Level _9209_LEVEL = Level.FINE;
	public final static String _9209_MSG = "Calling the asynchronous method {0} for {1}.";

	public static int _9210;
	public final static Level _9210_LEVEL = Level.WARNING;
	public final static String _9210_MSG = "The asynchronous method {0} failed.";

	public static int _9211;
	public final static Level _9211_LEVEL = Level.FINE;
	public final static String _9211_MSG = "The asynchronous method {0} has completed.";

	public static int _9212;
	public final static Level _9212_LEVEL = Level.FINE;
	public final static String _9212_MSG = "Cancelling the asynchronous method {0} in the state {1}.";

	public static int _9213;
	public final static Level _9213_LEVEL = Level.FINEST;
	public final static String _9213_MSG = "[{0}] The thread {1} is requesting an invocation ticket.";

	public static int _9214;
	public final static Level _9214_LEVEL = Level.FINEST;
	public final static String _9214_MSG = "[{0}] The thread {1} got an invocation ticket. {2} tickets are in use.";

	public static int _9215;
	public final static Level _9215_LEVEL = Level.FINEST;
	public final static String _9215_MSG = "[{0}] The thread {1} is returning its invocation ticket.";

	public static int _9216;
	public final static Level _9216_LEVEL = Level.FINEST;
	public final static String _9216_MSG = "[{0}] The thread {1} returned its invocation ticket. {2} tickets are in use.";

	public static int _9217;
	public final static Level _9217_LEVEL = Level.FINEST;
	public final static String _9217_MSG = "[{0}] No invocation is running after the thread {1} returned its ticket.";

	/**
	 * _9218 to _9221 have no brace slots, so they take no arguments.
	 */
	public static int _9218;
	public final static Level _9218_LEVEL = Level.FINE;
	public final static String _9218_MSG = "Checking for running invocations.";

	public static int _9219;
	public final static Level _9219_LEVEL = Level.FINE;
	public final static String _9219_MSG = "Waiting for the running invocations to finish.";

	public static int _9220;
	public final static Level _9220_LEVEL = Level.FINE;
	public final static String _9220_MSG = "The running invocations did not finish in time.";

	public static int _9221;
	public final static Level _9221_LEVEL = Level.FINE;
	public final static String _9221_MSG = "The invocation lock could not be acquired in time.";

	public static int _9318;
	public final static Level _9318_LEVEL = Level.FINE;
	public final static String _9318_MSG = "[{0}/{1}] The session {2} is being destroyed.";

	public static int _9401;
	public final static Level _9401_LEVEL = Level.FINE;
	public final static String _9401_MSG = "[{0}/{1}] The singleton session container has started.";

	public static int _9405;
	public final static Level _9405_LEVEL = Level.FINE;
	public final static String _9405_MSG = "[{0}/{1}] The stateful session container has started.";

	public static int _9406;
	public final static Level _9406_LEVEL = Level.SEVERE;
	public final static String _9406_MSG = "[{0}/{1}] Creating the singleton session bean failed.";

	public static int _9407;
	public final static Level _9407_LEVEL = Level.FINE;
	public final static String _9407_MSG = "[{0}/{1}] Creating the singleton session bean.";

	public static int _9408;
	public final static Level _9408_LEVEL = Level.FINE;
	public final static String _9408_MSG = "[{0}/{1}] The singleton session bean has been created.";

	/**
	 * _9409 and _9410 come before and after a callback call: {2} fills "the {2} callback" with its
	 * kind and {3} gives its name, so each needs four arguments.
	 */
	public static int _9409;
	public final static Level _9409_LEVEL = Level.FINE;
	public final static String _9409_MSG = "[{0}/{1}] Calling the {2} callback {3}.";

	public static int _9410;
	public final static Level _9410_LEVEL = Level.FINE;
	public final static String _9410_MSG = "[{0}/{1}] The {2} callback {3} has been called.";

	public static int _9415;
	public final static Level _9415_LEVEL = Level.FINE;
	public final static String _9415_MSG = "[{0}/{1}] The singleton session bean has been destroyed.";

	public static int _9416;
	public final static Level _9416_LEVEL = Level.FINE;
	public final static String _9416_MSG = "[{0}/{1}] Undeploying the singleton session container.";

	public static int _9417;
	public final static Level _9417_LEVEL = Level.FINE;
	public final static String _9417_MSG = "[{0}/{1}] The singleton session container has been undeployed.";

	/**
	 * _9425 to _9427 are three SEVERE session errors: absent, no longer valid, or without a bean
	 * context, each taking the session as {2}.
	 */
	public static int _9425;
	public final static Level _9425_LEVEL = Level.SEVERE;
	public final static String _9425_MSG = "[{0}/{1}] The session {2} does not exist.";

	public static int _9426;
	public final static Level _9426_LEVEL = Level.SEVERE;
	public final static String _9426_MSG = "[{0}/{1}] The session {2} is no longer valid.";

	public static int _9427;
	public final static Level _9427_LEVEL = Level.SEVERE;
	public final static String _9427_MSG = "[{0}/{1}] The session {2} has no bean context.";

	public static int _9428;
	public final static Level _9428_LEVEL = Level.SEVERE;
	public final static String _9428_MSG = "[{0}/{1}] The singleton session bean failed to initialize.";

	public static int _9432;
	public final static Level _9432_LEVEL = Level.SEVERE;
	/**
	 * {3} follows the colon, so the business method's description ends the text; four arguments in
	 * all.
	 */
	public final static String _9432_MSG = "[{0}/{1}] The bean class {2} has no method matching the business method: {3}";

	public static int _9436;
	public final static Level _9436_LEVEL = Level.FINEST;
	public final static String _9436_MSG = "[{0}/{1}] The session lock has been released after the method {2}.";

	public static int _9437;
	public final static Level _9437_LEVEL = Level.FINEST;
	public final static String _9437_MSG = "[{0}/{1}] The lock of the session {2} has been released.";

	public static int _9438;
	public final static Level _9438_LEVEL = Level.FINEST;
	/**
	 * Six arguments: the pair, the session {2}, the method {3}, then {4} and {5} printed side by
	 * side after "up to", so passing 10 and SECONDS reads "up to 10 SECONDS".
	 */
	public final static String _9438_MSG = "[{0}/{1}] Waiting up to {4} {5} for the lock of the session {2} to call {3}.";

	public static int _9439;
	public final static Level _9439_LEVEL = Level.FINEST;
	public final static String _9439_MSG = "[{0}/{1}] The lock of the session {2} has been acquired to call {3}.";

	public static int _9440;
	public final static Level _9440_LEVEL = Level.CONFIG;
	public final static String _9440_MSG = "[{0}/{1}] The stateful timeout of the bean is {2} ms.";

	public static int _9441;
	public final static Level _9441_LEVEL = Level.FINE;
	public final static String _9441_MSG = "[{0}/{1}] The session {2} will be removed when its transaction completes.";

	public static int _9442;
	public final static Level _9442_LEVEL = Level.FINEST;
	public final static String _9442_MSG = "The asynchronous work {0} is kept. Finished time: {1}.";

	public static int _9443;
	public final static Level _9443_LEVEL = Level.FINE;
	/**
	 * By this text's rule, works that finished more than {2} ms before time {3} are removed: with
	 * {2} = 60000 and {3} = 100000, a work finished at 30000 is 70000 ms old and is removed,
	 * logged by _9444 with finish time {1} and age {2}, while _9442 records a work that is kept.
	 */
	public final static String _9443_MSG = "[{0}/{1}] Removing asynchronous works that finished more than {2} ms before {3}.";

	public static int _9444;
	public final static Level _9444_LEVEL = Level.FINE;
	public final static String _9444_MSG = "The asynchronous work {0} has been removed. It finished at {1}, {2} ms ago.";

	/**
	 * _9445 and _9446 take the same arguments, method {2} and object {3}; the level is FINE for
	 * asynchronous dispatch and FINEST for a synchronous call.
	 */
	public static int _9445;
	public final static Level _9445_LEVEL = Level.FINE;
	public final static String _9445_MSG = "[{0}/{1}] The method {2} of {3} is dispatched asynchronously.";

	public static int _9446;
	public final static Level _9446_LEVEL = Level.FINEST;
	public final static String _9446_MSG = "[{0}/{1}] The method {2} of {3} is called synchronously.";

	/**
	 * _9601 to _9604 take only the application as {0}; three are INFO, and only the failure,
	 * _9602, is WARNING.
	 */
	public static int _9601;
	public final static Level _9601_LEVEL = Level.INFO;
	public final static String _9601_MSG = "Waiting for the old application {0} to finish before undeploying it.";

	public static int _9602;
	public final static Level _9602_LEVEL = Level.WARNING;
	public final static String _9602_MSG = "Undeploying the old application {0} failed.";

	public static int _9603;
	public final static Level _9603_LEVEL = Level.INFO;
	public final static String _9603_MSG = "The old application {0} has been undeployed.";

	public static int _9604;
	public final static Level _9604_LEVEL = Level.INFO;
	public final static String _9604_MSG = "The undeployment of the old application {0} has been cancelled.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_EJB12.class);
	}
}
