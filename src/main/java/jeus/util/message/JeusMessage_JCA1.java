/*
 * Declares log messages for resource adapter registration, connection pool lookups and the
 * connector work manager. Each message is a static int id, a fixed Level and a text with numbered
 * arguments. Once the field initializers run, the static block registers the class with
 * ErrorMsgManager.init. Most entries describe a rejected or failed work submission. The ids start
 * above the highest one in JeusMessage_JCA0, although both classes use the tag JCA.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for resource adapters: module registration, connector connection pool management and
 * the connector work manager.
 */
public class JeusMessage_JCA1 extends JeusMessage {
	/**
	 * Same tag as JeusMessage_JCA0. The ids here, 1816 to 2013, do not overlap the ids in that
	 * class.
	 */
	public final static String moduleName = "JCA";

	public static int _1816;
	public final static Level _1816_LEVEL = Level.SEVERE;
	public final static String _1816_MSG = "The resource adapter module {0} is already deployed.";

	public static int _1851;
	public final static Level _1851_LEVEL = Level.INFO;
	/**
	 * _1851 and _1852 are the only INFO entries in this class, and each takes the name of the work
	 * manager.
	 */
	public final static String _1851_MSG = "The work manager {0} has started.";

	public static int _1852;
	public final static Level _1852_LEVEL = Level.INFO;
	public final static String _1852_MSG = "The work manager {0} has shut down.";

	public static int _1853;
	public final static Level _1853_LEVEL = Level.SEVERE;
	/**
	 * Takes no argument, because the required type of the hint value is fixed in the text.
	 */
	public final static String _1853_MSG = "The value of the javax.resource.LongRunning hint must be a String.";

	public static int _1854;
	public final static Level _1854_LEVEL = Level.SEVERE;
	public final static String _1854_MSG = "Processing the work {0} failed.";

	public static int _1855;
	public final static Level _1855_LEVEL = Level.SEVERE;
	/**
	 * _1855 to _1857 all put the work in {0}. They differ in which extra values appear: _1855
	 * carries the bracketed context, _1856 carries the XA error, and _1857 carries both, which
	 * moves its error to {2}.
	 */
	public final static String _1855_MSG = "{0}: setting up the transaction context [{1}] failed.";

	public static int _1856;
	public final static Level _1856_LEVEL = Level.SEVERE;
	public final static String _1856_MSG = "{0}: setting up the transaction context failed with the XA error {1}.";

	public static int _1857;
	public final static Level _1857_LEVEL = Level.SEVERE;
	public final static String _1857_MSG = "{0}: setting up the transaction context [{1}] failed with the XA error {2}.";

	public static int _1985;
	public final static Level _1985_LEVEL = Level.SEVERE;
	public final static String _1985_MSG = "No connection pool with the id {0} exists.";

	public static int _1986;
	public final static Level _1986_LEVEL = Level.FINE;
	/**
	 * The only FINE entry here. It takes the work first and the principal second.
	 */
	public final static String _1986_MSG = "The work {0} runs as the principal {1}.";

	public static int _2003;
	public final static Level _2003_LEVEL = Level.SEVERE;
	/**
	 * _2003, _2006 and _2007 name the submitting call (doWork, startWork or scheduleWork) inside
	 * the text, so none of them takes an argument.
	 */
	public final static String _2003_MSG = "Scheduling the work for doWork failed.";

	public static int _2004;
	public final static Level _2004_LEVEL = Level.SEVERE;
	public final static String _2004_MSG = "The work failed while running.";

	public static int _2005;
	public final static Level _2005_LEVEL = Level.SEVERE;
	public final static String _2005_MSG = "A work that provides a TransactionContext must not be submitted with an ExecutionContext.";

	public static int _2006;
	public final static Level _2006_LEVEL = Level.SEVERE;
	public final static String _2006_MSG = "Scheduling the work for startWork failed.";

	public static int _2007;
	public final static Level _2007_LEVEL = Level.SEVERE;
	public final static String _2007_MSG = "Scheduling the work for scheduleWork failed.";

	public static int _2008;
	public final static Level _2008_LEVEL = Level.SEVERE;
	public final static String _2008_MSG = ": the work manager is not running.";

	public static int _2009;
	public final static Level _2009_LEVEL = Level.SEVERE;
	/**
	 * _2009 to _2011 each reject a second context of one kind, TransactionContext, SecurityContext
	 * or HintsContext, on the same work.
	 */
	public final static String _2009_MSG = "A work can have only one TransactionContext.";

	public static int _2010;
	public final static Level _2010_LEVEL = Level.SEVERE;
	public final static String _2010_MSG = "A work can have only one SecurityContext.";

	public static int _2011;
	public final static Level _2011_LEVEL = Level.SEVERE;
	public final static String _2011_MSG = "A work can have only one HintsContext.";

	public static int _2012;
	public final static Level _2012_LEVEL = Level.SEVERE;
	public final static String _2012_MSG = "The work context type is not supported.";

	public static int _2013;
	public final static Level _2013_LEVEL = Level.SEVERE;
	/**
	 * Ends the file's ids at 2013. All entries from _2003 on are SEVERE and take no arguments.
	 */
	public final static String _2013_MSG = "The thread was interrupted while waiting for the work to start.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JCA1.class);
	}
}
