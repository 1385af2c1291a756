/*
 * Message catalogue for the unification code: when the class is initialized, ErrorMsgManager.init
 * gives each non-final static int _N field an id unique in the process and registers its _N_LEVEL
 * and _N_MSG under that id, with the printed code UNIFICATION:N. Callers pass the value of the _N
 * field, not the number N, to the lookups, which fill the {n} placeholders with MessageFormat.
 */
package jeus.transport.unification;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Catalogue for the "UNIFICATION" module: the unified listener, protocol recognition and the
 * virtual listeners behind it.
 */
public class JeusMessage_Unification extends JeusMessage {
	/**
	 * Read by init through getField, so it must stay public and static; it becomes the prefix of
	 * every code of this catalogue.
	 */
	public final static String moduleName = "UNIFICATION";

	/**
	 * Left non-final so init can overwrite it; its value is the assigned id, which depends on
	 * field and catalogue load order, so only the code string carries the number N.
	 */
	public static int _1;
	public final static Level _1_LEVEL = Level.FINEST;
	public final static String _1_MSG = "Checking whether {0} uses the protocol {1}.";

	public static int _2;
	public final static Level _2_LEVEL = Level.FINE;
	public final static String _2_MSG = "{0} is recognized as the protocol {1}.";

	public static int _3;
	public final static Level _3_LEVEL = Level.FINE;
	public final static String _3_MSG = "The {1} listener closed the connection {0} before accepting it.";

	public static int _4;
	public final static Level _4_LEVEL = Level.WARNING;
	/**
	 * The cause is argument {0}, placed before the connection and the listener.
	 */
	public final static String _4_MSG = "Dispatching the connection {1} to the {2} listener failed: {0}";

	public static int _11;
	public final static Level _11_LEVEL = Level.WARNING;
	public final static String _11_MSG = "No virtual listener is registered for the id {0}.";

	public static int _12;
	public final static Level _12_LEVEL = Level.FINE;
	public final static String _12_MSG = "Accepted the virtual connection {0} for the listener {1}.";

	public static int _21;
	public final static Level _21_LEVEL = Level.FINE;
	public final static String _21_MSG = "Registered the virtual listener {0} ({1}).";

	public static int _22;
	public final static Level _22_LEVEL = Level.FINE;
	public final static String _22_MSG = "Removed the virtual listener {0}.";

	public static int _31;
	public final static Level _31_LEVEL = Level.WARNING;
	public final static String _31_MSG = "Unknown virtual handshake opcode {0} from {1}.";

	public static int _32;
	public final static Level _32_LEVEL = Level.WARNING;
	public final static String _32_MSG = "The virtual listener {0} is not active.";

	public static int _33;
	public final static Level _33_LEVEL = Level.WARNING;
	public final static String _33_MSG = "The virtual connection {0} failed.";

	public static int _100;
	public final static Level _100_LEVEL = Level.INFO;
	/**
	 * MessageFormat keeps the line break, so the filled-in list starts on its own line.
	 */
	public final static String _100_MSG = "Listeners:\n{0}";

	public static int _101;
	public final static Level _101_LEVEL = Level.FINE;
	public final static String _101_MSG = "Accepted the connection {0} on {1}.";

	public static int _102;
	public final static Level _102_LEVEL = Level.CONFIG;
	public final static String _102_MSG = "The listener {0} uses {1} selectors.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_Unification.class);
	}
}
