/*
 * Holds the messages of the EJB context: caller principal and identity, missing remote or local
 * homes, the unsupported getEnvironment call, role checks and rollback marks. Each is an int, a
 * Level and a text with indexed braces, under the same module name as the other EJB message
 * classes.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the EJB context: caller identity, homes, rollback marks and role checks.
 */
public class JeusMessage_EJB0 extends JeusMessage {
	public final static String moduleName = "EJB";

	public static int _1006;
	public final static Level _1006_LEVEL = Level.SEVERE;
	public final static String _1006_MSG = "The caller principal is not set.";

	public static int _1008;
	public final static Level _1008_LEVEL = Level.SEVERE;
	/**
	 * There is no brace slot and the text ends in a colon and space, so the message takes no
	 * argument, and any detail can only be joined onto the end as text.
	 */
	public final static String _1008_MSG = "Getting the caller identity failed: ";

	public static int _1011;
	public final static Level _1011_LEVEL = Level.SEVERE;
	public final static String _1011_MSG = "Getting the caller principal failed.";

	public static int _1013;
	public final static Level _1013_LEVEL = Level.SEVERE;
	public final static String _1013_MSG = "The bean has no remote home.";

	public static int _1016;
	public final static Level _1016_LEVEL = Level.SEVERE;
	public final static String _1016_MSG = "The bean has no local home.";

	public static int _1018;
	public final static Level _1018_LEVEL = Level.SEVERE;
	public final static String _1018_MSG = "getEnvironment() is not supported. Look up the environment in java:comp/env instead.";

	/**
	 * This FINE message and the SEVERE _1029 below both concern role {0}, so the level separates a
	 * negative answer from a check that failed.
	 */
	public static int _1028;
	public final static Level _1028_LEVEL = Level.FINE;
	public final static String _1028_MSG = "The caller is not in the role {0}.";

	public static int _1029;
	public final static Level _1029_LEVEL = Level.SEVERE;
	public final static String _1029_MSG = "Checking whether the caller is in the role {0} failed.";

	public static int _1031;
	public final static Level _1031_LEVEL = Level.SEVERE;
	public final static String _1031_MSG = "Marking the current transaction for rollback failed.";

	public static int _1032;
	public final static Level _1032_LEVEL = Level.FINE;
	public final static String _1032_MSG = "The current transaction has been marked for rollback.";

	public static int _1033;
	public final static Level _1033_LEVEL = Level.WARNING;
	/**
	 * The text states the fallback itself: if the security context can't be set, the role check
	 * answers no, and this is logged at WARNING, not SEVERE.
	 */
	public final static String _1033_MSG = "Setting the security context failed, so the caller is taken as not in the role.";

	public static int _1255;
	public final static Level _1255_LEVEL = Level.SEVERE;
	public final static String _1255_MSG = "The session context {0} is not associated with an EJBObject.";

	public static int _1271;
	public final static Level _1271_LEVEL = Level.FINE;
	public final static String _1271_MSG = "No SOAP message is present; the security context is set without one.";

	public static int _1272;
	public final static Level _1272_LEVEL = Level.FINE;
	public final static String _1272_MSG = "The security context is set from the SOAP message.";

	public static int _1273;
	public final static Level _1273_LEVEL = Level.SEVERE;
	public final static String _1273_MSG = "Setting the security context to check the role {0} failed.";

	/**
	 * The words match _1029, but the trailing colon and space leave room for detail joined after
	 * the role name.
	 */
	public static int _1276;
	public final static Level _1276_LEVEL = Level.SEVERE;
	public final static String _1276_MSG = "Checking whether the caller is in the role {0} failed: ";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_EJB0.class);
	}
}
