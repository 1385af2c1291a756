package jeus.util.properties;

import jeus.util.JeusProperties;

/**
 * Settings of the EJB engine, read once at class initialization.
 */
public class JeusEJBProperties extends JeusProperties {
	/**
	 * The RMISocketFactory class the server installs instead of its own (one that binds to the
	 * server's address); null for the server's.
	 */
	public static final String RMI_SOCKET_FACTORY_CLASS = getSystemProperty("jeus.ejb.rmi.socketfactory", null);

	/**
	 * Passivation timeouts in ms of stateful beans that configure none, and of every bean that
	 * configures none; null when unset.
	 */
	public static final Long EJB_STATEFUL_PASSIVATE_TIMEOUT = getWrapperLongSystemProperty("jeus.ejb.stateful.passivate-timeout");
	public static final Long EJB_PASSIVATE_TIMEOUT = getWrapperLongSystemProperty("jeus.ejb.passivate-timeout");

	/**
	 * Whether IIOP stubs are generated for beans exported over IIOP.
	 */
	public static final boolean RMIC_ENABLE = getBooleanSystemProperty("jeus.ejb.rmic.enable", false);

	/**
	 * Whether references to beans name the server by its address rather than its host name.
	 */
	public static final boolean USE_IP_FOR_DYNAMIC_REF = getBooleanSystemProperty("jeus.ejb.dynamicref.use-ip", false);
}
