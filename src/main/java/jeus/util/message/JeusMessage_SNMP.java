package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "SNMP" module: the SNMP agent that JMXManager starts and stops.
 */
public class JeusMessage_SNMP extends JeusMessage {
	public final static String moduleName = "SNMP";

	public static int SNMP_1;
	public final static Level SNMP_1_LEVEL = Level.SEVERE;
	public final static String SNMP_1_MSG = "Starting the SNMP agent failed.";

	public static int SNMP_2;
	public final static Level SNMP_2_LEVEL = Level.WARNING;
	public final static String SNMP_2_MSG = "Stopping the SNMP agent failed.";

	public static int SNMP_50;
	public final static Level SNMP_50_LEVEL = Level.WARNING;
	public final static String SNMP_50_MSG = "The SNMP agent is not started because the license edition does not include it.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_SNMP.class);
	}
}
