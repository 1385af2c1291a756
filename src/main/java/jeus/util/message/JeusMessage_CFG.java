/*
 * Holds two FINE-level CFG messages, each a triple of an unassigned int, a Level and a
 * one-argument pattern, and registers the class through ErrorMsgManager.init when the class
 * initializes.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

public class JeusMessage_CFG extends JeusMessage{
	public final static String moduleName = "CFG"; 

	public static int _1010;
	public final static Level _1010_LEVEL = Level.FINE;
	public final static String _1010_MSG = "Check query [{0}]";

	public static int _1020;
	public final static Level _1020_LEVEL = Level.FINE;
	public final static String _1020_MSG = "Notify observer [{0}]";

	static{
		ErrorMsgManager.init(JeusMessage_CFG.class);
	}
}
