/*
 * Declares JDBC log messages, each as a static int id, a Level and a fixed text with numbered
 * arguments. The entries cover creating and refreshing connection pools, resolving data source
 * references, choosing and failing over between the component data sources of a cluster data
 * source, recycling pooled connections, and rejecting bad data source configuration. When the
 * class loads, the field initializers run in order, and then the static block hands the finished
 * class to ErrorMsgManager.init. Ids are sparse and rise with no fixed step.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for JDBC data sources: connection pools, cluster data sources, pooled connections and
 * the naming factories that hand them out.
 */
public class JeusMessage_JDBC extends JeusMessage {
	/**
	 * Tag shared by every id in this class.
	 */
	public final static String moduleName = "JDBC";

	/**
	 * _3 to _6 concern data source references and the objects built from them. Each takes one
	 * name, except _6, which takes none.
	 */
	public static int _3;
	public final static Level _3_LEVEL = Level.SEVERE;
	public final static String _3_MSG = "Creating the data source reference of {0} failed.";

	public static int _4;
	public final static Level _4_LEVEL = Level.SEVERE;
	public final static String _4_MSG = "Creating the connection pool {0} failed.";

	public static int _5;
	public final static Level _5_LEVEL = Level.SEVERE;
	public final static String _5_MSG = "Getting the XA data source of the connection pool {0} failed.";

	public static int _6;
	public final static Level _6_LEVEL = Level.SEVERE;
	public final static String _6_MSG = "Getting the data source object from its reference failed.";

	/**
	 * _10 and _96 are the only CONFIG entries. _96 takes three arguments in order: the detected
	 * vendor, the product name it came from, and the pool.
	 */
	public static int _10;
	public final static Level _10_LEVEL = Level.CONFIG;
	public final static String _10_MSG = "The data source {0} sets an Oracle driver type (thin or oci).";

	public static int _19;
	public final static Level _19_LEVEL = Level.SEVERE;
	public final static String _19_MSG = "The connection pool {0} has not been created.";

	public static int _21;
	public final static Level _21_LEVEL = Level.SEVERE;
	public final static String _21_MSG = "Refreshing the connection pool {0} failed.";

	public static int _33;
	public final static Level _33_LEVEL = Level.SEVERE;
	/**
	 * _33, _39, _43 and _63 concern cluster data sources. _63 takes no argument, because its text
	 * states the rule about load balancing.
	 */
	public final static String _33_MSG = "The cluster data source {0} has not been created.";

	public static int _39;
	public final static Level _39_LEVEL = Level.SEVERE;
	public final static String _39_MSG = "The cluster data source {0} already uses its primary data source. No failback is needed.";

	public static int _43;
	public final static Level _43_LEVEL = Level.SEVERE;
	public final static String _43_MSG = "{0} is not a cluster data source.";

	public static int _63;
	public final static Level _63_LEVEL = Level.SEVERE;
	public final static String _63_MSG = "Manual failback is not allowed for a cluster data source that uses load balancing.";

	public static int _95;
	public final static Level _95_LEVEL = Level.SEVERE;
	public final static String _95_MSG = "Starting the transaction recovery of the connection pool {0} failed.";

	public static int _96;
	public final static Level _96_LEVEL = Level.CONFIG;
	public final static String _96_MSG = "The database vendor {0} was detected from the product name {1} for the connection pool {2}.";

	public static int _206;
	public final static Level _206_LEVEL = Level.SEVERE;
	public final static String _206_MSG = "Updating the cluster data source {0} failed.";

	public static int _300;
	public final static Level _300_LEVEL = Level.WARNING;
	/**
	 * Both _300 and _301 are WARNING. _300 has no argument, since the unreachable service is not
	 * named.
	 */
	public final static String _300_MSG = "The naming service cannot be reached, so the cluster data source cannot look up its data sources.";

	public static int _301;
	public final static Level _301_LEVEL = Level.WARNING;
	public final static String _301_MSG = "Looking up the component data source {0} failed.";

	public static int _302;
	public final static Level _302_LEVEL = Level.SEVERE;
	/**
	 * Takes two arguments: the component data source id, then the object actually found under it.
	 */
	public final static String _302_MSG = "The object bound for the component data source {0} is not a data source: {1}";

	public static int _303;
	public final static Level _303_LEVEL = Level.WARNING;
	/**
	 * The WARNING _303 says the next data source is tried. The SEVERE _304 covers the case where
	 * none of them gave a connection.
	 */
	public final static String _303_MSG = "Getting a connection from the data source {0} failed. Trying the next one.";

	public static int _304;
	public final static Level _304_LEVEL = Level.SEVERE;
	public final static String _304_MSG = "No data source of the cluster data source can give a connection.";

	public static int _305;
	public final static Level _305_LEVEL = Level.WARNING;
	public final static String _305_MSG = "Getting a connection from the component data source {0} failed.";

	public static int _307;
	public final static Level _307_LEVEL = Level.WARNING;
	public final static String _307_MSG = "Killing the database session of the connection {0} failed.";

	public static int _314;
	public final static Level _314_LEVEL = Level.SEVERE;
	public final static String _314_MSG = "Initializing the connection pool {0} failed.";

	public static int _321;
	public final static Level _321_LEVEL = Level.SEVERE;
	public final static String _321_MSG = "No component data source of the cluster data source {0} is available.";

	public static int _322;
	public final static Level _322_LEVEL = Level.FINE;
	/**
	 * FINE only, and it holds no cause text of its own, so the failure detail must come with the
	 * log call.
	 */
	public final static String _322_MSG = "Cause of the failure of the component data source {0}.";

	public static int _323;
	public final static Level _323_LEVEL = Level.SEVERE;
	public final static String _323_MSG = "Creating the clustered connection pool {0} failed.";

	public static int _324;
	public final static Level _324_LEVEL = Level.INFO;
	/**
	 * _324 is one of two INFO entries, the other being _374. It takes the data source the cluster
	 * moved to.
	 */
	public final static String _324_MSG = "The cluster data source has failed over to {0}.";

	public static int _338;
	public final static Level _338_LEVEL = Level.WARNING;
	public final static String _338_MSG = "Creating a new connection for failover in the data source {0} failed.";

	public static int _348;
	public final static Level _348_LEVEL = Level.FINE;
	public final static String _348_MSG = "The transaction of {0} has completed. Its connection handle can now be closed.";

	public static int _356;
	public final static Level _356_LEVEL = Level.FINE;
	/**
	 * _356 to _358 concern recycling pooled connections. The replacement is a FINE note, while the
	 * failed return and the failed replacement are WARNING.
	 */
	public final static String _356_MSG = "The connection {0} has reached its maximum use count and is replaced.";

	public static int _357;
	public final static Level _357_LEVEL = Level.WARNING;
	public final static String _357_MSG = "The connection {0} could not be returned to the pool.";

	public static int _358;
	public final static Level _358_LEVEL = Level.WARNING;
	public final static String _358_MSG = "Replacing a used connection failed.";

	public static int _366;
	public final static Level _366_LEVEL = Level.FINE;
	public final static String _366_MSG = "{0} has no open connection handle to close.";

	public static int _374;
	public final static Level _374_LEVEL = Level.INFO;
	public final static String _374_MSG = "The connection {0} has been destroyed forcibly.";

	public static int _379;
	public final static Level _379_LEVEL = Level.FINE;
	/**
	 * _379 is the FINE success note and takes the connection. _380 is the SEVERE failure and takes
	 * no argument.
	 */
	public final static String _379_MSG = "The init SQL has been run on {0}.";

	public static int _380;
	public final static Level _380_LEVEL = Level.SEVERE;
	public final static String _380_MSG = "Running the init SQL failed.";

	public static int _382;
	public final static Level _382_LEVEL = Level.FINE;
	/**
	 * A duplicate data source id is only logged at FINE, unlike the SEVERE configuration errors
	 * that follow.
	 */
	public final static String _382_MSG = "The data source id {0} is used more than once.";

	public static int _386;
	public final static Level _386_LEVEL = Level.SEVERE;
	public final static String _386_MSG = "The data source bound as {0} has no data source id and type.";

	public static int _392;
	public final static Level _392_LEVEL = Level.FINE;
	public final static String _392_MSG = "The connection pool {0} does not exist or has already been destroyed.";

	public static int _404;
	public final static Level _404_LEVEL = Level.SEVERE;
	public final static String _404_MSG = "Setting up the data source selector of the cluster data source {0} failed.";

	public static int _405;
	public final static Level _405_LEVEL = Level.FINE;
	public final static String _405_MSG = "Selected the component data source {0}.";

	public static int _406;
	public final static Level _406_LEVEL = Level.SEVERE;
	public final static String _406_MSG = "{0} is not a property reference.";

	public static int _407;
	public final static Level _407_LEVEL = Level.SEVERE;
	/**
	 * _407 covers a type that was never set, _408 names an unsupported type, and _409 reports the
	 * same case without naming it.
	 */
	public final static String _407_MSG = "The data source type has not been set.";

	public static int _408;
	public final static Level _408_LEVEL = Level.SEVERE;
	public final static String _408_MSG = "The data source type {0} is not supported.";

	public static int _409;
	public final static Level _409_LEVEL = Level.SEVERE;
	public final static String _409_MSG = "The data source type is not supported.";

	public static int _414;
	public final static Level _414_LEVEL = Level.SEVERE;
	public final static String _414_MSG = "The data source does not wrap an instance of the requested interface.";

	public static int _415;
	public final static Level _415_LEVEL = Level.SEVERE;
	public final static String _415_MSG = "The cluster data source is already being updated.";

	public static int _416;
	public final static Level _416_LEVEL = Level.SEVERE;
	public final static String _416_MSG = "The data source list of the cluster data source {0} must not be empty.";

	public static int _421;
	public final static Level _421_LEVEL = Level.SEVERE;
	/**
	 * Takes no argument, because it only states that one of the two inputs has to be present.
	 */
	public final static String _421_MSG = "Either a data source id or a connection pool configuration must be given.";

	public static int _422;
	public final static Level _422_LEVEL = Level.SEVERE;
	/**
	 * The reference appears after the colon as the single argument, the same layout as _302.
	 */
	public final static String _422_MSG = "The reference has no factory class name: {0}";

	public static int _426;
	public final static Level _426_LEVEL = Level.SEVERE;
	public final static String _426_MSG = "No connection pool configuration exists for the data source {0}.";

	public static int _445;
	public final static Level _445_LEVEL = Level.SEVERE;
	public final static String _445_MSG = "No data source with the id {0} is configured.";

	public static int _477;
	public final static Level _477_LEVEL = Level.SEVERE;
	/**
	 * Takes two arguments in order: the export name already in use, then the data source that
	 * asked for it.
	 */
	public final static String _477_MSG = "The JNDI export name {0} of the data source {1} is already in use.";

	public static int _478;
	public final static Level _478_LEVEL = Level.WARNING;
	/**
	 * _478 and _479 are the WARNING pair for the security service connection and take no
	 * arguments.
	 */
	public final static String _478_MSG = "A connection for the security service is already held.";

	public static int _479;
	public final static Level _479_LEVEL = Level.WARNING;
	public final static String _479_MSG = "Getting a connection for the security service failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JDBC.class);
	}
}
