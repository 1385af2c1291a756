package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for distributed session replication: the session servers, their messages, cluster
 * membership and the file storage of passivated sessions.
 */
public class JeusMessage_Session3 extends JeusMessage {
	public final static String moduleName = "SESSION";

	public static int _31000;
	public final static Level _31000_LEVEL = Level.CONFIG;
	public final static String _31000_MSG = "Distributed session manager settings:{0}";

	public static int _37000;
	public final static Level _37000_LEVEL = Level.SEVERE;
	public final static String _37000_MSG = "Creating the session file storage {0} failed.";

	public static int _37001;
	public final static Level _37001_LEVEL = Level.WARNING;
	public final static String _37001_MSG = "Loading a session from the file storage failed.";

	public static int _37006;
	public final static Level _37006_LEVEL = Level.WARNING;
	public final static String _37006_MSG = "Storing sessions in the file storage failed.";

	public static int _37011;
	public final static Level _37011_LEVEL = Level.WARNING;
	public final static String _37011_MSG = "[{0}] Received a message with the unknown opcode 0x{1} for the session manager {2}.";

	public static int _37017;
	public final static Level _37017_LEVEL = Level.WARNING;
	public final static String _37017_MSG = "[{0}] Handling the message with the opcode 0x{1} for the session manager {2} failed.";

	public static int _37018;
	public final static Level _37018_LEVEL = Level.FINE;
	public final static String _37018_MSG = "[{0}] The connection closed before the message with the opcode 0x{1} for the session manager {2} was handled.";

	public static int _37019;
	public final static Level _37019_LEVEL = Level.WARNING;
	public final static String _37019_MSG = "[{0}] No session manager named {2} exists for the message with the opcode 0x{1}.";

	public static int _37021;
	public final static Level _37021_LEVEL = Level.WARNING;
	public final static String _37021_MSG = "Waiting for a reply from {0} timed out: {1}, opcode {2}.";

	public static int _37037;
	public final static Level _37037_LEVEL = Level.SEVERE;
	public final static String _37037_MSG = "The session message has the invalid magic number 0x{0}.";

	public static int _37038;
	public final static Level _37038_LEVEL = Level.SEVERE;
	public final static String _37038_MSG = "The session message version {0} is not supported. The expected version is {1}.";

	public static int _37040;
	public final static Level _37040_LEVEL = Level.WARNING;
	public final static String _37040_MSG = "[{0}] Getting the session {2} from the remote server failed ({1}).";

	public static int _37043;
	public final static Level _37043_LEVEL = Level.WARNING;
	public final static String _37043_MSG = "Removing the session {1} from {0} failed.";

	public static int _37050;
	public final static Level _37050_LEVEL = Level.INFO;
	public final static String _37050_MSG = "A server has failed. It is treated as down after {0} seconds unless it rejoins.";

	public static int _37051;
	public final static Level _37051_LEVEL = Level.INFO;
	public final static String _37051_MSG = "A server has stopped. It is treated as down after {0} seconds unless it restarts.";

	public static int _37052;
	public final static Level _37052_LEVEL = Level.INFO;
	public final static String _37052_MSG = "The failed server did not recover in time and is treated as down.";

	public static int _37088;
	public final static Level _37088_LEVEL = Level.FINE;
	public final static String _37088_MSG = "The remove request {0} for the session {1} has been sent.";

	public static int _37089;
	public final static Level _37089_LEVEL = Level.FINE;
	public final static String _37089_MSG = "[{0}] Removing the backup session {1}.";

	public static int _37091;
	public final static Level _37091_LEVEL = Level.FINE;
	public final static String _37091_MSG = "Sending the remove request {0} for the session {1}.";

	public static int _37107;
	public final static Level _37107_LEVEL = Level.WARNING;
	public final static String _37107_MSG = "Received an empty session message.";

	public static int _37109;
	public final static Level _37109_LEVEL = Level.WARNING;
	public final static String _37109_MSG = "Sending a session message to {0} failed.";

	public static int _37110;
	public final static Level _37110_LEVEL = Level.WARNING;
	public final static String _37110_MSG = "[{0}] Handling a session message failed. The connection is closed.";

	public static int _37115;
	public final static Level _37115_LEVEL = Level.WARNING;
	public final static String _37115_MSG = "Connecting to the session server failed: {0}";

	public static int _37117;
	public final static Level _37117_LEVEL = Level.WARNING;
	public final static String _37117_MSG = "The session server {0} cannot be reached.";

	public static int _37118;
	public final static Level _37118_LEVEL = Level.FINE;
	public final static String _37118_MSG = "The session connection to {0} has been closed.";

	public static int _37120;
	public final static Level _37120_LEVEL = Level.FINE;
	public final static String _37120_MSG = "The session server {0} has connected.";

	public static int _37121;
	public final static Level _37121_LEVEL = Level.FINE;
	public final static String _37121_MSG = "A cross connection with {0} has been detected. The existing connection is kept.";

	public static int _37123;
	public final static Level _37123_LEVEL = Level.FINE;
	public final static String _37123_MSG = "The backup data has passed the limit of {0} bytes ({1} bytes, {2} sessions). The remaining sessions are stored in a later pass.";

	public static int _38101;
	public final static Level _38101_LEVEL = Level.INFO;
	public final static String _38101_MSG = "The server {0} has joined the session cluster.";

	public static int _38102;
	public final static Level _38102_LEVEL = Level.FINE;
	public final static String _38102_MSG = "The server {0} has joined and is ready.";

	public static int _38103;
	public final static Level _38103_LEVEL = Level.INFO;
	public final static String _38103_MSG = "The server {0} is shutting down.";

	public static int _38104;
	public final static Level _38104_LEVEL = Level.WARNING;
	public final static String _38104_MSG = "The server {0} is suspected to have failed.";

	public static int _38105;
	public final static Level _38105_LEVEL = Level.WARNING;
	public final static String _38105_MSG = "The server {0} has failed.";

	public static int _38106;
	public final static Level _38106_LEVEL = Level.FINE;
	public final static String _38106_MSG = "The server {0} has become the group leader.";

	public static int _38201;
	public final static Level _38201_LEVEL = Level.FINE;
	public final static String _38201_MSG = "The session cluster status of {0} has changed from {1} to {2}.";

	public static int _39001;
	public final static Level _39001_LEVEL = Level.WARNING;
	public final static String _39001_MSG = "[{0}] Removing the session {1} from the file storage failed.";

	public static int _39002;
	public final static Level _39002_LEVEL = Level.WARNING;
	public final static String _39002_MSG = "Writing the session {0} failed. The session is destroyed.";

	public static int _39003;
	public final static Level _39003_LEVEL = Level.FINEST;
	public final static String _39003_MSG = "Serialized the session {0} (valid: {1}) from offset {2} to {3}, {4} bytes.";

	public static int _39004;
	public final static Level _39004_LEVEL = Level.FINE;
	public final static String _39004_MSG = "The session {0} is no longer valid and is not stored.";

	public static int _39005;
	public final static Level _39005_LEVEL = Level.FINE;
	public final static String _39005_MSG = "The write lock of the session {0} was not acquired in time ({1}). The session is stored later.";

	public static int _39200;
	public final static Level _39200_LEVEL = Level.WARNING;
	public final static String _39200_MSG = "[{0}] The backup server {1} returned an error reply.";

	public static int _39305;
	public final static Level _39305_LEVEL = Level.WARNING;
	public final static String _39305_MSG = "[{0}] The session {1} was not stored because it is still in use (concurrent access count {2}).";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_Session3.class);
	}
}
