package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "SERVER1" module: application start-up on boot, system properties,
 * group membership services and the domain configuration root.
 */
public class JeusMessage_Server1 extends JeusMessage {
	public final static String moduleName = "SERVER1";

	public static int _405;
	public final static Level _405_LEVEL = Level.WARNING;
	public final static String _405_MSG = "Distributing the application {0} failed. It is kept for a later retry.";

	public static int _406;
	public final static Level _406_LEVEL = Level.WARNING;
	public final static String _406_MSG = "Starting the application {0} failed.";

	public static int _408;
	public final static Level _408_LEVEL = Level.WARNING;
	public final static String _408_MSG = "Running a life cycle invocation method failed.";

	public static int _471;
	public final static Level _471_LEVEL = Level.WARNING;
	public final static String _471_MSG = "Sending the start failure notification of the {0} engine failed.";

	public static int _501;
	public final static Level _501_LEVEL = Level.WARNING;
	public final static String _501_MSG = "Stopping the server services failed during shutdown.";

	public static int _506;
	public final static Level _506_LEVEL = Level.SEVERE;
	public final static String _506_MSG = "The academic license allows at most two servers in a domain.";

	public static int _508;
	public final static Level _508_LEVEL = Level.WARNING;
	public final static String _508_MSG = "Recording the modification time of the domain configuration failed.";

	public static int _561;
	public final static Level _561_LEVEL = Level.CONFIG;
	public final static String _561_MSG = "The RMI socket factory has been installed (default RMI port {0,number,#}).";

	public static int _568;
	public final static Level _568_LEVEL = Level.CONFIG;
	public final static String _568_MSG = "Network settings: listen address {0}, local address {1}, local host name {2}, local internet address {3}.";

	public static int _570;
	public final static Level _570_LEVEL = Level.WARNING;
	public final static String _570_MSG = "The system property {0} is not recognized.";

	public static int _571;
	public final static Level _571_LEVEL = Level.FINE;
	public final static String _571_MSG = "All given system properties are recognized.";

	public static int _601;
	public final static Level _601_LEVEL = Level.INFO;
	public final static String _601_MSG = "No group membership service is configured, so none is started.";

	public static int _602;
	public final static Level _602_LEVEL = Level.INFO;
	public final static String _602_MSG = "Reported joined and ready to the group {0}.";

	public static int _603;
	public final static Level _603_LEVEL = Level.SEVERE;
	public final static String _603_MSG = "The group membership service for the group {0} (member {1}) failed.";

	public static int _605;
	public final static Level _605_LEVEL = Level.WARNING;
	public final static String _605_MSG = "Starting the cluster group {0} failed.";

	public static int _698;
	public final static Level _698_LEVEL = Level.WARNING;
	public final static String _698_MSG = "The server {0} already has a cluster group, so the cluster {1} is not added.";

	public static int _699;
	public final static Level _699_LEVEL = Level.WARNING;
	public final static String _699_MSG = "The cluster {0} has no group to remove.";

	public static int _700;
	public final static Level _700_LEVEL = Level.FINE;
	public final static String _700_MSG = "Stopping the group membership services.";

	public static int _701;
	public final static Level _701_LEVEL = Level.WARNING;
	public final static String _701_MSG = "Stopping the group {0} failed.";

	public static int _703;
	public final static Level _703_LEVEL = Level.FINE;
	public final static String _703_MSG = "The group membership services have stopped.";

	public static int _800;
	public final static Level _800_LEVEL = Level.SEVERE;
	public final static String _800_MSG = "No current domain is set, so the configuration root cannot be created.";

	public static int _802;
	public final static Level _802_LEVEL = Level.FINE;
	public final static String _802_MSG = "Loading the domain configuration {0}.";

	public static int _804;
	public final static Level _804_LEVEL = Level.FINE;
	public final static String _804_MSG = "Checking whether the domain configuration has changed.";

	public static int _805;
	public final static Level _805_LEVEL = Level.FINE;
	public final static String _805_MSG = "The domain configuration has been reloaded: {0}.";

	public static int _806;
	public final static Level _806_LEVEL = Level.FINE;
	public final static String _806_MSG = "The domain configuration {0} has not changed.";

	public static int _807;
	public final static Level _807_LEVEL = Level.SEVERE;
	public final static String _807_MSG = "The domain configuration file holds {0} instead of a domain element.";

	public static int _808;
	public final static Level _808_LEVEL = Level.FINE;
	public final static String _808_MSG = "Saving the domain configuration {0}.";

	public static int _809;
	public final static Level _809_LEVEL = Level.FINE;
	public final static String _809_MSG = "The domain configuration {0} has been saved.";

	public static int _810;
	public final static Level _810_LEVEL = Level.FINEST;
	public final static String _810_MSG = "Getting the server descriptor of {0}.";

	public static int _811;
	public final static Level _811_LEVEL = Level.FINEST;
	public final static String _811_MSG = "Getting the runtime server descriptor of {0}.";

	public static int _813;
	public final static Level _813_LEVEL = Level.FINEST;
	public final static String _813_MSG = "Getting the EJB engine descriptor of the server {0}.";

	public static int _814;
	public final static Level _814_LEVEL = Level.FINEST;
	public final static String _814_MSG = "Getting the JMS engine descriptor of the server {0}.";

	public static int _823;
	public final static Level _823_LEVEL = Level.SEVERE;
	public final static String _823_MSG = "The runtime domain configuration is not available.";

	public static int _824;
	public final static Level _824_LEVEL = Level.SEVERE;
	public final static String _824_MSG = "The configuration of this server is not found in the domain configuration.";

	public static int _827;
	public final static Level _827_LEVEL = Level.SEVERE;
	public final static String _827_MSG = "The EJB engine configuration of this server is not found.";

	public static int _829;
	public final static Level _829_LEVEL = Level.SEVERE;
	public final static String _829_MSG = "The server {0} is a member of both the cluster {1} and the cluster {2}.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_Server1.class);
	}
}
