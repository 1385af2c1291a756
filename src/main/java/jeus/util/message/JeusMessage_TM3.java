package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the transaction manager settings. It shares the "TM" module name with the other
 * transaction catalogues.
 */
public class JeusMessage_TM3 extends JeusMessage {
	public final static String moduleName = "TM";

	public static int _5417;
	public final static Level _5417_LEVEL = Level.CONFIG;
	public final static String _5417_MSG = "Reliable registration of resources (jeus.tm.checkReg) is {0}.";

	public static int _5418;
	public final static Level _5418_LEVEL = Level.CONFIG;
	public final static String _5418_MSG = "Forced registration of resources (jeus.tm.forcedReg) is {0}.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_TM3.class);
	}
}
