package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for errors in the web container descriptors.
 */
public class JeusMessage_WebContainer0 extends JeusMessage {
	public final static String moduleName = "WEBCONTAINER";

	public static int _1013;
	public final static Level _1013_LEVEL = Level.SEVERE;
	public final static String _1013_MSG = "A connection with the id {0} is already defined.";

	public static int _1261;
	public final static Level _1261_LEVEL = Level.SEVERE;
	public final static String _1261_MSG = "The context group name must not be empty.";

	public static int _1342;
	public final static Level _1342_LEVEL = Level.SEVERE;
	public final static String _1342_MSG = "The virtual host {0} is already defined.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_WebContainer0.class);
	}
}
