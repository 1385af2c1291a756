package jeus.management.remote;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.GenericConnector;
import javax.management.remote.generic.GenericConnectorServer;

import jeus.management.JeusAuthenticatorImpl;
import jeus.management.JeusMBeanServerAccessController;
import jeus.management.remote.jeusmp.UnifiedTransportConnection;
import jeus.management.remote.jeusmp.UnifiedTransportConnectionServer;
import jeus.management.remote.security.JeusSecurityClientHandler;
import jeus.net.impl.NodeInfo;
import jeus.server.JeusEnvironment;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.HostInfo;
import jeus.util.properties.JeusJMXProperties;
import jeus.util.properties.JeusJMXPropertyValues;

/**
 * Builds both ends of the "jeusmp" JMX connector: a generic connector server whose connections
 * are virtual listeners of a unified listener (the URL path is the virtual ID), and the client
 * connector that reaches it. Both ends run the "SECURITY" profile, which carries the client's
 * subject to the server, where {@link JeusAuthenticatorImpl} logs it in.
 */
public class JeusMPUtility {
	public static final String PROTOCOL = "jeusmp";

	/**
	 * The packages under which JMX remote finds the jeusmp connector provider and the SECURITY
	 * profile providers.
	 */
	public static final String PROVIDER_PACKAGES = "jeus.management.remote";

	/**
	 * Environment key of the read timeout, in milliseconds, of a client connection.
	 */
	public static final String CHECK_TIMEOUT = "jeus.jmx.checktmout";

	private static final String PROFILES = "jmx.remote.profiles";
	private static final String PROFILE_PROVIDER_PKGS = "jmx.remote.profile.provider.pkgs";

	/**
	 * Starts a jeusmp connector server for the server's MBeanServer on the named listener, or on
	 * the server's base listener when listenerRef is null.
	 */
	public static JMXConnectorServer exportJeusMPConnector(String listenerRef, String urlPath) throws IOException {
		UnifiedTransportServer transportServer;
		if (listenerRef == null) {
			HostInfo hostInfo = JeusEnvironment.currentServerContext().getLocalServerHostInfo();
			transportServer = UnifiedTransportServer.getUnifiedTransportServer(new NodeInfo(hostInfo.getHostname(), hostInfo.getPort(), urlPath, 0));
		} else {
			transportServer = UnifiedTransportServer.getUnifiedTransportServer(listenerRef);
		}
		if (transportServer == null) {
			throw new IOException("No listener " + (listenerRef == null ? "on the base port" : listenerRef) + " serves the JMX connector " + urlPath);
		}
		InetSocketAddress address = transportServer.getAddress();
		JMXServiceURL url = new JMXServiceURL(PROTOCOL, address.getAddress().getHostAddress(), address.getPort(), urlPath);

		Map<String, Object> env = new HashMap<String, Object>();
		env.put(GenericConnectorServer.MESSAGE_CONNECTION_SERVER, new UnifiedTransportConnectionServer(url, transportServer));
		env.put(PROFILES, JeusSecurityClientHandler.PROFILE);
		env.put(PROFILE_PROVIDER_PKGS, PROVIDER_PACKAGES);
		env.put(JMXConnectorServer.AUTHENTICATOR, new JeusAuthenticatorImpl());

		JMXConnectorServer connectorServer = new GenericConnectorServer(env, JeusJMXPropertyValues.mBeanServer);
		connectorServer.setMBeanServerForwarder(new JeusMBeanServerAccessController());
		connectorServer.start();
		return connectorServer;
	}

	/**
	 * An unconnected jeusmp connector for the URL. The environment gives the subject to connect
	 * with (see {@link JeusSecurityClientHandler#putSubject}) or jmx.remote.credentials, and may
	 * give the read timeout under {@link #CHECK_TIMEOUT}.
	 */
	public static JMXConnector newJeusMPConnector(JMXServiceURL url, Map<String, ?> env) {
		Map<String, Object> connectorEnv = new HashMap<String, Object>(env);
		Object checkTimeout = env.get(CHECK_TIMEOUT);
		int timeout = checkTimeout == null ? JeusJMXProperties.CHECK_TIMEOUT : Integer.parseInt(checkTimeout.toString());
		connectorEnv.put(GenericConnector.MESSAGE_CONNECTION, new UnifiedTransportConnection(url.getHost(), url.getPort(), url.getURLPath(), timeout));
		connectorEnv.put(PROFILES, JeusSecurityClientHandler.PROFILE);
		connectorEnv.put(PROFILE_PROVIDER_PKGS, PROVIDER_PACKAGES);
		return new GenericConnector(connectorEnv);
	}
}
