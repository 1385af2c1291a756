/*
 * Shared names for the JMX layer: the ObjectName domain and key properties, JNDI and virtual-ID
 * prefixes, the JMXMP service URL prefix, and a pre-built ObjectName for the standard
 * MBeanServerDelegate.
 */
package jeus.management;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JMXConstants {
	public final static String DOMAIN_NAME 						= "JEUS";

	public final static String J2EE_TYPE_KEY 					= "j2eeType";
	public final static String JEUS_TYPE_KEY					= "jeusType";
	public final static String TARGETABLE_KEY 					= "isTargetable";
	public final static String NAME_KEY 						= "name";
	public final static String JMX_MANAGER_KEY 					= "JMXManager";
	public final static String APPLICATION_PACKAGING_TIME_KEY 	= "pkgtime";
	public final static String JEUS_MANAGER_KEY 				= "JeusManager";

	public final static String SERVER_KEY 						= "J2EEServer";
	public final static String DOMAIN_KEY						= "J2EEDomain";
	
	public final static String JNDI_BINDING_PREFIX = "mgmt/rmbs/";
	
	public final static String JEUS_SERVICE_J2EE_TYPE 			= "JeusService";

	public final static String JEUS7_MBEAN_SERVER_VIRTUALID 	= "JeusMBeanServer";
	/**
	 * Built once in the static block; it stays null only if the fixed name fails to parse.
	 */
	public static final ObjectName MBEAN_SERVER_DELEGATE_MBEAN;
	static {
		ObjectName name = null;
		try {
			name = new ObjectName("JMImplementation:type=MBeanServerDelegate");
		} catch (MalformedObjectNameException e) {
		}
		MBEAN_SERVER_DELEGATE_MBEAN	= name;
	}
	
	public final static String UNIFIED_VIRTUALID_PREFIX = "/JEUSMP_";
	
	/**
	 * A JMXServiceURL for the JMXMP protocol is formed by appending host and port to this prefix.
	 */
	public final static String JMX_CONNECTOR_SERVICE_URL_PREFIX	= "service:jmx:jmxmp://";
}
