/*
 * Builds login cache keys from a domain and server name or from a host and port. Equality and
 * hashing use the joined text prefix:postfix, so keys with the same text match whichever
 * constructor made them.
 */
package jeus.security.util;

import jeus.util.net.NetworkConstants;

/**
 * Represent a key of LoginCache.
 */
public class LoginCacheKey {
	private String   prefix;
	private String   postfix;

	/**
	 * LoginCacheKey for Target is server
	 */
	public LoginCacheKey(String domainName, String serverName) {
		prefix = domainName;
		postfix = serverName;
	}

	/**
	 * LoginCacheKey for Target is address
	 */
	public LoginCacheKey(String host, int port) {
		// Local host spellings are folded to localhost, so localhost or the local host name with
		// port 9736 both give localhost:9736.
		prefix = getHost(host);
		postfix = String.valueOf(port);
	}

	/**
	 * This initializer runs before any constructor body, so the list is ready when the host/port
	 * constructor calls getHost.
	 */
	private String[] localhostRepresentations = new String[] { "localhost",
			NetworkConstants.LOCAL_LOOPBACK_ADDRESS, NetworkConstants.LOCAL_HOSTADDRESS,
			NetworkConstants.LOCAL_HOSTNAME };

	private String getHost(String host) {
		for (String representation : localhostRepresentations) {
			if (host.equals(representation)) {
				return "localhost";
			}
		}
		return host;
	}

	@Override
	public boolean equals(Object another) {
		if (another instanceof LoginCacheKey) {
			return toString().equals(another.toString());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	public String getKeyPrefix() {
		return prefix;
	}

	public String getKeyPostfix() {
		return postfix;
	}

	@Override
	public String toString() {
		return prefix + ":" + postfix;
	}
}
