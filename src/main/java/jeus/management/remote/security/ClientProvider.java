package jeus.management.remote.security;

import java.util.Map;

import com.sun.jmx.remote.generic.ProfileClient;
import com.sun.jmx.remote.generic.ProfileClientProvider;

/**
 * Found by JMX remote for the "SECURITY" profile on the client side.
 */
public class ClientProvider implements ProfileClientProvider {
	@SuppressWarnings("unchecked")
	public ProfileClient createProfile(String profile, Map environment) {
		return new JeusSecurityClientHandler(environment);
	}
}
