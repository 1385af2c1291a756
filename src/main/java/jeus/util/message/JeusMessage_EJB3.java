/*
 * Defines the log messages that the bean containers write while starting up, loading and exporting
 * homes and EJB objects, and binding them in naming. Each message is a trio of static fields that
 * share one numeric suffix: a mutable int, a java.util.logging Level and a text with indexed {n}
 * placeholders. The static block at the end hands the class to ErrorMsgManager.init once, during
 * class initialization, after every trio above it has been assigned. The int fields have no
 * initializer, so each reads 0 until something outside this class writes it.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the bean containers: start, homes, EJB objects and their naming bindings.
 */
public class JeusMessage_EJB3 extends JeusMessage {
	/**
	 * JeusMessage_EJB4, _EJB6, _EJB7 and _EJB8 declare the same "EJB" value, so entries from all
	 * five classes carry one module name.
	 */
	public final static String moduleName = "EJB";

	public static int _2852;
	public final static Level _2852_LEVEL = Level.SEVERE;
	/**
	 * A text that opens with "[{0}/{1}]" needs its first two arguments to fill that bracket. With
	 * arguments "a" and "b" this one reads "[a/b] Initializing the container failed."
	 */
	public final static String _2852_MSG = "[{0}/{1}] Initializing the container failed.";

	public static int _2853;
	public final static Level _2853_LEVEL = Level.FINE;
	public final static String _2853_MSG = "Initializing the POA of the container.";

	public static int _2862;
	public final static Level _2862_LEVEL = Level.WARNING;
	public final static String _2862_MSG = "[{0}/{1}] The bean implements TimedObject, so ejbTimeout(Timer) replaces the timeout method given in the metadata.";

	public static int _2863;
	public final static Level _2863_LEVEL = Level.SEVERE;
	/**
	 * {2} is the third argument and holds the attribute being rejected, so the text is complete
	 * only when three arguments are given.
	 */
	public final static String _2863_MSG = "[{0}/{1}] The transaction attribute {2} is not allowed on the timeout method.";

	public static int _2874;
	public final static Level _2874_LEVEL = Level.SEVERE;
	public final static String _2874_MSG = "[{0}/{1}] Loading the EJB home implementation class failed.";

	public static int _2877;
	public final static Level _2877_LEVEL = Level.SEVERE;
	public final static String _2877_MSG = "[{0}/{1}] Loading the EJB home interface failed.";

	public static int _2881;
	public final static Level _2881_LEVEL = Level.FINE;
	public final static String _2881_MSG = "The EJB home has been exported for HTTP invocation.";

	public static int _2883;
	public final static Level _2883_LEVEL = Level.FINE;
	public final static String _2883_MSG = "The EJB home has been exported over RMI.";

	public static int _2884;
	public final static Level _2884_LEVEL = Level.SEVERE;
	public final static String _2884_MSG = "[{0}/{1}] Creating or exporting the EJB home failed.";

	public static int _2891;
	public final static Level _2891_LEVEL = Level.SEVERE;
	public final static String _2891_MSG = "[{0}/{1}] Loading the EJB local home implementation class failed.";

	public static int _2894;
	public final static Level _2894_LEVEL = Level.SEVERE;
	public final static String _2894_MSG = "[{0}/{1}] Loading the EJB local home interface failed.";

	public static int _2897;
	public final static Level _2897_LEVEL = Level.SEVERE;
	public final static String _2897_MSG = "[{0}/{1}] Creating the EJB local home failed.";

	public static int _2906;
	public final static Level _2906_LEVEL = Level.SEVERE;
	public final static String _2906_MSG = "[{0}/{1}] Loading the EJB object implementation class failed.";

	public static int _2909;
	public final static Level _2909_LEVEL = Level.SEVERE;
	public final static String _2909_MSG = "[{0}/{1}] Loading the EJB object interface failed.";

	public static int _2912;
	public final static Level _2912_LEVEL = Level.SEVERE;
	public final static String _2912_MSG = "[{0}/{1}] Loading the EJB local object implementation class failed.";

	public static int _2915;
	public final static Level _2915_LEVEL = Level.SEVERE;
	public final static String _2915_MSG = "[{0}/{1}] Loading the EJB local object interface failed.";

	public static int _2982;
	public final static Level _2982_LEVEL = Level.FINE;
	public final static String _2982_MSG = "The remote JNDI name of the IIOP-only home now refers to its COS naming name.";

	public static int _2986;
	public final static Level _2986_LEVEL = Level.FINE;
	/**
	 * Like 2881 and 2883, this FINE entry has no bracket prefix. Here {0} is therefore the first
	 * argument and holds the bound name; 2989 uses the same layout for the local context.
	 */
	public final static String _2986_MSG = "The EJB home has been bound in the remote naming context as {0}.";

	public static int _2989;
	public final static Level _2989_LEVEL = Level.FINE;
	public final static String _2989_MSG = "The EJB local home has been bound in the local naming context as {0}.";

	public static int _2990;
	public final static Level _2990_LEVEL = Level.SEVERE;
	/**
	 * The attempted name goes in {2}, after the two prefix slots, so the arguments are laid out as
	 * in 2997 and 2998.
	 */
	public final static String _2990_MSG = "[{0}/{1}] Registering the EJB home as {2} failed.";

	public static int _2995;
	public final static Level _2995_LEVEL = Level.SEVERE;
	public final static String _2995_MSG = "[{0}/{1}] Creating the EJB home handle failed.";

	public static int _2997;
	public final static Level _2997_LEVEL = Level.FINE;
	/**
	 * 2997 and 2998 form a success and failure pair with the same three arguments. They differ
	 * only in level, FINE against SEVERE, so one argument array fits either one.
	 */
	public final static String _2997_MSG = "[{0}/{1}] {2} has been bound in the cluster naming context.";

	public static int _2998;
	public final static Level _2998_LEVEL = Level.SEVERE;
	public final static String _2998_MSG = "[{0}/{1}] Binding {2} in the cluster naming context failed.";

	public static int _3000;
	public final static Level _3000_LEVEL = Level.SEVERE;
	public final static String _3000_MSG = "[{0}/{1}] Binding the session bean in naming failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_EJB3.class);
	}
}
