package jeus.net;

/**
 * Splits an address "jeus://host:port/virtualID" into {host, port, virtualID}. The scheme and the
 * virtual id are optional (a missing id gives null); an IPv6 host is written in brackets.
 */
public class SocketIDParser {
	public static String[] parse(String address) {
		String rest = address.startsWith("jeus://") ? address.substring("jeus://".length()) : address;
		String virtualID = null;
		int slash = rest.indexOf('/');
		if (slash >= 0) {
			virtualID = slash + 1 < rest.length() ? rest.substring(slash + 1) : null;
			rest = rest.substring(0, slash);
		}
		int colon = rest.lastIndexOf(':');
		if (colon < 0 || rest.endsWith("]")) {
			throw new IllegalArgumentException("No port in the address " + address);
		}
		String host = rest.substring(0, colon);
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		return new String[] { host, rest.substring(colon + 1), virtualID };
	}
}
