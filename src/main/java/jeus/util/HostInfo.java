/*
 * Holds a host name and port, strips and checks brackets around IPv6 literals, and formats the
 * pair back as "host:port" with the brackets restored. The static parsers split a "host:port"
 * string by choosing among the bracketed-IPv6, bare-literal and last-colon cases, then build the
 * object through the constructor so the same checks run. equals and hashCode compare hosts by the
 * address that NetworkConstants.getByName returns, with the hash cached after a successful lookup.
 */
package jeus.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jeus.util.net.IPAddressFormat;
import jeus.util.net.NetworkConstants;

public class HostInfo {
    private final String hostname;
    private final int port;
    /**
     * True when the stored name, without brackets, is an IPv6 literal; the formatting methods add
     * brackets only in that case.
     */
    private final boolean isIPv6LiteralAddress;

    /**
     * Zero means not yet computed; it is written only after an address lookup succeeds.
     */
    private volatile int hashCode;

    public HostInfo(String hostname) {
        this(hostname, 0);
    }

    /**
     * A null host or a negative port is rejected, while port 0 is allowed, which the one-argument
     * constructor relies on. "[::1]" is stored as "::1", and bracketed text that is not an IPv6
     * literal is rejected; an unbracketed "::1" is also marked as IPv6.
     */
    public HostInfo(String hostname, int port) {
        if (hostname == null) {
            throw new IllegalArgumentException("Invalid host " + hostname);
        }

        if (port < 0) {
            throw new IllegalArgumentException("Invalid port " + port);
        }

        if (hostname.startsWith("[")) {
            if (!hostname.endsWith("]")) {
                throw new IllegalArgumentException("Invalid ipv6 expression " + hostname);
            }
            this.hostname = hostname.substring(1, hostname.length() - 1);
            isIPv6LiteralAddress = IPAddressFormat.isIPv6LiteralAddress(this.hostname);
            if (!isIPv6LiteralAddress) {
                throw new IllegalArgumentException("Invalid ipv6 expression " + hostname);
            }
        } else {
            this.hostname = hostname;
            isIPv6LiteralAddress = IPAddressFormat.isIPv6LiteralAddress(this.hostname);
        }
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public String getQualifiedHostName() {
        if (isIPv6LiteralAddress) {
            return "[" + hostname + "]";
        }
        return hostname;
    }

    /**
     * 통신을 위한 포트.
     */
    public int getPort() {
        return port;
    }

    /**
     * Always includes the port, unlike toString: ("::1", 8080) gives "[::1]:8080" and ("host", 0)
     * gives "host:0".
     */
    public String composeServerAddress() {
        if (isIPv6LiteralAddress) {
            return "[" + hostname + "]" + ":" + port;
        }
        return hostname + ":" + port;
    }

    private boolean isIpAddress(String host) {
        return host.contains(".") || host.contains("[") || host.contains(":");
    }

    /**
     * Returns a hash code value for the object.
     */
    public int hashCode() {
        // Starts at 17*31 + port, so port 9736 gives 527 + 9736 = 10263 before the address hash is
        // mixed in. If the lookup fails, that partial value is returned without being cached, and
        // the lookup is tried again on the next call.
        int result = hashCode;
        if (result == 0) {
            result = 17;
            result = 31 * result + port;

            try {
                InetAddress address = NetworkConstants.getByName(hostname);
                result = 31 * result + address.hashCode();
                hashCode = result;
            } catch (UnknownHostException ignore) {
            }
        }
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HostInfo other = (HostInfo) obj;

        // The port is compared first; identical host strings are equal without a lookup. Otherwise
        // both names are resolved, and any failure during resolution makes the hosts unequal.
        if (port != other.port) {
            return false;
        }

        String thisHost = hostname;
        String otherHost = other.hostname;

        if (thisHost.equals(otherHost)) {
            return true;
        } else {
            try {
                InetAddress thisInetAddress = NetworkConstants.getByName(thisHost);
                InetAddress otherInetAddres = NetworkConstants.getByName(otherHost);

                return thisInetAddress.equals(otherInetAddres);
            } catch (Throwable t) {
                return false;
            }
        }
    }

    /**
     * Omits a zero port, unlike composeServerAddress.
     */
    public String toString() {
        if (port != 0) {
            return hostname + ":" + port;
        } else {
            return hostname;
        }
    }

    public static String composeServerAddress(String hostname, int port) {
        return new HostInfo(hostname, port).composeServerAddress();
    }

    public static String fromServerAddress(String hostAndPort) {
        HostInfo hostInfo = fromServerAddressToHostInfo(hostAndPort);

        return hostInfo.composeServerAddress();
    }

    public static String fromServerAddress(String hostAndPort, int defaultPort) {
        HostInfo hostInfo = fromServerAddressToHostInfo(hostAndPort, defaultPort);

        return hostInfo.composeServerAddress();
    }

    /**
     * Splits host from port. "[::1]:9736" gives host "::1" and port 9736, while "[::1]" takes
     * defaultPort. A bare IPv6 or IPv4 literal takes defaultPort, since colons in IPv6 belong to
     * the address. A non-numeric port throws NumberFormatException.
     */
    public static HostInfo fromServerAddressToHostInfo(String hostAndPort, int defaultPort) {
        String host;
        int port;
        if (hostAndPort.startsWith("[")) {
            if (!hostAndPort.contains("]")) {
                throw new IllegalArgumentException("Invalid ipv6 expression");
            }

            int index = hostAndPort.lastIndexOf("]");

            if (!IPAddressFormat.isIPv6LiteralAddress(hostAndPort.substring(1, index))) {
                throw new IllegalArgumentException("Invalid ipv6 expression");
            }

            host = hostAndPort.substring(1, index);
            // The port is looked for only after the closing bracket, and it is read from the last
            // colon in the string.
            if (hostAndPort.indexOf(":", index + 1) >= 0) {
                port = Integer.parseInt(hostAndPort.substring(hostAndPort.lastIndexOf(":") + 1));
            } else {
                port = defaultPort;
            }
        } else if (IPAddressFormat.isIPv6LiteralAddress(hostAndPort)) {
            host = hostAndPort;
            port = defaultPort;
        } else if (IPAddressFormat.isIPv4LiteralAddress(hostAndPort)) {
            host = hostAndPort;
            port = defaultPort;
        } else {
            int index = hostAndPort.lastIndexOf(":");
            // "host:80" gives "host" and 80. A host part that still contains a colon, as in
            // "a:b:80", is rejected. index > 0 means a leading colon such as ":80" is kept whole
            // as the host, with defaultPort.
            if (index > 0) {
                host = hostAndPort.substring(0, index);
                if (IPAddressFormat.isIPv6LiteralAddress(host) || host.contains(":")) {
                    throw new IllegalArgumentException("Invalid ipv6 expression " + hostAndPort);
                }
                port = Integer.parseInt(hostAndPort.substring(index + 1));
            } else {
                host = hostAndPort;
                port = defaultPort;
            }
        }

        return new HostInfo(host, port);
    }

    public static HostInfo fromServerAddressToHostInfo(String hostAndPort) {
        return fromServerAddressToHostInfo(hostAndPort, EnvironmentCall.getJeusBasePort());
    }
}
