/*
 * Static helpers that give JMX proxies for the configuration-agent, J2EE server and JVM MBeans of
 * one named server, or of every live server in the domain or a cluster. Single-server lookups get
 * a connection from MBeanServerConnectionManager2, query the ObjectName through JMXUtility and
 * build a proxy from it. Bulk lookups first build a name-to-connection map of live servers,
 * silently leaving out any server whose connection fails, and hand that map to JMXUtility. The
 * "All" variants add every other configured server to that map with a null connection.
 */
package jeus.management;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;

import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.management.j2ee.J2EEServerMBean;
import jeus.management.j2ee.JVMMBean;
import jeus.server.admin.ManagedServerManager;
import jeus.server.service.internal.ClusterService;
import jeus.server.service.internal.ConfigurationManagerAgentServiceMBean;
import jeus.server.service.internal.JEUSGroupManagementService;

public class AdminMBeanUtility {
	
	/**
	 * Servers whose connection could not be opened are missing from the result, so it can be empty
	 * without any error.
	 */
	public static Collection<ConfigurationManagerAgentServiceMBean> getAliveConfigurationManagerAgentServiceMBeans() {
		Map<String, MBeanServerConnection> connectionMap = getAliveMBeanServerConnectionsInDomain();
		return JMXUtility.getConfigurationManagerAgentServiceProxies(connectionMap, false).values();
	}

	/**
	 * Any JeusManagementException from opening the connection propagates to the caller instead of
	 * being swallowed.
	 */
	public static ConfigurationManagerAgentServiceMBean getConfigurationManagerAgentService(String serverName) throws JeusManagementException {
		MBeanServerConnection connection = getMBeanServerConnection(serverName);
		return JMXUtility.getProxy(connection, 
				JMXUtility.queryConfigurationManagerAgentService(connection, serverName), 
				ConfigurationManagerAgentServiceMBean.class, false);
	}

	public static J2EEServerMBean getJ2EEServerMBean(String serverName) throws JeusManagementException {
		MBeanServerConnection connection = getMBeanServerConnection(serverName);
		return JMXUtility.getProxy(connection, 
				JMXUtility.queryJ2EEServer(connection, serverName), 
				J2EEServerMBean.class, false);
	}

	public static JVMMBean getJVMMBean(String serverName) throws JeusManagementException {
		MBeanServerConnection connection = getMBeanServerConnection(serverName);
		return JMXUtility.getProxy(connection, JMXUtility.queryJVM(connection, serverName),
				JVMMBean.class, false);
	}

	public static Collection<J2EEServerMBean> getAliveJ2EEServerMBeans(String clusterName) throws JeusManagementException {
		return JMXUtility.getJ2EEServerProxies(getAliveMBeanServerConnectionsInCluster(clusterName), false).values();
	}

	/**
	 * The map is a fresh HashMap built per call, so adding entries to it touches no shared state.
	 */
	public static Map<String, J2EEServerMBean> getAllJ2EEServerMBeans(String clusterName) throws JeusManagementException {
		Map<String, MBeanServerConnection> connectionMap = getAliveMBeanServerConnectionsInCluster(clusterName);
		// keySet is a live view, so a name put below also counts as present if it appears again in
		// allServerNames.
		Set<String> aliveServerNames = connectionMap.keySet();
		List<String> allServerNames = ManagedServerManager.allServerNamesInCluster(clusterName);

		for (String serverName : allServerNames) {
			if (!aliveServerNames.contains(serverName))
				connectionMap.put(serverName, null);
		}

		return JMXUtility.getJ2EEServerProxies(connectionMap, false);
	}

	public static Collection<J2EEServerMBean> getAliveJ2EEServerMBeans() throws JeusManagementException {
		return JMXUtility.getJ2EEServerProxies(getAliveMBeanServerConnectionsInDomain(), false).values();
	}

	/**
	 * Same as the cluster variant, but covers every server that ManagedServerManager lists for the
	 * domain.
	 */
	public static Map<String, J2EEServerMBean> getAllJ2EEServerMBeans() throws JeusManagementException {
		Map<String, MBeanServerConnection> connectionMap = getAliveMBeanServerConnectionsInDomain();
		Set<String> aliveServerNames = connectionMap.keySet();
		List<String> allServerNames = ManagedServerManager.allServerNamesInDomain();
		
		for (String serverName : allServerNames) {
			if (!aliveServerNames.contains(serverName))
				connectionMap.put(serverName, null);
		}

		return JMXUtility.getJ2EEServerProxies(connectionMap, false);
	}

	private static MBeanServerConnection getMBeanServerConnection(String serverName) throws JeusManagementException {
		return MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(serverName);
	}
	
	/**
	 * Catches every Throwable per server, so one unreachable server does not abort the whole
	 * lookup.
	 */
	public static Map<String, MBeanServerConnection> getAliveMBeanServerConnectionsInCluster(String clusterName) {
		Map<String, MBeanServerConnection> connectionsInCluster = new HashMap<String, MBeanServerConnection>();
		for (String serverName : ClusterService.getInstance().getAliveServers(clusterName)) {
			try {
				MBeanServerConnection connection = getMBeanServerConnection(serverName);
				connectionsInCluster.put(serverName, connection);
			} catch (Throwable t) {
			}
		}

		return connectionsInCluster;
	}

	/**
	 * Same pattern as the cluster version, with the server list taken from
	 * JEUSGroupManagementService.
	 */
	private static Map<String, MBeanServerConnection> getAliveMBeanServerConnectionsInDomain() {
		HashMap<String, MBeanServerConnection> connectionsInDomain = new HashMap<String, MBeanServerConnection>();
		for (String serverName : JEUSGroupManagementService.getInstance().getAliveServers()) {
			try {
				MBeanServerConnection connection = getMBeanServerConnection(serverName);
				connectionsInDomain.put(serverName, connection);
			} catch (Throwable t) {
			}
		}
		return connectionsInDomain;
	}
}
