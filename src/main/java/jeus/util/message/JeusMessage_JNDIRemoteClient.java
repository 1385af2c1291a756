/*
 * Defines log message entries for the naming client that connects to a naming server and sends
 * bind, lookup, list, attribute, schema and listener requests to it. Each entry is three static
 * fields sharing one numeric suffix: an int, a java.util.logging Level and a text whose {n} slots
 * are filled by call arguments in position order. The texts and moduleName are String constants,
 * which javac copies into calling classes, so a changed text reaches a caller only after that
 * caller is recompiled. Class initialization sets the fields top to bottom and then passes the
 * class object to ErrorMsgManager.init.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the naming client side: connections to a naming server, the requests sent to it
 * and the client directory with its cache.
 */
public class JeusMessage_JNDIRemoteClient extends JeusMessage {
	/**
	 * A String constant like the _MSG texts, so callers hold their own copy of it; changing the
	 * module name means recompiling every class that reads this field.
	 */
	public final static String moduleName = "JNDIREMOTECLIENT";

	/**
	 * The int fields have no initializer and are not final, so each reads 0 until something
	 * assigns it, and any class may reassign it. Suffixes jump (4, 5, 7, 8, 9...), so entries
	 * cannot be reached by counting up from 1. A new entry needs a free suffix; a reused one fails
	 * to compile because the field names clash.
	 */
	public static int _4;
	public final static Level _4_LEVEL = Level.FINE;
	public final static String _4_MSG = "Connecting to the naming server {0}.";

	public static int _5;
	public final static Level _5_LEVEL = Level.FINE;
	/**
	 * {0} is the client and {1} the connection; slots are filled by position, so a call site that
	 * passes them the other way round prints them swapped.
	 */
	public final static String _5_MSG = "The naming client {0} has opened the connection {1}.";

	public static int _7;
	public final static Level _7_LEVEL = Level.FINE;
	public final static String _7_MSG = "Closing the naming client for {0}.";

	public static int _8;
	public final static Level _8_LEVEL = Level.FINE;
	public final static String _8_MSG = "No naming client exists for {0}.";

	public static int _9;
	public final static Level _9_LEVEL = Level.FINE;
	public final static String _9_MSG = "Closing the connection to the naming server {0}.";

	public static int _10;
	public final static Level _10_LEVEL = Level.FINE;
	public final static String _10_MSG = "The naming client {0} has closed the connection {1}.";

	public static int _11;
	/**
	 * WARNING ranks above INFO in java.util.logging, so unlike the FINE entries around it this one
	 * still prints on a logger set to INFO. The text has no slot, so it carries no call arguments.
	 */
	public final static Level _11_LEVEL = Level.WARNING;
	public final static String _11_MSG = "Closing the naming client connection failed.";

	public static int _12;
	public final static Level _12_LEVEL = Level.FINE;
	public final static String _12_MSG = "The naming client for {0} has been removed.";

	public static int _18;
	/**
	 * SEVERE is the highest standard level, so this entry prints at any standard threshold short
	 * of OFF.
	 */
	public final static Level _18_LEVEL = Level.SEVERE;
	public final static String _18_MSG = "Connecting to the naming server failed.";

	public static int _40;
	public final static Level _40_LEVEL = Level.FINE;
	public final static String _40_MSG = "The remote naming client has been created.";

	public static int _51;
	/**
	 * FINEST is the lowest standard level, so this entry prints only when both the logger and its
	 * handler pass FINEST.
	 */
	public final static Level _51_LEVEL = Level.FINEST;
	public final static String _51_MSG = "Dispatching the naming event message {0}.";

	public static int _68;
	public final static Level _68_LEVEL = Level.SEVERE;
	/**
	 * The operation entries from here on follow one pattern: the start is FINER and the outcome is
	 * FINE. A logger at FINE therefore shows whether a bind, rebind, unbind, rename, list or
	 * lookup succeeded without showing that it began.
	 */
	public final static String _68_MSG = "The name {0} is already bound.";

	public static int _70;
	public final static Level _70_LEVEL = Level.SEVERE;
	public final static String _70_MSG = "The name {0} is not bound.";

	public static int _72;
	public final static Level _72_LEVEL = Level.SEVERE;
	/**
	 * This is SEVERE and takes only the name, while _99 below covers a similar case at FINE with
	 * both names. Which one a caller uses decides whether it prints on an INFO logger.
	 */
	public final static String _72_MSG = "{0} is not a local binding and cannot be renamed locally.";

	public static int _80;
	public final static Level _80_LEVEL = Level.FINEST;
	/**
	 * Three slots: the name, then two values printed after their labels, in the order {1}, {2}.
	 */
	public final static String _80_MSG = "Dereferencing {0} (follow last: {1}, dereference dynamic links: {2}).";

	public static int _81;
	public final static Level _81_LEVEL = Level.FINEST;
	public final static String _81_MSG = "The name has been dereferenced to {0}.";

	public static int _82;
	public final static Level _82_LEVEL = Level.FINEST;
	public final static String _82_MSG = "The dynamic link has been resolved to {0}.";

	public static int _83;
	public final static Level _83_LEVEL = Level.FINER;
	public final static String _83_MSG = "Binding {0} to {1}.";

	public static int _84;
	public final static Level _84_LEVEL = Level.FINE;
	/**
	 * {0} is the name and {1} the bound value; _83 takes the same two arguments in the same order
	 * for the start of the bind.
	 */
	public final static String _84_MSG = "{0} has been bound locally to {1}.";

	public static int _85;
	public final static Level _85_LEVEL = Level.FINE;
	public final static String _85_MSG = "The bind request has succeeded.";

	public static int _86;
	public final static Level _86_LEVEL = Level.FINE;
	public final static String _86_MSG = "The bind request has failed.";

	public static int _87;
	public final static Level _87_LEVEL = Level.FINER;
	public final static String _87_MSG = "Rebinding {0} to {1}.";

	public static int _90;
	public final static Level _90_LEVEL = Level.FINE;
	public final static String _90_MSG = "{0} has been rebound to {1}.";

	public static int _91;
	public final static Level _91_LEVEL = Level.FINE;
	public final static String _91_MSG = "Rebinding {0} to {1} failed.";

	public static int _92;
	public final static Level _92_LEVEL = Level.FINER;
	/**
	 * Two arguments: the name, and the dereference value shown in parentheses; _106 takes the same
	 * pair for lookups.
	 */
	public final static String _92_MSG = "Unbinding {0} (dereference: {1}).";

	public static int _95;
	public final static Level _95_LEVEL = Level.FINE;
	public final static String _95_MSG = "{0} has been unbound.";

	public static int _96;
	public final static Level _96_LEVEL = Level.FINE;
	public final static String _96_MSG = "Unbinding {0} failed.";

	public static int _97;
	public final static Level _97_LEVEL = Level.FINER;
	public final static String _97_MSG = "Renaming {0} to {1}.";

	public static int _98;
	public final static Level _98_LEVEL = Level.FINE;
	/**
	 * _98, _99, _100 and _101 all take the old name as {0} and the new name as {1}, matching the
	 * start entry _97.
	 */
	public final static String _98_MSG = "Renaming the local binding {0} to {1}.";

	public static int _99;
	public final static Level _99_LEVEL = Level.FINE;
	public final static String _99_MSG = "{0} cannot be renamed to {1} because it is not a local binding.";

	public static int _100;
	public final static Level _100_LEVEL = Level.FINE;
	public final static String _100_MSG = "{0} has been renamed to {1}.";

	public static int _101;
	public final static Level _101_LEVEL = Level.FINE;
	public final static String _101_MSG = "Renaming {0} to {1} failed.";

	public static int _102;
	public final static Level _102_LEVEL = Level.FINER;
	public final static String _102_MSG = "Listing {0}.";

	public static int _103;
	public final static Level _103_LEVEL = Level.FINE;
	public final static String _103_MSG = "{0} has been listed.";

	public static int _104;
	public final static Level _104_LEVEL = Level.FINE;
	public final static String _104_MSG = "Listing {0} failed.";

	public static int _105;
	public final static Level _105_LEVEL = Level.FINER;
	public final static String _105_MSG = "Listing the local bindings of {0}.";

	public static int _106;
	public final static Level _106_LEVEL = Level.FINER;
	public final static String _106_MSG = "Looking up {0} (dereference: {1}).";

	public static int _107;
	public final static Level _107_LEVEL = Level.FINEST;
	/**
	 * The link-following entries _107 to _110 sit at FINEST, below the FINER _106 that opens a
	 * lookup, so a FINER logger shows the lookup without its link steps.
	 */
	public final static String _107_MSG = "{0} is a link to {1}.";

	public static int _108;
	public final static Level _108_LEVEL = Level.FINEST;
	/**
	 * The text ends in a colon and the value, with no closing period, unlike most entries here.
	 */
	public final static String _108_MSG = "The link target has been looked up: {0}";

	public static int _109;
	public final static Level _109_LEVEL = Level.FINEST;
	public final static String _109_MSG = "The dynamic link target has been looked up: {0}";

	public static int _110;
	public final static Level _110_LEVEL = Level.FINEST;
	public final static String _110_MSG = "The lookup returned {0}.";

	public static int _112;
	public final static Level _112_LEVEL = Level.FINE;
	public final static String _112_MSG = "The lookup request has succeeded.";

	public static int _113;
	public final static Level _113_LEVEL = Level.FINE;
	public final static String _113_MSG = "The lookup request has failed.";

	public static int _114;
	public final static Level _114_LEVEL = Level.FINER;
	public final static String _114_MSG = "Getting the attributes of {0}.";

	public static int _115;
	public final static Level _115_LEVEL = Level.FINE;
	public final static String _115_MSG = "The attributes have been read.";

	public static int _116;
	public final static Level _116_LEVEL = Level.FINE;
	public final static String _116_MSG = "Reading the attributes failed.";

	public static int _117;
	public final static Level _117_LEVEL = Level.FINER;
	public final static String _117_MSG = "Modifying the attributes of {0}.";

	public static int _118;
	public final static Level _118_LEVEL = Level.FINE;
	public final static String _118_MSG = "Modifying the attributes failed.";

	public static int _119;
	public final static Level _119_LEVEL = Level.FINE;
	public final static String _119_MSG = "The attributes have been modified.";

	public static int _120;
	public final static Level _120_LEVEL = Level.FINER;
	public final static String _120_MSG = "Searching for the attributes {0} in {1}.";

	public static int _121;
	public final static Level _121_LEVEL = Level.FINE;
	public final static String _121_MSG = "The attribute search has succeeded.";

	public static int _122;
	public final static Level _122_LEVEL = Level.FINE;
	public final static String _122_MSG = "The attribute search has failed.";

	public static int _123;
	public final static Level _123_LEVEL = Level.FINER;
	/**
	 * Three slots in the order context, filter, controls; the outcome goes to _124 or _125, which
	 * take no arguments.
	 */
	public final static String _123_MSG = "Searching {0} with the filter {1} and the controls {2}.";

	public static int _124;
	public final static Level _124_LEVEL = Level.FINE;
	public final static String _124_MSG = "The filter search has succeeded.";

	public static int _125;
	public final static Level _125_LEVEL = Level.FINE;
	public final static String _125_MSG = "The filter search has failed.";

	public static int _126;
	public final static Level _126_LEVEL = Level.FINER;
	public final static String _126_MSG = "Getting the schema of {0}.";

	public static int _127;
	public final static Level _127_LEVEL = Level.FINE;
	public final static String _127_MSG = "The schema of {0} has been read.";

	public static int _128;
	public final static Level _128_LEVEL = Level.FINE;
	public final static String _128_MSG = "Reading the schema of {0} failed.";

	public static int _129;
	public final static Level _129_LEVEL = Level.FINER;
	public final static String _129_MSG = "Getting the schema class definition of {0}.";

	public static int _130;
	public final static Level _130_LEVEL = Level.FINE;
	public final static String _130_MSG = "The schema class definition has been read.";

	public static int _131;
	public final static Level _131_LEVEL = Level.FINE;
	public final static String _131_MSG = "Reading the schema class definition failed.";

	public static int _133;
	public final static Level _133_LEVEL = Level.FINEST;
	/**
	 * Two slots, the event and then its target; at FINEST this entry is filtered out by any logger
	 * set to FINER or higher.
	 */
	public final static String _133_MSG = "Delivering the naming event {0} to {1}.";

	public static int _134;
	public final static Level _134_LEVEL = Level.FINER;
	public final static String _134_MSG = "Adding the naming listener {0} on {1} with the scope {2}.";

	public static int _135;
	public final static Level _135_LEVEL = Level.FINER;
	public final static String _135_MSG = "Removing the naming listener {0}.";

	public static int _136;
	public final static Level _136_LEVEL = Level.FINER;
	/**
	 * _136 and _137 both take four arguments in the order listener, context, filter, controls; the
	 * filter arguments named in _137 have no slot of their own.
	 */
	public final static String _136_MSG = "Adding the naming listener {0} on {1} with the filter {2} and the controls {3}.";

	public static int _137;
	public final static Level _137_LEVEL = Level.FINER;
	public final static String _137_MSG = "Adding the naming listener {0} on {1} with the filter {2}, its arguments and the controls {3}.";

	public static int _138;
	public final static Level _138_LEVEL = Level.FINER;
	public final static String _138_MSG = "Removing the local and cached bindings under {0}.";

	public static int _139;
	public final static Level _139_LEVEL = Level.FINEST;
	public final static String _139_MSG = "Looking up the CORBA name {0}.";

	public static int _146;
	public final static Level _146_LEVEL = Level.FINE;
	public final static String _146_MSG = "A naming client for {0} has been created.";

	public static int _147;
	public final static Level _147_LEVEL = Level.FINE;
	public final static String _147_MSG = "The client authorization has failed.";

	public static int _148;
	public final static Level _148_LEVEL = Level.FINE;
	/**
	 * The text takes no arguments and is FINE, so it does not print on a logger set to INFO.
	 */
	public final static String _148_MSG = "Anonymous lookups are permitted. Authorization per lookup is turned off.";

	public static int _149;
	public final static Level _149_LEVEL = Level.FINER;
	public final static String _149_MSG = "Checking the permission for the action {0}.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JNDIRemoteClient.class);
	}
}
