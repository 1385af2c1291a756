/*
 * Defines the log message catalogue for the NET module. Each entry is three public static fields
 * that share a number: an int, a pattern under that name plus _MSG, and a java.util.logging.Level
 * under that name plus _LEVEL. The patterns hold numbered placeholders such as {0} and {1}, which
 * callers fill with sockets, addresses, counts or packets. Entries are grouped into number ranges,
 * one range for each area: accepting, async connecting, stream reading and writing, selectors,
 * packet assembly, connection management, connecting, packet processing and closing, and ping. The
 * static block at the end passes the whole class to ErrorMsgManager.init during class
 * initialization.
 */
package jeus.net.log;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Every member is static, so the class is used through its name and never through an instance. To
 * add a message, declare all three fields with one shared number prefix, as each entry here does.
 * The numbers are not contiguous (for example, 13 to 29 are unused), so a new entry can take a
 * free number inside the range of its area.
 */
public class JeusMessage_Network extends JeusMessage {
	/**
	 * A compile-time constant String, so classes that reference it have the value copied in at
	 * compile time.
	 */
	public final static String moduleName = "NET";
	/**
	 * The int fields are not final and have no initializer, so each one holds 0 from class loading
	 * until something assigns it. Nothing in this class does. Read the field when logging rather
	 * than caching it early, because a copy taken before assignment stays 0.
	 */
	public static int _1;
	/**
	 * The _MSG fields are static final String literals, which makes them compile-time constants
	 * inlined into the classes that read them. Changing a text therefore needs those callers
	 * recompiled before they show the new wording.
	 */
	public final static String _1_MSG = "Attempting to bind a server socket to the address {0}.";
	/**
	 * FINE ranks below INFO in java.util.logging. A logger at an INFO threshold drops this bind
	 * attempt but keeps _2, which is INFO. To see both, the threshold must be lowered to FINE or
	 * below.
	 */
	public final static Level _1_LEVEL = Level.FINE;
	public static int _2;
	public final static String _2_MSG = "Beginning to listen to {0}.";
	public final static Level _2_LEVEL = Level.INFO;
	public static int _3;
	public final static String _3_MSG = "Closing {0}.";
	public final static Level _3_LEVEL = Level.FINE;
	public static int _4;
	public final static String _4_MSG = "Stopping listening to {0}.";
	public final static Level _4_LEVEL = Level.INFO;
	public static int _5;
	public final static String _5_MSG = "Accepted a connection from {0}.";
	public final static Level _5_LEVEL = Level.FINE;
	public static int _6;
	/**
	 * {0} is filled with the peer of the failed accept. WARNING is used here, while a successful
	 * accept (_5) is only FINE.
	 */
	public final static String _6_MSG = "An exception occurred while accepting a connection from {0}.";
	public final static Level _6_LEVEL = Level.WARNING;
	public static int _7;
	/**
	 * {0} is the acceptor and {1} is the attempt number. The text names no exception itself, so
	 * the exception's detail has to come from elsewhere in the log record.
	 */
	public final static String _7_MSG = "Replacing the acceptor {0} (attempt {1}) failed because of the following exception.";
	public final static Level _7_LEVEL = Level.SEVERE;
	public static int _8;
	/**
	 * The texts of _8, _7 and _9 describe one escalation: an acceptor is replaced after too many
	 * tight loops, a failed replacement is logged with its attempt number, and too many failures
	 * end with the acceptor being closed. All three are SEVERE.
	 */
	public final static String _8_MSG = "The acceptor {0} will be replaced because of too many tight loops.";
	public final static Level _8_LEVEL = Level.SEVERE;
	public static int _9;
	public final static String _9_MSG = "Replacing the acceptor {0} failed too many times. The acceptor will be closed.";
	public final static Level _9_LEVEL = Level.SEVERE;
	public static int _10;
	public final static String _10_MSG = "Binding a server socket to the address {0} failed.";
	public final static Level _10_LEVEL = Level.SEVERE;
	public static int _11;
	/**
	 * {0} is the socket, and {1} and {2} are the old and new buffer sizes in bytes. For example,
	 * with 65536 and 131072 the line reads "set from 65536 to 131072 (bytes)", provided the sizes
	 * are passed in a form that prints without grouping. With java.text.MessageFormat, an Integer
	 * gets locale grouping, such as 65,536.
	 */
	public final static String _11_MSG = "SO_RCVBUF of ServerSocket[{0}] has been set from {1} to {2} (bytes).";
	public final static Level _11_LEVEL = Level.CONFIG;
	public static int _12;
	public final static String _12_MSG = "SO_SNDBUF of Socket[{0}] has been set from {1} to {2} (bytes).";
	public final static Level _12_LEVEL = Level.CONFIG;

	/**
	 * Entries 30 to 36 trace an async connect and the protocol handshake in the order 31, 32, 33,
	 * 34, 35, 36. All are FINEST except _30, which is SEVERE and reports that async connecting is
	 * turned off.
	 */
	public static int _30;
	/**
	 * Has no placeholder, so any arguments given with it do not appear in the text.
	 */
	public final static String _30_MSG = "Creating a selector for asynchronous connecting failed. Asynchronous connecting will be disabled.";
	public final static Level _30_LEVEL = Level.SEVERE;
	public static int _31;
	/**
	 * {0} is the local side and {1} the remote side. This is the reverse of the 600 range, where
	 * remote comes first.
	 */
	public final static String _31_MSG = "Attempting to connect asynchronously. (local:{0}, remote:{1})";
	public final static Level _31_LEVEL = Level.FINEST;
	public static int _32;
	public final static String _32_MSG = "The connection to {0} has been completed. Attempting to start handshaking for the JEUS protocol.";
	public final static Level _32_LEVEL = Level.FINEST;
	public static int _33;
	/**
	 * OP_CON_REQ is plain literal text. It contains no braces or quotes, so pattern formatting
	 * leaves it unchanged.
	 */
	public final static String _33_MSG = "Writing a OP_CON_REQ packet to {0}.";
	public final static Level _33_LEVEL = Level.FINEST;
	public static int _34;
	public final static String _34_MSG = "Writing a OP_CON_REQ packet to {0} has completed. Attempting to read a reply packet.";
	public final static Level _34_LEVEL = Level.FINEST;
	public static int _35;
	public final static String _35_MSG = "Reading a reply packet from {0}.";
	public final static Level _35_LEVEL = Level.FINEST;
	public static int _36;
	public final static String _36_MSG = "The handshaking for the JEUS protocol via {0} has completed.";
	public final static Level _36_LEVEL = Level.FINEST;

	/**
	 * The text "Closing {0}." is repeated by _3, _100, _214 and _917, at levels FINE, FINE, INFO
	 * and FINE. The text alone cannot tell these sources apart; the number can.
	 */
	public static int _100;
	public final static String _100_MSG = "Closing {0}.";
	public final static Level _100_LEVEL = Level.FINE;
	public static int _101;
	public final static String _101_MSG = "Successfully read a message: {0}.";
	public final static Level _101_LEVEL = Level.FINER;
	public static int _102;
	public final static String _102_MSG = "Constructing a packet to be written : {0}.";
	public final static Level _102_LEVEL = Level.FINER;
	public static int _103;
	public final static String _103_MSG = "Attempting to read a message : {0}.";
	public final static Level _103_LEVEL = Level.FINER;
	public static int _106;
	public final static String _106_MSG = "Starting {0}.";
	public final static Level _106_LEVEL = Level.FINER;
	public static int _107;
	public final static String _107_MSG = "Clearing the write queue of {0}.";
	public final static Level _107_LEVEL = Level.FINE;
	public static int _108;
	/**
	 * Covers two outcomes with one text: a message that is still partly assembled, or no readable
	 * data at all. Telling these apart needs the {0} argument or other log lines.
	 */
	public final static String _108_MSG = "Assembling a message has not yet completed or there is no data to read : {0}.";
	public final static Level _108_LEVEL = Level.FINER;
	public static int _109;
	public final static String _109_MSG =
			"There are no more packets to be written in {0}. Removing OP_WRITE from the selector.";
	public final static Level _109_LEVEL = Level.FINER;
	public static int _114;
	public final static String _114_MSG = "Attempting to write a packet : {0}.";
	public final static Level _114_LEVEL = Level.FINER;
	public static int _115;
	public final static String _115_MSG = "Wrote a packet successfully : {0}.";
	public final static Level _115_LEVEL = Level.FINER;
	public static int _116;
	public final static String _116_MSG = "Removing a packet which was written successfully : {0}.";
	public final static Level _116_LEVEL = Level.FINER;
	public static int _117;
	public final static String _117_MSG =
			"Waking up blocked write threads because the write queue size shrank : {0}.";
	public final static Level _117_LEVEL = Level.FINE;
	public static int _118;
	/**
	 * _118 and _121 go together for a partial write. _118 says the rest waits for the next
	 * OP_WRITE event, and _121 says that write event is added. _109 later removes OP_WRITE once
	 * the queue is empty.
	 */
	public final static String _118_MSG =
			"Unable to write a packet to the end. The remainder will be written during the next OP_WRITE event: {0}.";
	public final static Level _118_LEVEL = Level.FINER;
	public static int _119;
	public final static String _119_MSG =
			"Writing a packet immediately because the write queue is empty : {0}.";
	public final static Level _119_LEVEL = Level.FINER;
	public static int _120;
	/**
	 * FINE rather than FINER, so waking writers after the queue shrinks shows up one level earlier
	 * than the per-packet write entries around it.
	 */
	public final static String _120_MSG = "Successfully wrote a packet to the end : {0}.";
	public final static Level _120_LEVEL = Level.FINER;
	public static int _121;
	public final static String _121_MSG =
			"Adding a write event because it failed to write a packet to the end: {0}.";
	public final static Level _121_LEVEL = Level.FINER;
	public static int _122;
	public final static String _122_MSG = "Adding a packet to the write queue: {0}.";
	public final static Level _122_LEVEL = Level.FINER;
	public static int _124;
	/**
	 * {0} is the byte limit and {1} the stream. Through java.text.MessageFormat, an Integer limit
	 * of 1048576 prints as "1,048,576" in an English locale. Pass it as a String to keep the raw
	 * digits.
	 */
	public final static String _124_MSG =
			"Beginning waiting because the total size of queued packets has exceeded the limit of {0} bytes: {1}.";
	public final static Level _124_LEVEL = Level.FINER;
	public static int _125;
	/**
	 * Reports a failure inside exception reporting itself. It is WARNING, so it appears at default
	 * thresholds even when the surrounding FINER stream entries are hidden.
	 */
	public final static String _125_MSG = "An exception has occurred while reporting an exception to {0}.";
	public final static Level _125_LEVEL = Level.WARNING;
	public static int _126;
	public final static String _126_MSG = "{0} has already been closed.";
	public final static Level _126_LEVEL = Level.FINER;
	public static int _127;
	public final static String _127_MSG = "{0} has been closed.";
	public final static Level _127_LEVEL = Level.FINE;
	public static int _128;
	public final static String _128_MSG = "An exception occurred while assembling the message {0}.";
	public final static Level _128_LEVEL = Level.FINE;
	public static int _129;
	public final static String _129_MSG = "An exception occurred while performing write buffer jobs : {0}.";
	public final static Level _129_LEVEL = Level.WARNING;
	
	/**
	 * Entries 201 to 216 cover selector work: changes to key interest, exceptions during select,
	 * selector replacement, and wake-ups with no updated keys.
	 */
	public static int _201;
	public final static String _201_MSG = "Updated the favorite event of {0} to {1}.";
	public final static Level _201_LEVEL = Level.FINE;
	public static int _202;
	public final static String _202_MSG =
			"Updating the favorite event of {0} to {1} failed because the key is null or not valid.";
	public final static Level _202_LEVEL = Level.FINER;
	public static int _203;
	public final static String _203_MSG = "A CancelledKeyException occurred while updating the interest event: {0}.";
	public final static Level _203_LEVEL = Level.FINER;
	public static int _204;
	public final static String _204_MSG = "A ClosedChannelException occurred while registering : {0}.";
	public final static Level _204_LEVEL = Level.FINER;
	public static int _206;
	/**
	 * {0} is the number of NullPointerException or CancelledKeyException cases counted, and {1} is
	 * the selector. The single cases are logged alone at FINE by _208 and _209, and _207 at INFO
	 * marks the end of the replacement.
	 */
	public final static String _206_MSG =
			"A NullPointerException or CancelledKeyException occurred {0} times during the select call. Beginning to replace the selector: {1}.";
	public final static Level _206_LEVEL = Level.WARNING;
	public static int _207;
	public final static String _207_MSG = "Completed replacing the selector : {0}.";
	public final static Level _207_LEVEL = Level.INFO;
	public static int _208;
	public final static String _208_MSG = "A NullPointerException occurred during the select call. It might be able to be ignored: {0}. ";
	public final static Level _208_LEVEL = Level.FINE;
	public static int _209;
	public final static String _209_MSG = "A CancelledKeyException occurred during the select call: {0}.";
	public final static Level _209_LEVEL = Level.FINE;
	public static int _210;
	public final static String _210_MSG = "An exception occurred in the selector: {0}.";
	public final static Level _210_LEVEL = Level.WARNING;
	public static int _211;
	public final static String _211_MSG = "An exception occurred during the woken callback for the attacher {0}: {1}.";
	public final static Level _211_LEVEL = Level.WARNING;
	public static int _212;
	public final static String _212_MSG = "Putting the stream handler in the update list: {0}.";
	public final static Level _212_LEVEL = Level.FINER;
	public static int _213;
	public final static String _213_MSG = "There are no updated keys, but the selector call has been woken.";
	public final static Level _213_LEVEL = Level.FINE;
	public static int _214;
	public final static String _214_MSG = "Closing {0}.";
	public final static Level _214_LEVEL = Level.INFO;
	public static int _215;
	/**
	 * SEVERE, unlike the FINE entries for single NullPointerException and CancelledKeyException
	 * cases during select.
	 */
	public final static String _215_MSG = "An IOException occurred during the select call: {0}.";
	public final static Level _215_LEVEL = Level.SEVERE;
	public static int _216;
	/**
	 * Has no placeholder, so the canceled SelectionKey is not identified in the text.
	 */
	public final static String _216_MSG =
			"SelectionKey has been already canceled, but UpdateAction was invoked.";
	public final static Level _216_LEVEL = Level.WARNING;

	/**
	 * Entries 304 to 312 follow the read of one packet in three stages: magic number, packet
	 * length, then packet body. Each stage has a secured, filled and read step. Only the read
	 * steps for length (_309) and packet (_312) are FINER; the others are FINEST.
	 */
	public static int _304;
	public final static String _304_MSG = "Secured buffer space for the magic number : {0}.";
	public final static Level _304_LEVEL = Level.FINEST;
	public static int _305;
	public final static String _305_MSG = "Filled buffer space for the magic number {0} : {1}.";
	public final static Level _305_LEVEL = Level.FINEST;
	public static int _306;
	public final static String _306_MSG = "Read the magic number {0}: {1}.";
	public final static Level _306_LEVEL = Level.FINEST;
	public static int _307;
	public final static String _307_MSG = "Secured buffer space for the packet length : {0}.";
	public final static Level _307_LEVEL = Level.FINEST;
	public static int _308;
	public final static String _308_MSG = "Filled buffer space for the packet length {0}: {1}.";
	public final static Level _308_LEVEL = Level.FINEST;
	public static int _309;
	public final static String _309_MSG = "Read the packet length {0}: {1}.";
	public final static Level _309_LEVEL = Level.FINER;
	public static int _310;
	public final static String _310_MSG = "Secured buffer space for the packet: {0}.";
	public final static Level _310_LEVEL = Level.FINEST;
	public static int _311;
	public final static String _311_MSG = "Filled buffer space for the packet {0}: {1}.";
	public final static Level _311_LEVEL = Level.FINEST;
	public static int _312;
	public final static String _312_MSG = "Read the packet : {0}.";
	public final static Level _312_LEVEL = Level.FINER;

	/**
	 * Entries 400 to 414 cover connection lifecycle events, export and unexport, and getting or
	 * creating socket streams.
	 */
	public static int _400;
	public final static String _400_MSG = "The connection has been established : {0}.";
	public final static Level _400_LEVEL = Level.FINE;
	public static int _401;
	public final static String _401_MSG = "The connection has been allowed: {0}.";
	public final static Level _401_LEVEL = Level.FINE;
	public static int _402;
	public final static String _402_MSG = "The connection has been connected: {0}.";
	public final static Level _402_LEVEL = Level.FINE;
	public static int _403;
	public final static String _403_MSG = "The connection has been closed: {0}.";
	public final static Level _403_LEVEL = Level.FINE;
	public static int _404;
	public final static String _404_MSG = "Connection has been accepted: {0}.";
	public final static Level _404_LEVEL = Level.FINE;
	public static int _405;
	public final static String _405_MSG = "Exporting {0}.";
	public final static Level _405_LEVEL = Level.FINE;
	public static int _406;
	public final static String _406_MSG = "Unexporting {0}.";
	public final static Level _406_LEVEL = Level.FINE;
	public static int _407;
	public final static String _407_MSG = "Getting the socket stream for {0}.";
	public final static Level _407_LEVEL = Level.FINER;
	public static int _408;
	public final static String _408_MSG = "Successfully destroyed all active endpoints.";
	public final static Level _408_LEVEL = Level.FINE;
	public static int _409;
	public final static String _409_MSG = "Trying to get the socket stream for {0}.";
	public final static Level _409_LEVEL = Level.FINER;
	public static int _412;
	public final static String _412_MSG = "Created a socket stream for {0}. ";
	public final static Level _412_LEVEL = Level.FINER;
	public static int _413;
	public final static String _413_MSG = "Sent the packet {0} via {1}.";
	public final static Level _413_LEVEL = Level.FINER;
	public static int _414;
	public final static String _414_MSG = "Sent the reply packet {0} via {1}.";
	public final static Level _414_LEVEL = Level.FINER;

	/**
	 * Listener entries. Numbers 502 and 503 are unused.
	 */
	public static int _500;
	public final static String _500_MSG = "Creating the listener {0}.";
	public final static Level _500_LEVEL = Level.FINER;
	public static int _501;
	public final static String _501_MSG = "Received a connection from {0}.";
	public final static Level _501_LEVEL = Level.FINER;
	public static int _504;
	public final static String _504_MSG = "Created {0}.";
	public final static Level _504_LEVEL = Level.FINEST;
	
	/**
	 * In the ticket entries 607 to 611, {0} is always remote and {1} is local.
	 */
	public static int _600;
	public final static String _600_MSG = "Destroying the connection manager for {0}.";
	public final static Level _600_LEVEL = Level.FINE;
	public static int _601;
	public final static String _601_MSG = "Removing {0} from the connection manager for {1}.";
	public final static Level _601_LEVEL = Level.FINE;
	public static int _607;
	public final static String _607_MSG = "Getting a connection ticket (remote: {0}, local: {1}).";
	public final static Level _607_LEVEL = Level.FINER;
	public static int _608;
	public final static String _608_MSG = "Releasing a ticket (remote: {0}, local: {1}).";
	public final static Level _608_LEVEL = Level.FINER;
	public static int _609;
	public final static String _609_MSG = "Attempting to get a connection ticket (remote: {0}, local: {1}).";
	public final static Level _609_LEVEL = Level.FINER;
	public static int _610;
	public final static String _610_MSG = "The connection ticket was removed (remote: {0}, local: {1}).";
	public final static Level _610_LEVEL = Level.FINER;
	public static int _611;
	public final static String _611_MSG = "The connection ticket was created (remote: {0}, local: {1}).";
	public final static Level _611_LEVEL = Level.FINER;
	public static int _613;
	public final static String _613_MSG = "Adding {0} to the connection entry.";
	public final static Level _613_LEVEL = Level.FINEST;
	public static int _614;
	/**
	 * Logged when an entry already holds {0}. The older socket stream is the one destroyed.
	 */
	public final static String _614_MSG = "The connection entry already contains {0}. The previous socket stream will be destroyed.";
	public final static Level _614_LEVEL = Level.FINE;
	public static int _616;
	public final static String _616_MSG = "Unable to add {0} to the connection entry because it has already been closed.";
	public final static Level _616_LEVEL = Level.WARNING;

	/**
	 * Entries 701 to 716 cover synchronous connecting: attempts, retries, cross connections,
	 * waiting for the peer, and cached connections.
	 */
	public static int _701;
	public final static String _701_MSG = "Attempting to connect to {0}.";
	public final static Level _701_LEVEL = Level.FINE;
	public static int _702;
	public final static String _702_MSG = "Successfully created {0}.";
	public final static Level _702_LEVEL = Level.FINE;
	public static int _703;
	public final static String _703_MSG = "Creating the socket to {0} failed.";
	public final static Level _703_LEVEL = Level.FINE;
	public static int _704;
	public final static String _704_MSG = "A cross connection occurred between {0} and {1}.";
	public final static Level _704_LEVEL = Level.FINE;
	public static int _705;
	public final static String _705_MSG = "Beginning to wait for the connection from {0}.";
	public final static Level _705_LEVEL = Level.FINE;
	public static int _706;
	public final static String _706_MSG = "Successfully received the connection from {0}.";
	public final static Level _706_LEVEL = Level.FINE;
	public static int _707;
	public final static String _707_MSG = "Successfully connected to {0}.";
	public final static Level _707_LEVEL = Level.FINE;
	public static int _709;
	/**
	 * {0} is the target and {1} the retry count. With an Integer count through
	 * java.text.MessageFormat, large values get locale grouping.
	 */
	public final static String _709_MSG = "Retrying to connect to {0}. The retry count is {1}.";
	public final static Level _709_LEVEL = Level.FINE;
	public static int _714;
	public final static String _714_MSG = "Beginning to wait for the ACK packet from {0}.";
	public final static Level _714_LEVEL = Level.FINE;
	public static int _715;
	public final static String _715_MSG = "The cached connection to {0} does not exist.";
	public final static Level _715_LEVEL = Level.FINER;
	public static int _716;
	/**
	 * WARNING, because a cached connection that was found closed forces a reconnect. A missing
	 * cached connection (_715) is only FINER.
	 */
	public final static String _716_MSG = "The cached connection to {0} has already been closed. Attempting to reconnect.";
	public final static Level _716_LEVEL = Level.WARNING;

	/**
	 * Async connecting entries. _751 writes OP_CONNECT, unlike _33 in the 30 range, which writes
	 * OP_CON_REQ.
	 */
	public static int _750;
	public final static String _750_MSG = "Attempting to connect to {0} asynchronously.";
	public final static Level _750_LEVEL = Level.FINE;
	public static int _751;
	public final static String _751_MSG = "Attempting to write an OP_CONNECT packet to {0}.";
	public final static Level _751_LEVEL = Level.FINEST;
	public static int _752;
	public final static String _752_MSG = "The socket stream to {0} has been established successfully.";
	public final static Level _752_LEVEL = Level.FINEST;
	
	public static int _804;
	public final static String _804_MSG = "Initialized the server socket listener: {0}.";
	public final static Level _804_LEVEL = Level.FINER;
	public static int _805;
	public final static String _805_MSG = "Destroyed the server socket listener: {0}.";
	public final static Level _805_LEVEL = Level.FINER;

	/**
	 * Entries 900 to 939 cover incoming packet dispatch, the close handshake with its ACKs and
	 * cross connections, and slow host name lookup.
	 */
	public static int _900;
	public final static String _900_MSG = "Received the packet {0} via {1}.";
	public final static Level _900_LEVEL = Level.FINER;
	public static int _901;
	public final static String _901_MSG = "The magic number of the header is {0}.";
	public final static Level _901_LEVEL = Level.FINEST;
	public static int _904;
	public final static String _904_MSG = "Delegating processing of packet to {0}.";
	public final static Level _904_LEVEL = Level.FINEST;
	public static int _906;
	public final static String _906_MSG = "{0} has been already closed.";
	public final static Level _906_LEVEL = Level.FINE;
	public static int _907;
	/**
	 * In java.text.MessageFormat syntax, two single quotes print one quote, so ''{1}'' shows the
	 * reason inside quotes. A single quote there would instead make {1} literal text.
	 */
	public final static String _907_MSG = "Closing {0} because of ''{1}''.";
	/**
	 * Text that fits the {1} slot of _907. It has no int or _LEVEL field of its own, so it is not
	 * a separate entry.
	 */
	public final static String _907_01 = "normal closing";
	public final static Level _907_LEVEL = Level.WARNING;
	public static int _908;
	public final static String _908_MSG = "Closing {0} because a close message arrived.";
	public final static Level _908_LEVEL = Level.FINE;
	public static int _909;
	/**
	 * {0} is a wait in milliseconds. For example, 5000 gives "for 5000ms" when passed as a String,
	 * but "5,000ms" when passed as an Integer through java.text.MessageFormat in an English
	 * locale.
	 */
	public final static String _909_MSG = "Beginning to wait for the closing of the other side for {0}ms.";
	public final static Level _909_LEVEL = Level.FINE;
	public static int _911;
	public final static String _911_MSG = "The waiting {0} was woken because of a timeout.";
	public final static Level _911_LEVEL = Level.FINEST;
	public static int _912;
	public final static String _912_MSG = "Closing {0} because destroy was called.";
	public final static Level _912_LEVEL = Level.FINE;
	public static int _913;
	public final static String _913_MSG = "Waiting for the close ACK message: {0}.";
	public final static Level _913_LEVEL = Level.FINE;
	public static int _914;
	public final static String _914_MSG = "{0} was woken because the close ACK message was received.";
	public final static Level _914_LEVEL = Level.FINER;
	public static int _917;
	public final static String _917_MSG = "Closing {0}.";
	public final static Level _917_LEVEL = Level.FINE;
	public static int _918;
	public final static String _918_MSG = "Waking {0}, which is waiting for a connection, because shutdown was called or OP_ACCEPT was received.";
	public final static Level _918_LEVEL = Level.FINER;
	public static int _919;
	public final static String _919_MSG = "{0} received a cross-connection close request packet";
	public final static Level _919_LEVEL = Level.FINE;
	public static int _920;
	public final static String _920_MSG = "{0} received the close ACK packet.";
	public final static Level _920_LEVEL = Level.FINE;
	public static int _921;
	public final static String _921_MSG = "{0} received the close request packet.";
	public final static Level _921_LEVEL = Level.FINE;
	public static int _922;
	public final static String _922_MSG = "Destroying {0}.";
	public final static Level _922_LEVEL = Level.FINE;
	/**
	 * Here the pattern is declared before its int. Field order has no effect on which name maps to
	 * which value, and the entry still has all three members.
	 */
	public final static String _923_MSG = "{0} is already being destroying.";
	public static int _923;
	public final static Level _923_LEVEL = Level.FINE;
	public static int _930;
	/**
	 * {0} is the magic number that could not be handled. Compare _901, which logs the header magic
	 * number at FINEST.
	 */
	public final static String _930_MSG = "Unable to handle the packet that has a magic number of {0}.";
	public final static Level _930_LEVEL = Level.WARNING;
	public static int _931;
	/**
	 * SEVERE, with no placeholder. The failing packet is not named in the text.
	 */
	public final static String _931_MSG = "An exception occurred while processing the packet.";
	public final static Level _931_LEVEL = Level.SEVERE;
	public static int _935;
	/**
	 * {0} is the waiter and {1} the cause of its wake-up.
	 */
	public final static String _935_MSG = "{0}, which is waiting for a thread to close, was woken due to {1}.";
	public final static Level _935_LEVEL = Level.FINE;
	public static int _936;
	public final static String _936_MSG = "Shutting down {0} because destroy was called.";
	public final static Level _936_LEVEL = Level.FINER;
	public static int _937;	
	public final static String _937_MSG = "Shutting down {0} because of a cross connection.";
	public final static Level _937_LEVEL = Level.INFO;
	public static int _938;
	public final static String _938_MSG = "Sending a close packet: {0}.";
	public final static Level _938_LEVEL = Level.FINER;
	public static int _939;
	/**
	 * {0} is the address whose lookup took longer than specified.
	 */
	public final static String _939_MSG = "The host name resolution is taking more time than was specified. The address is {0}.";
	public final static Level _939_LEVEL = Level.WARNING;

	/**
	 * Ping and pong failures are both SEVERE, with {0} as the peer.
	 */
	public static int _1000;
	public final static String _1000_MSG = "Sending a ping message to {0} failed.";
	public final static Level _1000_LEVEL = Level.SEVERE;
	public static int _1001;
	public final static String _1001_MSG = "Receiving a pong message from {0} failed.";
	public final static Level _1001_LEVEL = Level.SEVERE;

	static {
		// Static initializers run in textual order, so this call runs after every Level field
		// above has been set. If it moved above them, it would see those fields as null. Reading
		// only a _MSG constant from another class does not start this initialization, because the
		// value is inlined. Reading an int or a _LEVEL field does start it.
		ErrorMsgManager.init(JeusMessage_Network.class);
	}
}
