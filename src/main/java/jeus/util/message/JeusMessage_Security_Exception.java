/*
 * Holds the texts of the exceptions raised by the security services. They cover null or unsent
 * security messages, role references and role owners, unauthenticated connections, endpoint and
 * configuration file creation, unknown opcodes, password expressions and algorithms, and policy
 * add and remove checks. Each entry is a mutable int id, a SEVERE Level and a pattern String under
 * one prefix, and every level in this class is SEVERE. The static block passes the class to
 * ErrorMsgManager.init.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "SECURITY_EXCEPTION" module: texts of the exceptions that the security
 * services throw.
 */
public class JeusMessage_Security_Exception extends JeusMessage {
	/**
	 * This is a compile-time constant that distinguishes these entries from JeusMessage_Security,
	 * which reuses some of the same suffixes.
	 */
	public final static String moduleName = "SECURITY_EXCEPTION";

	/**
	 * The id slot is non-final and uninitialized, so it holds 0 until assigned from outside this
	 * class.
	 */
	public static int _11;
	public final static Level _11_LEVEL = Level.SEVERE;
	public final static String _11_MSG = "The security message is null.";

	public static int _13;
	public final static Level _13_LEVEL = Level.SEVERE;
	public final static String _13_MSG = "Sending the security message failed.";

	public static int _18;
	public final static Level _18_LEVEL = Level.SEVERE;
	public final static String _18_MSG = "The security role reference {0} has no role link.";

	public static int _19;
	public final static Level _19_LEVEL = Level.SEVERE;
	public final static String _19_MSG = "No target instance or method is set for the privileged call.";

	public static int _20;
	public final static Level _20_LEVEL = Level.SEVERE;
	public final static String _20_MSG = "The role owner {0} is not a principal.";

	public static int _28;
	public final static Level _28_LEVEL = Level.SEVERE;
	public final static String _28_MSG = "The security connection is not authenticated.";

	public static int _32;
	public final static Level _32_LEVEL = Level.SEVERE;
	public final static String _32_MSG = "Creating the security network endpoint {0} failed.";

	public static int _46;
	public final static Level _46_LEVEL = Level.SEVERE;
	public final static String _46_MSG = "Creating the security configuration file {0} failed.";

	/**
	 * Two arguments are filled in by index: {0} is the security domain and {1} the context.
	 * Swapping them at the call site would print them in the wrong places.
	 */
	public static int _59;
	public final static Level _59_LEVEL = Level.SEVERE;
	public final static String _59_MSG = "No policy exists in the security domain {0} for the context {1}.";

	public static int _88;
	public final static Level _88_LEVEL = Level.SEVERE;
	public final static String _88_MSG = "Reading a security message failed.";

	public static int _89;
	public final static Level _89_LEVEL = Level.SEVERE;
	public final static String _89_MSG = "Unexpected security message: {0}";

	public static int _90;
	public final static Level _90_LEVEL = Level.SEVERE;
	/**
	 * {0} is the opcode. With a plain placeholder, a numeric opcode is printed with locale
	 * grouping in MessageFormat, so 1000 would appear as 1,000.
	 */
	public final static String _90_MSG = "Unknown security message opcode {0}.";

	public static int _92;
	public final static Level _92_LEVEL = Level.SEVERE;
	public final static String _92_MSG = "The password factory has no password.";

	public static int _99;
	public final static Level _99_LEVEL = Level.SEVERE;
	public final static String _99_MSG = "Invalid password expression: {0}";

	public static int _100;
	public final static Level _100_LEVEL = Level.SEVERE;
	public final static String _100_MSG = "Unsupported encryption algorithm: {0}";

	public static int _101;
	public final static Level _101_LEVEL = Level.SEVERE;
	public final static String _101_MSG = "Authentication failed.";

	/**
	 * This is not the same entry as JeusMessage_Security._119. That one is a master-password log
	 * line, while this one reports login information lacking a user name and a password.
	 */
	public static int _119;
	public final static Level _119_LEVEL = Level.SEVERE;
	public final static String _119_MSG = "The login information {0} does not hold a user name and a password.";

	public static int _122;
	public final static Level _122_LEVEL = Level.SEVERE;
	public final static String _122_MSG = "The policy context id is null.";

	public static int _123;
	public final static Level _123_LEVEL = Level.SEVERE;
	public final static String _123_MSG = "The policy to add is null.";

	/**
	 * _122 to _127 form one set of policy checks. Null context ids, null policies to add or
	 * remove, a policy that is absent on removal, and a context with no policy each get their own
	 * id.
	 */
	public static int _124;
	public final static Level _124_LEVEL = Level.SEVERE;
	public final static String _124_MSG = "The policy to remove is null.";

	public static int _125;
	public final static Level _125_LEVEL = Level.SEVERE;
	/**
	 * This text takes no argument, while _127 names the context as {0}.
	 */
	public final static String _125_MSG = "The policy to remove does not exist.";

	public static int _126;
	public final static Level _126_LEVEL = Level.SEVERE;
	public final static String _126_MSG = "The policy context id to remove is null.";

	public static int _127;
	public final static Level _127_LEVEL = Level.SEVERE;
	public final static String _127_MSG = "No policy exists for the context {0}.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_Security_Exception.class);
	}
}
