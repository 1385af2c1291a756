/*
 * Defines log message entries for binding a component's environment entries under a naming context
 * and injecting them into targets. Each entry is an int, a java.util.logging Level and a text
 * sharing one suffix, and the static block registers the class through ErrorMsgManager.init once
 * all fields are set.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the component naming environment: binding its entries and injecting them.
 */
public class JeusMessage_JndiENC extends JeusMessage {
	public final static String moduleName = "JNDIENC";

	public static int _1;
	public final static Level _1_LEVEL = Level.FINE;
	public final static String _1_MSG = "Binding the environment entries under {0}.";

	public static int _2;
	public final static Level _2_LEVEL = Level.FINE;
	public final static String _2_MSG = "No environment entries to bind.";

	public static int _3;
	public final static Level _3_LEVEL = Level.FINE;
	public final static String _3_MSG = "{0} has been bound to {1}.";

	public static int _4;
	public final static Level _4_LEVEL = Level.FINE;
	public final static String _4_MSG = "The environment entries have been bound.";

	public static int _5;
	public final static Level _5_LEVEL = Level.FINEST;
	public final static String _5_MSG = "Injecting the entry {0} into {1} (injectable: {2}).";

	public static int _6;
	public final static Level _6_LEVEL = Level.SEVERE;
	public final static String _6_MSG = "Injecting into {0} failed.";

	public static int _7;
	public final static Level _7_LEVEL = Level.FINE;
	/**
	 * The text uses {1} before {0}: the caller's first argument is the location and the second is
	 * the class, so passing them in reading order would swap them.
	 */
	public final static String _7_MSG = "Rebinding the environment entries of the class {1} under {0}.";

	public static int _15;
	public final static Level _15_LEVEL = Level.WARNING;
	public final static String _15_MSG = "Binding the environment entry {0} failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JndiENC.class);
	}
}
