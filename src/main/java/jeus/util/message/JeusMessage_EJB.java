/*
 * Holds the EJB module's messages for archive class loading, null arguments to primitive
 * parameters, interceptor binding and method checks, and calls to beans that are suspended,
 * undeployed or not running. Each message is an int, a Level and a text whose numbered braces take
 * arguments by index.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the "EJB" module: class loading, interceptor and descriptor checks, and calls to
 * beans that are not running.
 */
public class JeusMessage_EJB extends JeusMessage {
	public final static String moduleName = "EJB";

	/**
	 * Not final and not initialized here, so it holds 0 until something assigns it, and readers
	 * get its current value at run time.
	 */
	public static int EJB_35;
	public final static Level EJB_35_LEVEL = Level.WARNING;
	public final static String EJB_35_MSG = "The thread was interrupted while waiting to create the archive class loader.";

	public static int _8057;
	public final static Level _8057_LEVEL = Level.SEVERE;
	/**
	 * The braces are out of reading order: the method is {0}, the parameter {1} and the primitive
	 * type {2}.
	 */
	public final static String _8057_MSG = "A null value cannot be passed as parameter {1} of the method {0}, whose type {2} is primitive.";

	public static int _8084;
	public final static Level _8084_LEVEL = Level.SEVERE;
	public final static String _8084_MSG = "The interceptor binding refers to the EJB {0}, which is not in the module.";

	public static int _8085;
	public final static Level _8085_LEVEL = Level.SEVERE;
	public final static String _8085_MSG = "The method {0} does not exist in the class {1}.";

	public static int _8144;
	public final static Level _8144_LEVEL = Level.SEVERE;
	public final static String _8144_MSG = "The EJB {0} is suspended.";

	public static int _8145;
	public final static Level _8145_LEVEL = Level.SEVERE;
	public final static String _8145_MSG = "The EJB {0} has been undeployed.";

	public static int _8146;
	public final static Level _8146_LEVEL = Level.SEVERE;
	public final static String _8146_MSG = "The EJB {0} is not running.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_EJB.class);
	}
}
