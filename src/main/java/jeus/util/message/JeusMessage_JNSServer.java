/*
 * Defines log message entries for the naming server. They cover creating, starting and stopping
 * it, handling each client request type, replicating bindings, renames and drops between servers,
 * cluster membership changes, and selecting stored objects by application index. Each entry is an
 * int that starts at 0, a java.util.logging Level and a text with numbered slots, all sharing one
 * suffix. The texts and moduleName are String constants copied into callers at compile time. Class
 * initialization sets the fields in declaration order and then passes the class object to
 * ErrorMsgManager.init.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the naming server: its life cycle, the requests it handles, replication between
 * cluster members and versioned bindings.
 */
public class JeusMessage_JNSServer extends JeusMessage {
	public final static String moduleName = "JNSSERVER";

	public static int _1;
	public final static Level _1_LEVEL = Level.FINE;
	/**
	 * Of the life-cycle entries _1 to _30, only _22 and _30 are INFO. A logger at INFO therefore
	 * shows the start and stop results but none of the creating, starting or stopping steps.
	 */
	public final static String _1_MSG = "Creating the naming server.";

	public static int _9;
	public final static Level _9_LEVEL = Level.FINE;
	public final static String _9_MSG = "The naming server has been created.";

	public static int _10;
	public final static Level _10_LEVEL = Level.FINE;
	public final static String _10_MSG = "Starting the naming server.";

	public static int _22;
	public final static Level _22_LEVEL = Level.INFO;
	public final static String _22_MSG = "The naming server has started.";

	public static int _23;
	public final static Level _23_LEVEL = Level.FINE;
	public final static String _23_MSG = "Stopping the naming server.";

	public static int _27;
	public final static Level _27_LEVEL = Level.FINE;
	public final static String _27_MSG = "The naming directory has been destroyed. Closing the naming server endpoint.";

	public static int _30;
	public final static Level _30_LEVEL = Level.INFO;
	public final static String _30_MSG = "The naming server has stopped.";

	public static int _52;
	public final static Level _52_LEVEL = Level.FINE;
	/**
	 * {0} is the cluster member; _55 closes the same transfer and takes no arguments.
	 */
	public final static String _52_MSG = "Sending the directly bound entries to the cluster member {0}.";

	public static int _55;
	public final static Level _55_LEVEL = Level.FINE;
	public final static String _55_MSG = "Finished sending the directly bound entries.";

	public static int _91;
	public final static Level _91_LEVEL = Level.WARNING;
	/**
	 * Two slots, the source and then the error text. This entry is WARNING and prints at INFO,
	 * while _92 right after it is FINE and so is hidden at that threshold.
	 */
	public final static String _91_MSG = "Handling a naming request from {0} failed: {1}";

	public static int _92;
	public final static Level _92_LEVEL = Level.FINE;
	public final static String _92_MSG = "Stack trace of the failed naming request.";

	public static int _95;
	public final static Level _95_LEVEL = Level.FINEST;
	public final static String _95_MSG = "The naming message has been sent to the other servers.";

	public static int _96;
	public final static Level _96_LEVEL = Level.FINEST;
	public final static String _96_MSG = "The naming message has been sent to the clients.";

	public static int _98;
	public final static Level _98_LEVEL = Level.FINEST;
	/**
	 * Each request type below has up to three tiers: a FINEST handling entry, a FINER start that
	 * names the target, and FINE outcomes. For bind these are _98, then _99, then _100 or _101.
	 * Raising the logger from FINEST to FINER drops the handling lines, and at FINE only the
	 * outcomes remain.
	 */
	public final static String _98_MSG = "Handling a bind request.";

	public static int _99;
	public final static Level _99_LEVEL = Level.FINER;
	public final static String _99_MSG = "Binding {0}.";

	public static int _100;
	public final static Level _100_LEVEL = Level.FINE;
	public final static String _100_MSG = "{0} has been bound.";

	public static int _101;
	public final static Level _101_LEVEL = Level.FINE;
	public final static String _101_MSG = "Binding {0} failed.";

	public static int _102;
	public final static Level _102_LEVEL = Level.FINEST;
	public final static String _102_MSG = "Handling a rebind request.";

	public static int _103;
	public final static Level _103_LEVEL = Level.FINER;
	public final static String _103_MSG = "Rebinding {0}.";

	public static int _104;
	public final static Level _104_LEVEL = Level.FINE;
	public final static String _104_MSG = "{0} has been rebound.";

	public static int _105;
	public final static Level _105_LEVEL = Level.FINE;
	public final static String _105_MSG = "Rebinding {0} failed.";

	public static int _106;
	public final static Level _106_LEVEL = Level.FINEST;
	public final static String _106_MSG = "Handling a rename request.";

	/**
	 * Rename is the only request here whose start takes two slots, the old name and then the new
	 * one; its outcomes _108 and _109 take the old name alone.
	 */
	public static int _107;
	public final static Level _107_LEVEL = Level.FINER;
	public final static String _107_MSG = "Renaming {0} to {1}.";

	public static int _108;
	public final static Level _108_LEVEL = Level.FINE;
	public final static String _108_MSG = "{0} has been renamed.";

	public static int _109;
	public final static Level _109_LEVEL = Level.FINE;
	public final static String _109_MSG = "Renaming {0} failed.";

	public static int _110;
	public final static Level _110_LEVEL = Level.FINEST;
	public final static String _110_MSG = "Handling an unbind request.";

	public static int _111;
	public final static Level _111_LEVEL = Level.FINER;
	public final static String _111_MSG = "Unbinding {0}.";

	public static int _112;
	public final static Level _112_LEVEL = Level.FINE;
	public final static String _112_MSG = "{0} has been unbound.";

	public static int _113;
	public final static Level _113_LEVEL = Level.FINE;
	public final static String _113_MSG = "Unbinding {0} failed.";

	public static int _114;
	public final static Level _114_LEVEL = Level.FINEST;
	public final static String _114_MSG = "Handling a lookup request.";

	public static int _115;
	public final static Level _115_LEVEL = Level.FINER;
	public final static String _115_MSG = "Looking up {0}.";

	public static int _116;
	public final static Level _116_LEVEL = Level.FINE;
	public final static String _116_MSG = "{0} has been looked up.";

	public static int _117;
	public final static Level _117_LEVEL = Level.FINE;
	public final static String _117_MSG = "Looking up {0} failed.";

	public static int _118;
	public final static Level _118_LEVEL = Level.FINEST;
	public final static String _118_MSG = "Handling a list request.";

	public static int _119;
	public final static Level _119_LEVEL = Level.FINER;
	public final static String _119_MSG = "Listing {0}.";

	public static int _120;
	public final static Level _120_LEVEL = Level.FINE;
	public final static String _120_MSG = "{0} has been listed.";

	public static int _121;
	public final static Level _121_LEVEL = Level.FINE;
	public final static String _121_MSG = "Listing {0} failed.";

	public static int _122;
	public final static Level _122_LEVEL = Level.FINEST;
	public final static String _122_MSG = "Handling an authorization request.";

	public static int _124;
	public final static Level _124_LEVEL = Level.FINE;
	/**
	 * {0} is the subject and {1} the value shown after the label in parentheses.
	 */
	public final static String _124_MSG = "The subject {0} has been authorized (logged in by default: {1}).";

	public static int _125;
	public final static Level _125_LEVEL = Level.WARNING;
	/**
	 * Unlike the FINE outcomes of the other request types, this authorization failure is WARNING
	 * and prints at INFO. {0} names the check and {1} is the text after the colon.
	 */
	public final static String _125_MSG = "Authorization failed at the {0} check: {1}";

	public static int _126;
	public final static Level _126_LEVEL = Level.FINEST;
	public final static String _126_MSG = "Handling a get-attributes request.";

	/**
	 * Attribute, modify, search and listener requests skip the FINER tier: the FINEST handling
	 * entry is followed directly by the FINE outcomes.
	 */
	public static int _128;
	public final static Level _128_LEVEL = Level.FINE;
	public final static String _128_MSG = "The attributes of {0} have been read.";

	public static int _129;
	public final static Level _129_LEVEL = Level.FINE;
	public final static String _129_MSG = "Reading the attributes of {0} failed.";

	public static int _130;
	public final static Level _130_LEVEL = Level.FINEST;
	public final static String _130_MSG = "Handling a modify-attributes request.";

	public static int _132;
	public final static Level _132_LEVEL = Level.FINE;
	public final static String _132_MSG = "The attributes of {0} have been modified.";

	public static int _133;
	public final static Level _133_LEVEL = Level.FINE;
	public final static String _133_MSG = "Modifying the attributes of {0} failed.";

	public static int _134;
	public final static Level _134_LEVEL = Level.FINEST;
	public final static String _134_MSG = "Handling a search request.";

	public static int _136;
	public final static Level _136_LEVEL = Level.FINE;
	public final static String _136_MSG = "{0} has been searched.";

	public static int _137;
	public final static Level _137_LEVEL = Level.FINE;
	public final static String _137_MSG = "Searching {0} failed.";

	public static int _138;
	public final static Level _138_LEVEL = Level.FINEST;
	public final static String _138_MSG = "Handling a get-schema request.";

	public static int _142;
	public final static Level _142_LEVEL = Level.FINEST;
	public final static String _142_MSG = "Handling an add-naming-listener request.";

	public static int _144;
	public final static Level _144_LEVEL = Level.FINE;
	public final static String _144_MSG = "The naming listener {0} has been added.";

	public static int _145;
	public final static Level _145_LEVEL = Level.FINE;
	/**
	 * _144 and _145 take the listener as {0}; the failure is FINE like the success, so neither
	 * prints at INFO.
	 */
	public final static String _145_MSG = "Adding the naming listener {0} failed.";

	public static int _146;
	public final static Level _146_LEVEL = Level.FINEST;
	public final static String _146_MSG = "Handling a remove-naming-listener request.";

	public static int _148;
	public final static Level _148_LEVEL = Level.FINE;
	public final static String _148_MSG = "The naming listener {0} has been removed.";

	public static int _149;
	public final static Level _149_LEVEL = Level.FINE;
	/**
	 * No slot, unlike _148, which names the removed listener.
	 */
	public final static String _149_MSG = "Removing the naming listener failed.";

	public static int _150;
	public final static Level _150_LEVEL = Level.FINE;
	/**
	 * This is FINE, while the failure of the same replication, _244, is WARNING and also takes the
	 * replicated item as {0}.
	 */
	public final static String _150_MSG = "Replicating {0} from another server.";

	public static int _153;
	public final static Level _153_LEVEL = Level.FINEST;
	/**
	 * {0} and {1} are the old and new names. _154 covers the incoming side and takes no arguments,
	 * and _245 is its WARNING failure.
	 */
	public final static String _153_MSG = "Sending the rename of {0} to {1} to the other servers.";

	public static int _154;
	public final static Level _154_LEVEL = Level.FINE;
	public final static String _154_MSG = "Handling a rename from another server.";

	public static int _158;
	public final static Level _158_LEVEL = Level.FINE;
	/**
	 * _158 at FINE and _246 at WARNING take the same single argument, the dropped item.
	 */
	public final static String _158_MSG = "Dropping {0}.";

	public static int _175;
	public final static Level _175_LEVEL = Level.FINEST;
	public final static String _175_MSG = "Sending the binding {0} to the other servers.";

	public static int _176;
	public final static Level _176_LEVEL = Level.WARNING;
	/**
	 * _175 and _177 are FINEST and this failure is WARNING, so at INFO only the failed send to a
	 * new member prints.
	 */
	public final static String _176_MSG = "Sending the binding {0} to the new cluster member failed.";

	public static int _177;
	public final static Level _177_LEVEL = Level.FINEST;
	public final static String _177_MSG = "Sending the change of {0} to the clients.";

	public static int _242;
	public final static Level _242_LEVEL = Level.FINE;
	public final static String _242_MSG = "A naming connection has been closed because of an error.";

	public static int _243;
	public final static Level _243_LEVEL = Level.WARNING;
	/**
	 * The first argument sits directly in front of "Received" with only a space between, so it
	 * reads as a prefix of the sentence.
	 */
	public final static String _243_MSG = "{0} Received a naming request of an unknown type.";

	public static int _244;
	public final static Level _244_LEVEL = Level.WARNING;
	public final static String _244_MSG = "Replicating {0} from another server failed.";

	public static int _245;
	public final static Level _245_LEVEL = Level.WARNING;
	public final static String _245_MSG = "Applying the rename of {0} from another server failed.";

	public static int _246;
	public final static Level _246_LEVEL = Level.WARNING;
	public final static String _246_MSG = "Dropping {0} on request from another server failed.";

	public static int _401;
	public final static Level _401_LEVEL = Level.FINE;
	public final static String _401_MSG = "The cluster member {0} has joined.";

	public static int _402;
	public final static Level _402_LEVEL = Level.INFO;
	/**
	 * _401 is FINE, _402 INFO and _403 WARNING, so at INFO a shutdown and a failure both print but
	 * a join does not.
	 */
	public final static String _402_MSG = "The cluster member {0} has shut down. Its dynamic links are removed.";

	public static int _403;
	public final static Level _403_LEVEL = Level.WARNING;
	public final static String _403_MSG = "The cluster member {0} has failed. Its dynamic links are removed.";

	public static int _500;
	public final static Level _500_LEVEL = Level.FINE;
	/**
	 * The _500 to _506 entries are all FINE, so the whole object-selection trace by application
	 * index appears or disappears together at that threshold.
	 */
	public final static String _500_MSG = "Returning the object of the application index {0}.";

	public static int _501;
	public final static Level _501_LEVEL = Level.FINE;
	public final static String _501_MSG = "Returning the most recent object.";

	public static int _502;
	public final static Level _502_LEVEL = Level.FINE;
	/**
	 * Two slots: {0} is the application and {1} its state.
	 */
	public final static String _502_MSG = "The application {0} is in the state {1}.";

	public static int _503;
	public final static Level _503_LEVEL = Level.FINE;
	/**
	 * The arguments go object first and index second, while _500 takes the index alone.
	 */
	public final static String _503_MSG = "The object {0} has been stored for the application index {1}.";

	public static int _504;
	public final static Level _504_LEVEL = Level.FINE;
	public final static String _504_MSG = "Returning the most recent running object {0}.";

	public static int _505;
	public final static Level _505_LEVEL = Level.FINE;
	public final static String _505_MSG = "The oldest object {0} has been removed.";

	public static int _506;
	public final static Level _506_LEVEL = Level.FINE;
	public final static String _506_MSG = "The oldest object is {0}.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JNSServer.class);
	}
}
