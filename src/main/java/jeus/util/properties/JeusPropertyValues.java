package jeus.util.properties;

/**
 * Values about system properties themselves.
 */
public class JeusPropertyValues {
	/**
	 * The JDK system properties of a launcher that its server processes get too, unless the
	 * server's JVM options set them. (Properties starting "jeus." are passed on anyway.)
	 */
	public static final String[] propertiesForContainer = { "java.rmi.server.hostname",
			"java.net.preferIPv4Stack", "java.net.preferIPv6Addresses", "java.util.logging.config.file",
			"org.omg.CORBA.ORBClass" };
}
