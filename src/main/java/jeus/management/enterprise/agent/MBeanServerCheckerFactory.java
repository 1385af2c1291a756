package jeus.management.enterprise.agent;

import java.util.Hashtable;

import javax.management.MBeanServer;

import jeus.security.base.Subject;

/**
 * Makes the {@link MBeanServerChecker} of an MEJBUtility.
 */
public interface MBeanServerCheckerFactory {
	/**
	 * @param localServerName the JMX manager name of this process, or null outside a server
	 * @param localServer     the MBeanServer of this process, or null outside a server
	 * @param subject         the subject that connects to the other servers
	 * @param jndiEnv         the naming environment in which the servers' connectors are bound
	 */
	MBeanServerChecker createMBeanServerChecker(String localServerName, MBeanServer localServer, Subject subject, Hashtable jndiEnv);
}
