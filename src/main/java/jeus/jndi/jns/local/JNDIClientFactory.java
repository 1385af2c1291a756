package jeus.jndi.jns.local;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import jeus.jndi.jns.common.NamingServerException;
import jeus.net.impl.NodeInfo;
import jeus.server.JeusEnvironment;
import jeus.util.HostInfo;
import jeus.util.net.NetworkConstants;
import jeus.util.properties.JeusJNDIProperties;

/**
 * Chooses the naming client for a context environment. Inside a server, a context without a
 * provider URL or with the server's own address uses the in-process client (unless
 * jeus.jndi.useRemoteContext is set); every other provider URL ("host:port", with an optional
 * "scheme://" in front) gets the remote client of that naming server. A client set with
 * setJNDIClient (an embedded container) serves the contexts without a provider URL.
 */
public class JNDIClientFactory {
	private static volatile JNDIClient jndiClient;

	public static JNDIClient getJNDIClient() {
		return jndiClient;
	}

	public static void setJNDIClient(JNDIClient client) {
		jndiClient = client;
	}

	public static JNDIClient getJNDIClient(Hashtable env, boolean checkFailList) throws NamingException {
		String url = env == null ? null : (String) env.get(Context.PROVIDER_URL);
		if (url != null) {
			url = url.trim();
			int scheme = url.indexOf("://");
			if (scheme >= 0) url = url.substring(scheme + 3);
			if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
		}
		boolean inServer = JeusEnvironment.isRunningInServer() && !JeusJNDIProperties.USE_REMOTE_CONTEXT;
		if (url == null || url.length() == 0) {
			if (jndiClient != null) return jndiClient;
			if (inServer) return JNDILocalClient.getInstance(env);
			url = NetworkConstants.LOCAL_LOOPBACK_ADDRESS;
		}
		HostInfo hostInfo;
		try {
			hostInfo = HostInfo.fromServerAddressToHostInfo(url);
		} catch (RuntimeException e) {
			throw new NamingServerException("Invalid provider URL " + url, e);
		}
		if (inServer && NetworkConstants.isLocalHost(hostInfo.getHostname())
				&& hostInfo.getPort() == JeusEnvironment.currentServerContext().getLocalServerHostInfo().getPort()) {
			return JNDILocalClient.getInstance(env);
		}
		NodeInfo nodeInfo = new NodeInfo(hostInfo.getHostname(), hostInfo.getPort(), "JNSServer", 0);
		return JNDIRemoteClient.getJNDIClient(nodeInfo, env, checkFailList);
	}
}
