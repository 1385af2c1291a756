/*
 * Declares resource adapter log messages, each as a static int id, a fixed Level and a fixed text.
 * The entries cover descriptor checks, module creation and deployment, pool setup and forced
 * returns of connections. When the class loads, the field initializers run in order, and then the
 * static block hands the class to ErrorMsgManager.init. The numeric ids run from 1001 to 1541 with
 * gaps. JeusMessage_JCA1 continues the same module tag with higher numbers.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for resource adapters: descriptor and annotation metadata, module deployment and
 * connector connection pools.
 */
public class JeusMessage_JCA0 extends JeusMessage {
	/**
	 * Same tag as JeusMessage_JCA1, and the two classes keep their ids apart: 1001 to 1541 here,
	 * 1816 to 2013 there. A new JCA id must not reuse a number from either class.
	 */
	public final static String moduleName = "JCA";

	public static int _1001;
	public final static Level _1001_LEVEL = Level.SEVERE;
	/**
	 * The only argument is the pool, so the cause of the failure has to travel outside this text.
	 */
	public final static String _1001_MSG = "Starting the connection pool {0} failed.";

	public static int _1003;
	public final static Level _1003_LEVEL = Level.SEVERE;
	/**
	 * _1003 to _1006 all check configured connection pools against connection definitions. Of the
	 * four, only _1005 takes an argument, the connection factory interface.
	 */
	public final static String _1003_MSG = "The resource adapter has connection definitions but no connection pool is configured.";

	public static int _1004;
	public final static Level _1004_LEVEL = Level.SEVERE;
	public final static String _1004_MSG = "The number of connection pools does not match the number of connection definitions.";

	public static int _1005;
	public final static Level _1005_LEVEL = Level.SEVERE;
	public final static String _1005_MSG = "No connection pool is configured for the connection factory interface {0}.";

	public static int _1006;
	public final static Level _1006_LEVEL = Level.SEVERE;
	public final static String _1006_MSG = "Each connection pool must name its connection factory interface when the resource adapter has more than one connection definition.";

	public static int _1500;
	public final static Level _1500_LEVEL = Level.SEVERE;
	public final static String _1500_MSG = "Creating the resource adapter instance of the module {0} failed.";

	public static int _1508;
	public final static Level _1508_LEVEL = Level.SEVERE;
	/**
	 * Takes no argument, because the text states the rule itself: a local-transaction pool cannot
	 * give a non-shareable connection inside a transaction.
	 */
	public final static String _1508_MSG = "A pool that supports only local transactions cannot give a non-shareable connection inside a transaction.";

	public static int _1509;
	public final static Level _1509_LEVEL = Level.SEVERE;
	public final static String _1509_MSG = "Preparing the resource adapter module {0} failed.";

	public static int _1512;
	public final static Level _1512_LEVEL = Level.SEVERE;
	public final static String _1512_MSG = "The descriptor must name the resource adapter class.";

	public static int _1520;
	public final static Level _1520_LEVEL = Level.SEVERE;
	public final static String _1520_MSG = "Reading the archives of the resource adapter module {0} failed.";

	public static int _1521;
	public final static Level _1521_LEVEL = Level.SEVERE;
	/**
	 * Takes two arguments in order: the property name, then the object it was being set on.
	 */
	public final static String _1521_MSG = "Setting the property {0} on {1} failed.";

	public static int _1522;
	public final static Level _1522_LEVEL = Level.WARNING;
	/**
	 * _1522 names one connection, while _1524 ends its text with a colon and places its whole
	 * argument, the connections left over, after it.
	 */
	public final static String _1522_MSG = "Returning the connection {0} to the pool forcibly failed.";

	public static int _1523;
	public final static Level _1523_LEVEL = Level.FINE;
	/**
	 * Takes three arguments in order: adapter, pool and transaction support. This is the only FINE
	 * entry in this class. _1522 and _1524 are WARNING, and the rest are SEVERE.
	 */
	public final static String _1523_MSG = "Resource adapter {0}: the connection pool {1} uses the transaction support {2} of its managed connection factory.";

	public static int _1524;
	public final static Level _1524_LEVEL = Level.WARNING;
	public final static String _1524_MSG = "These connections were not returned forcibly: {0}";

	public static int _1530;
	public final static Level _1530_LEVEL = Level.SEVERE;
	/**
	 * _1530 is raised for a duplicate pool id, whereas _1541 reports a module id that is absent.
	 */
	public final static String _1530_MSG = "A connection pool with the id {0} already exists.";

	public static int _1532;
	public final static Level _1532_LEVEL = Level.SEVERE;
	public final static String _1532_MSG = "The credential interface {0} is not supported.";

	public static int _1533;
	public final static Level _1533_LEVEL = Level.SEVERE;
	public final static String _1533_MSG = "The work context {0} is not supported.";

	public static int _1537;
	public final static Level _1537_LEVEL = Level.SEVERE;
	public final static String _1537_MSG = "The connection pool has not been initialized.";

	public static int _1541;
	public final static Level _1541_LEVEL = Level.SEVERE;
	public final static String _1541_MSG = "No resource adapter module with the id {0} is deployed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JCA0.class);
	}
}
