/*
 * Defines the log messages of the EJB engine as a whole. These cover the start of its managers and
 * passivation task, its creation and shutdown, stopping the timer service and the asynchronous
 * executor, module deployment state, descriptor lookup, and client and business objects. Each
 * entry is the usual trio of int, Level and text, and the static block hands the class to
 * ErrorMsgManager.init once every trio is assigned. None of these texts uses the "[{0}/{1}]" bean
 * prefix. Entries that need context take a module, type or file name directly as {0}.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the EJB engine: start and shutdown, passivation, module registration, descriptors
 * and client views.
 */
public class JeusMessage_EJB8 extends JeusMessage {
	public final static String moduleName = "EJB";

	public static int _5052;
	public final static Level _5052_LEVEL = Level.CONFIG;
	/**
	 * This is the only CONFIG entry here and takes no arguments.
	 */
	public final static String _5052_MSG = "E-mail notification of blocked threads has been set up.";

	public static int _5054;
	public final static Level _5054_LEVEL = Level.FINE;
	public final static String _5054_MSG = "The active manager has started.";

	public static int _5055;
	public final static Level _5055_LEVEL = Level.SEVERE;
	public final static String _5055_MSG = "Starting the active manager failed.";

	public static int _5060;
	public final static Level _5060_LEVEL = Level.INFO;
	public final static String _5060_MSG = "The passivation task has started.";

	public static int _5061;
	public final static Level _5061_LEVEL = Level.SEVERE;
	public final static String _5061_MSG = "Starting the passivation task failed.";

	public static int _5066;
	public final static Level _5066_LEVEL = Level.SEVERE;
	public final static String _5066_MSG = "Setting the class FTP code base of the EJB engine failed.";

	public static int _5067;
	public final static Level _5067_LEVEL = Level.INFO;
	public final static String _5067_MSG = "The EJB engine has been created.";

	public static int _5076;
	public final static Level _5076_LEVEL = Level.SEVERE;
	/**
	 * 5076, 5077 and 5078 all take the module name as {0} and differ in the deployment state they
	 * report. Only 5077 (not deployed) is a WARNING; the other two are SEVERE.
	 */
	public final static String _5076_MSG = "The EJB module {0} is already being deployed.";

	public static int _5077;
	public final static Level _5077_LEVEL = Level.WARNING;
	public final static String _5077_MSG = "The EJB module {0} is not deployed.";

	public static int _5078;
	public final static Level _5078_LEVEL = Level.SEVERE;
	public final static String _5078_MSG = "The EJB module {0} is already deployed.";

	public static int _5079;
	public final static Level _5079_LEVEL = Level.SEVERE;
	public final static String _5079_MSG = "Initializing the application root class loader failed.";

	public static int _5087;
	public final static Level _5087_LEVEL = Level.SEVERE;
	/**
	 * Takes the rejected type as {0}. The accepted types are fixed in the text itself.
	 */
	public final static String _5087_MSG = "The parameter type {0} is not supported. Only primitive types, String and String[] are allowed.";

	public static int _5105;
	public final static Level _5105_LEVEL = Level.SEVERE;
	/**
	 * {1} appears before {0} in the sentence. With "shop" and "EJB" it reads "The path of the EJB
	 * descriptor of the application shop is not absolute.", so {0} must be the application, not
	 * the descriptor kind.
	 */
	public final static String _5105_MSG = "The path of the {1} descriptor of the application {0} is not absolute.";

	public static int _5106;
	public final static Level _5106_LEVEL = Level.WARNING;
	public final static String _5106_MSG = "The descriptor file {0} does not exist.";

	public static int _5107;
	public final static Level _5107_LEVEL = Level.FINE;
	/**
	 * Takes no arguments and is only FINE, since it describes a case with no descriptor rather
	 * than a failure.
	 */
	public final static String _5107_MSG = "Neither a descriptor path nor a module directory is given, so no descriptor file is used.";

	public static int _5177;
	public final static Level _5177_LEVEL = Level.INFO;
	/**
	 * 5177 and 5183 are the INFO pair that brackets shutdown. 5208 and 5209 report failed shutdown
	 * steps at WARNING between them.
	 */
	public final static String _5177_MSG = "The EJB engine is shutting down.";

	public static int _5183;
	public final static Level _5183_LEVEL = Level.INFO;
	public final static String _5183_MSG = "The EJB engine has shut down.";

	public static int _5194;
	public final static Level _5194_LEVEL = Level.WARNING;
	public final static String _5194_MSG = "Passivating the EJB modules failed.";

	public static int _5195;
	public final static Level _5195_LEVEL = Level.SEVERE;
	public final static String _5195_MSG = "The EJB engine needs the standard edition or higher.";

	public static int _5204;
	public final static Level _5204_LEVEL = Level.FINE;
	public final static String _5204_MSG = "No classes were generated for the EJB module {0}, so no client view is made.";

	public static int _5205;
	public final static Level _5205_LEVEL = Level.FINE;
	public final static String _5205_MSG = "Adding the persistence units of the module archive.";

	public static int _5206;
	public final static Level _5206_LEVEL = Level.WARNING;
	/**
	 * {0} is the source and {1} the target, in the order they appear in the text.
	 */
	public final static String _5206_MSG = "Copying {0} to {1} failed.";

	public static int _5207;
	public final static Level _5207_LEVEL = Level.WARNING;
	public final static String _5207_MSG = "Opening the library class path entry {0} failed.";

	public static int _5208;
	public final static Level _5208_LEVEL = Level.WARNING;
	public final static String _5208_MSG = "Shutting down the EJB timer service failed.";

	public static int _5209;
	public final static Level _5209_LEVEL = Level.WARNING;
	public final static String _5209_MSG = "Shutting down the executor of asynchronous methods failed.";

	public static int _5210;
	public final static Level _5210_LEVEL = Level.SEVERE;
	public final static String _5210_MSG = "Creating the business object failed.";

	public static int _5211;
	public final static Level _5211_LEVEL = Level.SEVERE;
	/**
	 * Like 5210, it takes no arguments and is SEVERE.
	 */
	public final static String _5211_MSG = "Finding the business object of the session failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_EJB8.class);
	}
}
