package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "UTIL" module: the naming object factories for resources.
 */
public class JeusMessage_Util extends JeusMessage {
	public final static String moduleName = "UTIL";

	public static int _24;
	public final static Level _24_LEVEL = Level.SEVERE;
	public final static String _24_MSG = "Looking up the object in the CosNaming server failed.";

	public static int _25;
	public final static Level _25_LEVEL = Level.SEVERE;
	public final static String _25_MSG = "Creating the mail session failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_Util.class);
	}
}
