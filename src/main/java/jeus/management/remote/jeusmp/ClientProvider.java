/*
 * Checks the URL protocol and passes each jeusmp URL to JeusMPUtility, which returns an
 * unconnected GenericConnector that uses the SECURITY profile.
 */
package jeus.management.remote.jeusmp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

import jeus.management.remote.JeusMPUtility;

/**
 * The provider that JMXConnectorFactory finds for "service:jmx:jeusmp://host:port/path" URLs
 * when jmx.remote.protocol.provider.pkgs names {@link JeusMPUtility#PROVIDER_PACKAGES}.
 */
public class ClientProvider implements JMXConnectorProvider {
	public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException {
		// Any other protocol, e.g. "rmi", is rejected with MalformedURLException instead of being
		// given a jeusmp connector.
		if (!JeusMPUtility.PROTOCOL.equals(serviceURL.getProtocol())) {
			throw new MalformedURLException("Protocol not " + JeusMPUtility.PROTOCOL + ": " + serviceURL.getProtocol());
		}
		return JeusMPUtility.newJeusMPConnector(serviceURL, environment);
	}
}
