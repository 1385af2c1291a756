package jeus.management.enterprise.agent;

import java.io.IOException;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import jeus.management.JeusManagementException;

/**
 * Finds the MBeanServer of a server by its JMX manager name for an MEJBUtility, and keeps the
 * connections it opens until closeConnections.
 */
public interface MBeanServerChecker {
	/**
	 * The names of the servers whose connectors are bound; with checkConnection, only those that
	 * can be reached.
	 */
	String[] getRemoteMBeanServerNames(boolean checkConnection) throws MBSCAlreadyClosedException;

	MBeanServerConnection getRemoteMBeanServerConnection(String jmxManagerName) throws JeusManagementException, MBSCAlreadyClosedException;

	JMXConnector getRemoteJMXConnector(String jmxManagerName) throws JeusManagementException, MBSCAlreadyClosedException;

	/**
	 * The MBeanServers of all servers that can be reached.
	 */
	Set<MBeanServerConnection> getRemoteMBeanServers() throws IOException;

	void closeConnections();
}
