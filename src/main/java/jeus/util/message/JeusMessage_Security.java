/*
 * Holds the log texts and levels for the security network, password encryption, comparison and
 * decryption, the master password and saving login information. Each entry is a mutable int id, a
 * final Level and a pattern String that share one prefix. Unlike the exception catalogues, the
 * levels here range from FINE through INFO and WARNING to SEVERE. The static block passes the
 * class to ErrorMsgManager.init.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "SECURITY" module: the security network, passwords, the master password and
 * the login cache.
 */
public class JeusMessage_Security extends JeusMessage {
	/**
	 * This constant module key is inlined into the classes that read it at compile time.
	 */
	public final static String moduleName = "SECURITY";

	/**
	 * The id slot is not final and starts at 0 until something outside this class assigns it.
	 */
	public static int _23;
	public final static Level _23_LEVEL = Level.SEVERE;
	public final static String _23_MSG = "Connecting to the security server {0} failed.";

	public static int _40;
	public final static Level _40_LEVEL = Level.WARNING;
	public final static String _40_MSG = "Interrupted while waiting for a security reply.";

	public static int _45;
	public final static Level _45_LEVEL = Level.WARNING;
	public final static String _45_MSG = "Sending a security reply failed.";

	public static int _53;
	public final static Level _53_LEVEL = Level.SEVERE;
	public final static String _53_MSG = "The master password is incorrect, so the secret keys in {0} cannot be used.";

	public static int _68;
	public final static Level _68_LEVEL = Level.SEVERE;
	public final static String _68_MSG = "Encrypting the password failed.";

	public static int _74;
	public final static Level _74_LEVEL = Level.WARNING;
	public final static String _74_MSG = "A security request timed out.";

	public static int _75;
	public final static Level _75_LEVEL = Level.WARNING;
	public final static String _75_MSG = "A security request failed because of an I/O error.";

	public static int _76;
	public final static Level _76_LEVEL = Level.FINE;
	/**
	 * {1,number,#} prints the port as a plain integer with no grouping, so 9736 appears as 9736
	 * rather than 9,736. A bare {1} would group it in many locales.
	 */
	public final static String _76_MSG = "Reconnected to the security server {0}:{1,number,#}.";

	public static int _77;
	public final static Level _77_LEVEL = Level.WARNING;
	public final static String _77_MSG = "Saving the login information to {0} failed.";

	public static int _79;
	public final static Level _79_LEVEL = Level.INFO;
	public final static String _79_MSG = "The login information has been saved to {0}.";

	public static int _81;
	public final static Level _81_LEVEL = Level.WARNING;
	public final static String _81_MSG = "A security request failed.";

	public static int _83;
	public final static Level _83_LEVEL = Level.SEVERE;
	public final static String _83_MSG = "Login with the given user name and password failed.";

	public static int _85;
	public final static Level _85_LEVEL = Level.WARNING;
	public final static String _85_MSG = "A security connection was closed because of an error.";

	public static int _86;
	public final static Level _86_LEVEL = Level.WARNING;
	public final static String _86_MSG = "Comparing passwords failed because of an encryption error.";

	public static int _87;
	public final static Level _87_LEVEL = Level.WARNING;
	public final static String _87_MSG = "Decrypting the password {0} failed.";

	/**
	 * The suffix _119 also exists in JeusMessage_Security_Exception with a different text. The two
	 * are separate fields of separate classes, told apart by their moduleName values.
	 */
	public static int _119;
	public final static Level _119_LEVEL = Level.SEVERE;
	public final static String _119_MSG = "Reading the master password from the temporary file failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_Security.class);
	}
}
