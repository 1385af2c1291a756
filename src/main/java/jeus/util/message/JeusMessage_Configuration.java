/*
 * Declares the Config module's messages for runtime configuration changes. These cover the PENDING
 * and ACTIVATED status lines; cluster, server and data source edits; thread pool kind changes;
 * logging handler edits; the configuration lock; and sending, validating and reloading XML between
 * the Domain Administration Server and other servers. Entries are triples of an unassigned int, a
 * Level and a pattern with positional placeholders. Number ranges group related texts, but the
 * numbers are not contiguous. Registration runs through ErrorMsgManager.init in the static block,
 * which Java executes after every field initializer above it.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

public class JeusMessage_Configuration extends JeusMessage {
	public final static String moduleName = "Config";

	/**
	 * _400 and _414 share the PENDING status at SEVERE, and _400 appends a detail as {1}; ("srv1",
	 * "bad port") gives "(srv1)-PENDING. bad port".
	 */
	public static int _400;
	public final static Level _400_LEVEL = Level.SEVERE;
	public final static String _400_MSG = "({0})-PENDING. {1}";

	/**
	 * _401 is made entirely of placeholders, so the caller supplies both sides of the colon;
	 * ("timeout", "30") gives "timeout : 30".
	 */
	public static int _401;
	public final static Level _401_LEVEL = Level.CONFIG;
	public final static String _401_MSG = "{0} : {1}";

	/**
	 * _402 takes no argument and is logged at CONFIG, unlike the SEVERE PENDING entries.
	 */
	public static int _402;
	public final static Level _402_LEVEL = Level.CONFIG;
	public final static String _402_MSG = "This is not a dynamic configuration.";

	/**
	 * _403 to _405 share one shape: a subject in {0}, then add, remove or modify with the item in
	 * angle brackets; _403 with ("pool", "p1") gives "pool : add <p1>".
	 */
	public static int _403;
	public final static Level _403_LEVEL = Level.CONFIG;
	public final static String _403_MSG = "{0} : add <{1}>";

	public static int _404;
	public final static Level _404_LEVEL = Level.CONFIG;
	public final static String _404_MSG = "{0} : remove <{1}>";

	public static int _405;
	public final static Level _405_LEVEL = Level.CONFIG;
	public final static String _405_MSG = "{0} : modify <{1}>";

	/**
	 * _413 is the success counterpart of _414 below, with the same parenthesised argument but at
	 * CONFIG instead of SEVERE.
	 */
	public static int _413;
	public final static Level _413_LEVEL = Level.CONFIG;
	public final static String _413_MSG = "({0})-ACTIVATED.";

	public static int _414;
	public final static Level _414_LEVEL = Level.SEVERE;
	public final static String _414_MSG = "({0})-PENDING.";

	/**
	 * _415 takes three arguments separated by " : ", one more than _401.
	 */
	public static int _415;
	public final static Level _415_LEVEL = Level.CONFIG;
	public final static String _415_MSG = "{0} : {1} : {2}";

	/**
	 * _416 and _417 hold the bare words ADD and REMOVE with no placeholder, so formatting them
	 * yields the word itself.
	 */
	public static int _416;
	public final static Level _416_LEVEL = Level.CONFIG;
	public final static String _416_MSG = "ADD";

	public static int _417;
	public final static Level _417_LEVEL = Level.CONFIG;
	public final static String _417_MSG = "REMOVE";
	
	/**
	 * _418 and _419 carry two parenthesised arguments joined by hyphens; ("srv1", "ds1") gives
	 * "(srv1)-(ds1)-ACTIVATED." or "(srv1)-(ds1)-PENDING."
	 */
	public static int _418;
	public final static Level _418_LEVEL = Level.CONFIG;
	public final static String _418_MSG = "({0})-({1})-ACTIVATED.";

	public static int _419;
	public final static Level _419_LEVEL = Level.SEVERE;
	public final static String _419_MSG = "({0})-({1})-PENDING.";
	
	/**
	 * _1 through _24 are SEVERE, _30 through _51 drop to CONFIG, and _71 through _81 return to
	 * SEVERE.
	 */
	public static int _1;
	public final static Level _1_LEVEL = Level.SEVERE;
	public final static String _1_MSG = "Unable to add the cluster [{0}] while JEUS is running.";

	public static int _4;
	public final static Level _4_LEVEL = Level.SEVERE;
	public final static String _4_MSG = "Unable to delete the cluster [{0}] while JEUS is running.";

	public static int _9;
	public final static Level _9_LEVEL = Level.SEVERE;
	/**
	 * _9 puts the added item first and the cluster second; ("server2", "c1") gives "Adding server2
	 * to the cluster [c1] failed."
	 */
	public final static String _9_MSG = "Adding {0} to the cluster [{1}] failed.";

	public static int _14;
	public final static Level _14_LEVEL = Level.SEVERE;
	/**
	 * _14 takes the server and then the cluster, the same order as _9.
	 */
	public final static String _14_MSG = "Unable to delete the server [{0}] from the cluster [{1}]. The server is not in the cluster.";

	public static int _20;
	public final static Level _20_LEVEL = Level.SEVERE;
	public final static String _20_MSG = "Unable to add the server [{0}] to the domain. This server was already running when JEUS started.";

	public static int _23;
	public final static Level _23_LEVEL = Level.SEVERE;
	public final static String _23_MSG = "Unable to currently delete a server that is alive.";

	public static int _24;
	public final static Level _24_LEVEL = Level.SEVERE;
	/**
	 * _24 is logged at SEVERE even though its text opens with WARNING!; that word is part of the
	 * message and is not the logging level.
	 */
	public final static String _24_MSG = "WARNING! The current Domain Administration Server({0}) has been deleted. If a new Domain Administration Server is not created before restarting, this domain will not start.";

	public static int _30;
	public final static Level _30_LEVEL = Level.CONFIG;
	public final static String _30_MSG = "Deploying the MEJB failed. Unable to enable useMEJB.";

	public static int _31;
	public final static Level _31_LEVEL = Level.CONFIG;
	public final static String _31_MSG = "Undeploying the MEJB failed. Unable to disable useMEJB.";

	public static int _32;
	public final static Level _32_LEVEL = Level.CONFIG;
	public final static String _32_MSG = "Starting the class ftp service failed.";

	public static int _33;
	public final static Level _33_LEVEL = Level.CONFIG;
	public final static String _33_MSG = "Stopping the class ftp service failed.";

	/**
	 * _40 to _42 together cover every change among the three kinds (system, reserved system and
	 * dedicated thread pools): _40 and _41 cover changes to and from a system pool, and _42 covers
	 * changes between reserved and dedicated pools.
	 */
	public static int _40;
	public final static Level _40_LEVEL = Level.CONFIG;
	public final static String _40_MSG = "A system thread pool cannot be changed to a reserved system thread pool or dedicated thread pool.";

	public static int _41;
	public final static Level _41_LEVEL = Level.CONFIG;
	public final static String _41_MSG = "A reserved system thread pool or dedicated thread pool cannot be changed to a system thread pool.";

	public static int _42;
	public final static Level _42_LEVEL = Level.CONFIG;
	public final static String _42_MSG = "A reserved system thread pool cannot be changed to a dedicated thread pool, or vice versa.";

	public static int _50;
	public final static Level _50_LEVEL = Level.CONFIG;
	public final static String _50_MSG = "Starting the automated transaction recovery service failed.";

	public static int _51;
	public final static Level _51_LEVEL = Level.CONFIG;
	public final static String _51_MSG = "Stopping the automated transaction recovery service failed.";

	public static int _71;
	public final static Level _71_LEVEL = Level.SEVERE;
	public final static String _71_MSG = "Loading the class {0} failed.";

	public static int _72;
	public final static Level _72_LEVEL = Level.SEVERE;
	public final static String _72_MSG = "Adding the handler failed.";

	public static int _73;
	public final static Level _73_LEVEL = Level.SEVERE;
	public final static String _73_MSG = "Only file handlers can be changed dynamically.";

	/**
	 * _74 and _75 both report an ignored useParentHandlers setting, one for the jeus logger and
	 * one for the default web access logger, and neither takes arguments.
	 */
	public static int _74;
	public final static Level _74_LEVEL = Level.SEVERE;
	public final static String _74_MSG = "The logger \"jeus\" cannot set useParentHandlers. This value is always false. The configuration has been ignored.";

	public static int _75;
	public final static Level _75_LEVEL = Level.SEVERE;
	public final static String _75_MSG = "The default web access logger cannot set useParentHandlers. This value is always false. The configuration has been ignored.";

	public static int _76;
	public final static Level _76_LEVEL = Level.SEVERE;
	public final static String _76_MSG = "Removing the handler failed.";

	public static int _81;
	public final static Level _81_LEVEL = Level.SEVERE;
	public final static String _81_MSG = "Binding this custom resource failed.";

	/**
	 * _100 to _106 trace the configuration lock at FINE: who holds it, the current user,
	 * acquisition, a waiting thread waking, and release.
	 */
	public static int _100;
	public final static Level _100_LEVEL = Level.FINE;
	public final static String _100_MSG = "{0} has a lock on the configuration.";

	public static int _101;
	public final static Level _101_LEVEL = Level.FINE;
	public final static String _101_MSG = "The current user is {0}.";

	public static int _102;
	public final static Level _102_LEVEL = Level.FINE;
	public final static String _102_MSG = "{0} obtained a lock on the configuration.";

	public static int _104;
	public final static Level _104_LEVEL = Level.FINE;
	public final static String _104_MSG = "A waiting thread woke and tried to acquire a configuration lock.";

	public static int _106;
	public final static Level _106_LEVEL = Level.FINE;
	public final static String _106_MSG = "{0} has released the lock on the configuration.";
	
	public static int _150;
	public final static Level _150_LEVEL = Level.WARNING;
	public final static String _150_MSG = "Shutting down WebAdmin failed because it is running.";
	
	public static int _151;
	public final static Level _151_LEVEL = Level.WARNING;
	public final static String _151_MSG = "Shutting down WebAdmin failed.";
	
	public static int _152;
	public final static Level _152_LEVEL = Level.WARNING;
	public final static String _152_MSG = "Shutting down jsonCommand failed because it is running.";

	/**
	 * _200 to _204 report the lock from the side of another user, who is named in {0}.
	 */
	public static int _200;
	public final static Level _200_LEVEL = Level.FINE;
	public final static String _200_MSG = "Another user({0}) currently has a lock on the configuration.";

	public static int _202;
	public final static Level _202_LEVEL = Level.FINE;
	public final static String _202_MSG = "Request that the user({0}) who has the configuration lock now release it.";

	public static int _204;
	public final static Level _204_LEVEL = Level.FINE;
	public final static String _204_MSG = "Another user({0}) that was waiting for a lock on the configuration has obtained it.";

	/**
	 * _206 to _212 are INFO and report that nothing was saved or applied, rather than a failure.
	 */
	public static int _206;
	public final static Level _206_LEVEL = Level.INFO;
	public final static String _206_MSG = "The given map param of root type is null. There is nothing to save.";

	public static int _208;
	public final static Level _208_LEVEL = Level.INFO;
	public final static String _208_MSG = "The given root type of {0} is null. There is nothing to save.";

	public static int _210;
	public final static Level _210_LEVEL = Level.INFO;
	public final static String _210_MSG = "No XML has been changed.";

	public static int _212;
	public final static Level _212_LEVEL = Level.INFO;
	public final static String _212_MSG = "None of the changed XML passed validation.";

	public static int _214;
	public final static Level _214_LEVEL = Level.SEVERE;
	public final static String _214_MSG = "Activating the configuration changes failed.";

	public static int _216;
	public final static Level _216_LEVEL = Level.SEVERE;
	public final static String _216_MSG = "Domain Administration Server does not know the server named {0}.";

	public static int _218;
	public final static Level _218_LEVEL = Level.SEVERE;
	public final static String _218_MSG = "Unable to get the configuration manager agent service for {0}.";

	public static int _220;
	public final static Level _220_LEVEL = Level.SEVERE;
	public final static String _220_MSG = "{0} does not know itself.";

	public static int _222;
	public final static Level _222_LEVEL = Level.SEVERE;
	public final static String _222_MSG = "{0} has not changed. Exclude it from the changed list.";

	public static int _224;
	public final static Level _224_LEVEL = Level.FINE;
	public final static String _224_MSG = "Validating {0} succeeded.";

	public static int _226;
	public final static Level _226_LEVEL = Level.SEVERE;
	public final static String _226_MSG = "Validating {0} failed. It won't be applied.";

	/**
	 * _228 adds that the target can be resynchronized when it restarts, whereas _226 states that a
	 * configuration that fails validation is not applied.
	 */
	public static int _228;
	public final static Level _228_LEVEL = Level.SEVERE;
	public final static String _228_MSG = "Activating {0} failed. It can be resynchronized when it restarts.";

	public static int _230;
	public final static Level _230_LEVEL = Level.FINE;
	public final static String _230_MSG = "{0} Successfully updated in Domain Administration Server.";

	/**
	 * _232 and _233 differ only in succeeded versus failed and both stay at FINE; ("srv1",
	 * "node1") gives "Sending XML to srv1 (node1) succeeded."
	 */
	public static int _232;
	public final static Level _232_LEVEL = Level.FINE;
	public final static String _232_MSG = "Sending XML to {0} ({1}) succeeded.";

	public static int _233;
	public final static Level _233_LEVEL = Level.FINE;
	public final static String _233_MSG = "Sending XML to {0} ({1}) failed.";

	public static int _234;
	public final static Level _234_LEVEL = Level.FINE;
	public final static String _234_MSG = "Reloading XML in {0} succeeded.";

	public static int _236;
	public final static Level _236_LEVEL = Level.SEVERE;
	public final static String _236_MSG = "Reloading XML in {0} failed.";

	/**
	 * _238 takes no argument; its text asks the caller to call ConfigurationManager#tryLock first.
	 */
	public static int _238;
	public final static Level _238_LEVEL = Level.SEVERE;
	public final static String _238_MSG = "Call ConfigurationManager#tryLock first.";

	/**
	 * _300 to _304 describe receiving configuration from the Domain Administration Server; _302
	 * takes the configuration and then the server, while _304 takes only the server.
	 */
	public static int _300;
	public final static Level _300_LEVEL = Level.FINE;
	public final static String _300_MSG = "All local configurations are up-to-date.";

	public static int _302;
	public final static Level _302_LEVEL = Level.FINE;
	public final static String _302_MSG = "Receiving the configuration [{0}] from Domain Administration Server ({1}) succeeded.";

	public static int _304;
	public final static Level _304_LEVEL = Level.FINE;
	public final static String _304_MSG = "Receiving the configuration from Domain Administration Server ({0}) failed.";

	/**
	 * _306 to _310 report failures in XML file steps (renaming pending XML, rotating, and
	 * promoting pending XML to runtime XML), each with the failing detail in {0}.
	 */
	public static int _306;
	public final static Level _306_LEVEL = Level.SEVERE;
	public final static String _306_MSG = "Renaming pending XML failed: {0}.";

	public static int _308;
	public final static Level _308_LEVEL = Level.SEVERE;
	public final static String _308_MSG = "Rotating XML failed: {0}.";

	public static int _310;
	public final static Level _310_LEVEL = Level.SEVERE;
	public final static String _310_MSG = "Updating pending XML to runtime XML failed: {0}.";

	/**
	 * _312 expects three arguments, one for each allowed root type, placed in the order given.
	 */
	public static int _312;
	public final static Level _312_LEVEL = Level.SEVERE;
	public final static String _312_MSG = "The root type is not valid. It must be one of the following : {0}, {1}, or {2}";

	public static int _314;
	public final static Level _314_LEVEL = Level.SEVERE;
	public final static String _314_MSG = "Unable to read {0}.";

	public static int _316;
	public final static Level _316_LEVEL = Level.SEVERE;
	public final static String _316_MSG = "Unable to write {0}.";

	/**
	 * _501 to _503 cover data sources, and _511 to _513 repeat the same three cases for cluster
	 * data sources.
	 */
	public static int _501;
	public final static Level _501_LEVEL = Level.SEVERE;
	public final static String _501_MSG = "Unable to add the data source [{0}] to the domain. This data source exists at run time.";
	
	public static int _502;
	public final static Level _502_LEVEL = Level.SEVERE;
	public final static String _502_MSG = "No data source exists at run time.";
	
	public static int _503;
	public final static Level _503_LEVEL = Level.SEVERE;
	public final static String _503_MSG = "The data source [{0}] does not exist at run time.";

	public static int _511;
	public final static Level _511_LEVEL = Level.SEVERE;
	public final static String _511_MSG = "Unable to add the cluster data source [{0}] to the domain. This cluster data source exists at run time.";
	
	public static int _512;
	public final static Level _512_LEVEL = Level.SEVERE;
	public final static String _512_MSG = "There are no cluster data sources which exist at run time.";
	
	public static int _513;
	public final static Level _513_LEVEL = Level.SEVERE;
	public final static String _513_MSG = "The cluster data source [{0}] does not exist at run time.";

	public static int _521;
	public final static Level _521_LEVEL = Level.SEVERE;
	public final static String _521_MSG = "{0} does not exist at run time.";
	
	/**
	 * _522 to _526 are INFO and report that a data source target is already set, is not set, or
	 * that a server in a cluster cannot add or remove data sources.
	 */
	public static int _522;
	public final static Level _522_LEVEL = Level.INFO;
	public final static String _522_MSG = "The cluster to which this server belongs is already specified as a target for the data source [{0}].";
	
	public static int _523;
	public final static Level _523_LEVEL = Level.INFO;
	public final static String _523_MSG = "The cluster to which this server belongs is not specified as a target for the data source [{0}].";
	
	public static int _524;
	public final static Level _524_LEVEL = Level.INFO;
	public final static String _524_MSG = "This server is already specified as a target for the data source [{0}].";
	
	public static int _525;
	public final static Level _525_LEVEL = Level.INFO;
	public final static String _525_MSG = "This server is not specified as a target for the data source [{0}].";
	
	public static int _526;
	public final static Level _526_LEVEL = Level.INFO;
	public final static String _526_MSG = "This server belongs to cluster, so data sources cannot be added or removed.";

	/**
	 * _600 and _602 take no arguments and are SEVERE.
	 */
	public static int _600;
	public final static Level _600_LEVEL = Level.SEVERE;
	public final static String _600_MSG = "Restarting the active manager failed.";

	public static int _602;
	public final static Level _602_LEVEL = Level.SEVERE;
	public final static String _602_MSG = "Setting the EJB engine resolution failed.";

	static {
		ErrorMsgManager.init(JeusMessage_Configuration.class);
	}
}
