package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "JNDILOCALCLIENT" module: the naming client used inside the server.
 */
public class JeusMessage_JNDILocalClient extends JeusMessage {
	public final static String moduleName = "JNDILOCALCLIENT";

	public static int _1;
	public final static Level _1_LEVEL = Level.FINE;
	public final static String _1_MSG = "Creating the local naming client.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JNDILocalClient.class);
	}
}
