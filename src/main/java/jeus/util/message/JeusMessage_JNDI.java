/*
 * Declares the log messages for naming contexts that move between servers when one fails, plus two
 * general naming errors. Each id is a static int, a Level and a fixed text. ErrorMsgManager.init
 * gets the class in the static block once the field initializers are done.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the naming contexts that fail over between servers, and for naming errors raised
 * outside one module.
 */
public class JeusMessage_JNDI extends JeusMessage {
	public final static String moduleName = "JNDI";

	public static int _64;
	public final static Level _64_LEVEL = Level.FINE;
	/**
	 * Takes three arguments in order: the operation, its name and the naming server.
	 */
	public final static String _64_MSG = "Calling {0} for {1} on the naming server {2}.";

	public static int _65;
	public final static Level _65_LEVEL = Level.FINE;
	public final static String _65_MSG = "Rechecking the failed naming servers of the cluster.";

	public static int _66;
	public final static Level _66_LEVEL = Level.WARNING;
	public final static String _66_MSG = "Connecting to the naming server {0} failed.";

	public static int _72;
	public final static Level _72_LEVEL = Level.WARNING;
	/**
	 * Takes two arguments: the failing server and the cause, shown in parentheses.
	 */
	public final static String _72_MSG = "A naming operation on the server {0} failed ({1}). Failing over to another server.";

	public static int _73;
	public final static Level _73_LEVEL = Level.WARNING;
	public final static String _73_MSG = "The naming operation failed.";

	public static int _74;
	public final static Level _74_LEVEL = Level.FINE;
	public final static String _74_MSG = "Naming client: {0}";

	public static int _531;
	public final static Level _531_LEVEL = Level.SEVERE;
	/**
	 * Takes the rejected value first, then the setting it came from.
	 */
	public final static String _531_MSG = "The value {0} of {1} is not a valid number.";

	public static int _532;
	public final static Level _532_LEVEL = Level.SEVERE;
	public final static String _532_MSG = "The parent context {0} does not exist.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JNDI.class);
	}
}
