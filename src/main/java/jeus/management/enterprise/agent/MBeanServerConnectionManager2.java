package jeus.management.enterprise.agent;

import java.net.MalformedURLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXServiceURL;

import jeus.management.JeusManagementException;
import jeus.management.remote.JeusMPUtility;
import jeus.server.JeusEnvironment;
import jeus.util.HostInfo;
import jeus.util.JeusRuntimeException;
import jeus.util.properties.JeusJMXPropertyValues;

/**
 * The MBean server connections of this server: its own MBeanServer, and one connection per other
 * server, made to the default jeusmp connector on that server's base listener.
 */
public class MBeanServerConnectionManager2 {
	private static final String URL_PATH = "/JeusMBeanServer";
	private static final MBeanServerConnectionManager2 instance = new MBeanServerConnectionManager2();

	private volatile MBeanServer localMBeanServer;
	private final ConcurrentMap<HostInfo, MBeanServerConnectionWrapper2> wrappers = new ConcurrentHashMap<HostInfo, MBeanServerConnectionWrapper2>();

	public static MBeanServerConnectionManager2 getInstance() {
		return instance;
	}

	public void putLocalMBeanServer(MBeanServer server) {
		localMBeanServer = server;
	}

	public MBeanServer getLocalMBeanServer() {
		return localMBeanServer;
	}

	/**
	 * The connection to the server listening at hostInfo. It connects when first used.
	 */
	public MBeanServerConnection get(HostInfo hostInfo) {
		MBeanServerConnectionWrapper2 wrapper = wrappers.get(hostInfo);
		if (wrapper != null) {
			return wrapper.proxy;
		}
		JMXServiceURL url;
		try {
			url = new JMXServiceURL(JeusMPUtility.PROTOCOL, hostInfo.getHostname(), hostInfo.getPort(), URL_PATH);
		} catch (MalformedURLException e) {
			throw new JeusRuntimeException(e);
		}
		wrapper = new MBeanServerConnectionWrapper2(url);
		MBeanServerConnectionWrapper2 existing = wrappers.putIfAbsent(hostInfo, wrapper);
		return existing == null ? wrapper.proxy : existing.proxy;
	}

	/**
	 * This server's own MBeanServer for its own name, else the connection to the named server.
	 */
	public MBeanServerConnection getMBeanServerConnection(String serverName) throws JeusManagementException {
		if (serverName.equals(JeusJMXPropertyValues.getJMXManagerName())) {
			return localMBeanServer;
		}
		HostInfo hostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(serverName);
		if (hostInfo == null) {
			throw new JeusManagementException("The address of the server " + serverName + " is unknown");
		}
		return get(hostInfo);
	}

	/**
	 * Closes the connections to other servers; later calls on them fail with
	 * MBSCAlreadyClosedException.
	 */
	public void closeAll() {
		for (HostInfo hostInfo : wrappers.keySet()) {
			MBeanServerConnectionWrapper2 wrapper = wrappers.remove(hostInfo);
			if (wrapper != null) {
				wrapper.close();
			}
		}
	}
}
