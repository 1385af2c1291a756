package jeus.management.remote.security;

import java.util.Map;

import com.sun.jmx.remote.generic.ProfileServer;
import com.sun.jmx.remote.generic.ProfileServerProvider;

/**
 * Found by JMX remote for the "SECURITY" profile on the server side.
 */
public class ServerProvider implements ProfileServerProvider {
	public ProfileServer createProfile(String profile, Map environment) {
		return new JeusSecurityServerHandler();
	}
}
