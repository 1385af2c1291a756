/*
 * Declares the log messages for cross-process file locking. Each message id is a trio of fields: a
 * static int with no initializer, a fixed Level and a fixed text whose arguments are numbered from
 * {0}. When the class loads, the field initializers run in source order, and then the static block
 * passes this class to ErrorMsgManager.init. A new message needs all three fields under the same
 * prefix.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "FILE" module: the cross-process file locks of FileLockManager.
 */
public class JeusMessage_File extends JeusMessage {
	/**
	 * Module tag shared by all ten ids in this class, _40 through _49.
	 */
	public final static String moduleName = "FILE";

	public static int _40;
	public final static Level _40_LEVEL = Level.FINE;
	/**
	 * The single argument is the file, the same as in _44, _46, _47, _48 and _49.
	 */
	public final static String _40_MSG = "Acquiring the lock on the file {0}.";

	public static int _41;
	public final static Level _41_LEVEL = Level.FINE;
	/**
	 * Takes three arguments in order: the file, the wait in milliseconds and the hold count. The
	 * text reports the count after the new take, so a lock already held once and taken again reads
	 * as held 2 times.
	 */
	public final static String _41_MSG = "The lock on the file {0} is already held by this process and was taken again after {1} ms. It is now held {2} times.";

	public static int _42;
	public final static Level _42_LEVEL = Level.FINE;
	public final static String _42_MSG = "The lock on the file {0} has been acquired after {1} ms.";

	public static int _43;
	public final static Level _43_LEVEL = Level.WARNING;
	/**
	 * Only _43 and _47 to _49 log at WARNING. Every other entry in this class is FINE.
	 */
	public final static String _43_MSG = "Acquiring the lock on the file {0} timed out after {1} ms.";

	public static int _44;
	public final static Level _44_LEVEL = Level.FINE;
	public final static String _44_MSG = "The lock on the file {0} has been released.";

	public static int _45;
	public final static Level _45_LEVEL = Level.FINE;
	/**
	 * {1} here is the count still held after one release, so it is at least 1 whenever this text
	 * fits.
	 */
	public final static String _45_MSG = "The lock on the file {0} is still held {1} times by this process.";

	public static int _46;
	public final static Level _46_LEVEL = Level.FINE;
	public final static String _46_MSG = "The file {0} is locked by another process.";

	public static int _47;
	public final static Level _47_LEVEL = Level.WARNING;
	public final static String _47_MSG = "Locking the file {0} failed.";

	public static int _48;
	public final static Level _48_LEVEL = Level.WARNING;
	public final static String _48_MSG = "Releasing the lock on the file {0} failed.";

	public static int _49;
	public final static Level _49_LEVEL = Level.WARNING;
	public final static String _49_MSG = "Closing the file {0} after releasing its lock failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_File.class);
	}
}
