/*
 * Reads the reference's string addresses, builds the service URL from them, then builds the
 * connector environment from a copy of the naming environment. The subject from putSubject, the
 * optional timeout and the provider packages are added to that environment. JMXConnectorFactory
 * then resolves the jeusmp protocol back to ClientProvider, which builds the connector.
 */
package jeus.management.remote.jeusmp;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import jeus.management.remote.JeusMPUtility;
import jeus.management.remote.security.JeusSecurityClientHandler;

/**
 * Turns the reference that a server binds under mgmt/rmbs/&lt;server&gt; (addresses protocol,
 * host, port, urlPath, checktmout, ipaddr) into an unconnected jeusmp connector. The connector
 * connects with the subject of the naming environment it was looked up with.
 */
public class JeusmpConnectorFactory implements ObjectFactory {
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		Reference ref = (Reference) obj;
		// When both are bound, ipaddr is used ahead of host; host is only the fallback.
		String host = address(ref, "ipaddr");
		if (host == null) {
			host = address(ref, "host");
		}
		// The port address must be present and numeric, otherwise parseInt throws and the lookup
		// fails.
		JMXServiceURL url = new JMXServiceURL(address(ref, "protocol"), host, Integer.parseInt(address(ref, "port")), address(ref, "urlPath"));

		// A copy is made so that putSubject adds the subject without altering the caller's naming
		// environment.
		Hashtable<Object, Object> env = environment == null ? new Hashtable<Object, Object>() : new Hashtable<Object, Object>(environment);
		JeusSecurityClientHandler.putSubject(env);
		Map<String, Object> connectorEnv = new HashMap<String, Object>();
		// The connector environment is keyed by String, so each naming key is converted with
		// toString().
		for (Map.Entry<Object, Object> entry : env.entrySet()) {
			connectorEnv.put(entry.getKey().toString(), entry.getValue());
		}
		// Set only when the reference carries checktmout; otherwise a value already in the naming
		// environment applies, or else JeusMPUtility's default.
		String checkTimeout = address(ref, "checktmout");
		if (checkTimeout != null) {
			connectorEnv.put(JeusMPUtility.CHECK_TIMEOUT, checkTimeout);
		}
		// Without this, JMXConnectorFactory would not find the jeusmp ClientProvider for the
		// protocol.
		connectorEnv.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, JeusMPUtility.PROVIDER_PACKAGES);
		return JMXConnectorFactory.newJMXConnector(url, connectorEnv);
	}

	private static String address(Reference ref, String type) {
		RefAddr addr = ref.get(type);
		return addr == null ? null : (String) addr.getContent();
	}
}
