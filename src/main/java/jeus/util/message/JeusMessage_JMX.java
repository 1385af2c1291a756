/*
 * Declares the log messages of the management layer: starting, stopping and exporting the MBean
 * server, its HTML adaptor and connector, MBean queries, and the MBeans of deployed applications.
 * Each message is a static int id, a Level and a text with numbered arguments. When the class
 * loads, the field initializers run first, and then the static block gives the class to
 * ErrorMsgManager.init.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "JMX" module: the MBean server, its connectors and adaptors, MBean queries
 * and the MBeans of deployed applications. Every id carries the JMX prefix.
 */
public class JeusMessage_JMX extends JeusMessage {
	/**
	 * Unlike JeusMessage_JDBC's bare numbers, every id here begins with JMX_, and its LEVEL and
	 * MSG fields keep that prefix.
	 */
	public final static String moduleName = "JMX";

	public static int JMX_06;
	public final static Level JMX_06_LEVEL = Level.SEVERE;
	public final static String JMX_06_MSG = "Looking up the remote JMX connection failed.";

	public static int JMX_13;
	public final static Level JMX_13_LEVEL = Level.SEVERE;
	public final static String JMX_13_MSG = "The JMX manager has not been started.";

	public static int JMX_24;
	public final static Level JMX_24_LEVEL = Level.WARNING;
	/**
	 * _24 and _26 are WARNING entries for cleanup steps during undeployment. Each takes the module
	 * or policy involved.
	 */
	public final static String JMX_24_MSG = "Undeploying the web service module {0} failed.";

	public static int JMX_26;
	public final static Level JMX_26_LEVEL = Level.WARNING;
	public final static String JMX_26_MSG = "Removing the security policy {0} of the application failed.";

	public static int JMX_37;
	public final static Level JMX_37_LEVEL = Level.SEVERE;
	public final static String JMX_37_MSG = "Querying the servers of the domain failed.";

	public static int JMX_38;
	public final static Level JMX_38_LEVEL = Level.SEVERE;
	public final static String JMX_38_MSG = "Shutting down the server {0} failed.";

	public static int JMX_40;
	public final static Level JMX_40_LEVEL = Level.SEVERE;
	public final static String JMX_40_MSG = "An MBean for the application {0} already exists.";

	public static int JMX_46;
	public final static Level JMX_46_LEVEL = Level.INFO;
	/**
	 * JMX_46, JMX_51 and JMX_132 are the only INFO entries. They cover the MBean server start, its
	 * export name and the connector server address.
	 */
	public final static String JMX_46_MSG = "The MBean server has started.";

	public static int JMX_47;
	public final static Level JMX_47_LEVEL = Level.SEVERE;
	public final static String JMX_47_MSG = "Starting the MBean server failed.";

	public static int JMX_48;
	public final static Level JMX_48_LEVEL = Level.SEVERE;
	public final static String JMX_48_MSG = "Stopping the MBean server failed.";

	public static int JMX_49;
	public final static Level JMX_49_LEVEL = Level.WARNING;
	/**
	 * The WARNING entries are JMX_24, JMX_26, JMX_49, JMX_50, JMX_53 and JMX_60. The server start,
	 * stop, export and unexport failures are SEVERE instead.
	 */
	public final static String JMX_49_MSG = "Loading MBeans from {0} failed.";

	public static int JMX_50;
	public final static Level JMX_50_LEVEL = Level.WARNING;
	public final static String JMX_50_MSG = "Starting the HTML adaptor failed.";

	public static int JMX_51;
	public final static Level JMX_51_LEVEL = Level.INFO;
	public final static String JMX_51_MSG = "The MBean server has been exported as {0}.";

	public static int JMX_52;
	public final static Level JMX_52_LEVEL = Level.SEVERE;
	public final static String JMX_52_MSG = "Exporting the MBean server of {0} failed.";

	public static int JMX_53;
	public final static Level JMX_53_LEVEL = Level.WARNING;
	public final static String JMX_53_MSG = "Stopping the HTML adaptor failed.";

	public static int JMX_54;
	public final static Level JMX_54_LEVEL = Level.SEVERE;
	public final static String JMX_54_MSG = "Unexporting the MBean server failed.";

	public static int JMX_55;
	public final static Level JMX_55_LEVEL = Level.SEVERE;
	/**
	 * Takes two arguments in order, the module and then the bean. JMX_59 is the one-argument form
	 * for a single name.
	 */
	public final static String JMX_55_MSG = "Cannot build the query name for the module {0} and the bean {1}.";

	public static int JMX_56;
	public final static Level JMX_56_LEVEL = Level.SEVERE;
	/**
	 * Takes no argument and covers both no match and several matches. JMX_122 and JMX_140 split
	 * those two cases and name the server or the pattern.
	 */
	public final static String JMX_56_MSG = "Could not find exactly one matching JMS resource MBean.";

	public static int JMX_59;
	public final static Level JMX_59_LEVEL = Level.SEVERE;
	public final static String JMX_59_MSG = "Cannot build the query name for {0}.";

	public static int JMX_60;
	public final static Level JMX_60_LEVEL = Level.WARNING;
	public final static String JMX_60_MSG = "Registering the MLet service failed, so no MBean is loaded from URLs.";

	public static int JMX_122;
	public final static Level JMX_122_LEVEL = Level.SEVERE;
	public final static String JMX_122_MSG = "No matching JMS resource MBean exists on the server {0}.";

	public static int JMX_132;
	public final static Level JMX_132_LEVEL = Level.INFO;
	public final static String JMX_132_MSG = "The JMX connector server has started at {0}.";

	public static int JMX_133;
	public final static Level JMX_133_LEVEL = Level.FINE;
	/**
	 * The only FINE entry here. Its argument is the place where the persistence units were found.
	 */
	public final static String JMX_133_MSG = "Found persistence units in {0}.";

	public static int JMX_140;
	public final static Level JMX_140_LEVEL = Level.SEVERE;
	public final static String JMX_140_MSG = "More than one MBean matches {0}.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_JMX.class);
	}
}
