/*
 * Works out once, at class load, the addresses this host uses to name itself and publishes them as
 * mutable statics. The first accepted address becomes LOCAL_INETADDRESS and every accepted one is
 * added to LOCAL_INETADDRESSES. setLocalInetAddress can later replace the primary address.
 * getByName and isLocalHost compare host strings against whatever values are current.
 */
package jeus.util.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import jeus.util.logging.JeusLogger;

public class NetworkConstants {

	public static final String LOCAL_LOOPBACK_ADDRESS;

	public static final String LOCAL_LOOPBACK_HOSTNAME = "localhost";

	public static InetAddress LOCAL_LOOPBACK_INETADDRESS;
	
	public static InetAddress LOCAL_INETADDRESS;

	public static Set<InetAddress> LOCAL_INETADDRESSES;

	/**
	 * Stays 0 until setLocalInetAddress records a bound port.
	 */
	public static int LOCAL_BASEPORT;

	public static String LOCAL_HOSTADDRESS;

	public static String LOCAL_HOSTNAME;

	static {
		try {
			// getByName(null) returns a loopback address.
			LOCAL_LOOPBACK_INETADDRESS = InetAddress.getByName(null);
		} catch (UnknownHostException e) {
			// should never happen
		}
		LOCAL_LOOPBACK_ADDRESS = LOCAL_LOOPBACK_INETADDRESS.getHostAddress();

		// The local InetAddress is resolved as follows:
		// 1) the first non-loopback InetAddress resolved by the local host name,
		// if there is none,
		// 2) the first suitable address of the network interfaces,
		// 3) otherwise the loopback address.
		InetAddress[] addresses = null;

		// A HashSet keeps no order, so the primary address is taken from the lookup order, not
		// from this set.
		LOCAL_INETADDRESSES = new HashSet<InetAddress>();

		try {
			addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException uhe) {
			// should check hosts file
			JeusLogger
					.getLogger("jeus.util.net")
					.warning(
							"[NetworkConfiguration] Fail to get local hostname, check hosts file");
		}
		
		if (addresses != null) {
			for (InetAddress address : addresses) {
				// Wildcard and loopback entries are skipped, so a host name that maps only to
				// loopback falls through to the interface scan.
				if (address.isAnyLocalAddress() || address.isLoopbackAddress())
					continue;
				if (LOCAL_INETADDRESS == null) {
					LOCAL_INETADDRESS = address;
				}
				LOCAL_INETADDRESSES.add(address);
			}
		}

		// In case no host name is set or the host name is abnormal
		if (LOCAL_INETADDRESS == null) {
			// Boolean.valueOf gives false when the property is unset.
			boolean preferIPv6Address = Boolean.valueOf(System.getProperty("java.net.preferIPv6Addresses"));
			try {
				Enumeration<NetworkInterface> interfaces = NetworkInterface
						.getNetworkInterfaces();
				while (interfaces.hasMoreElements()) {
					NetworkInterface networkInterface = interfaces
							.nextElement();
					Enumeration<InetAddress> inetAddresses = networkInterface
							.getInetAddresses();
					while (inetAddresses.hasMoreElements()) {
						InetAddress address = inetAddresses.nextElement();
						// IPv6 addresses are skipped unless java.net.preferIPv6Addresses is true.
						if ((!preferIPv6Address && (address instanceof Inet6Address)) || address.isAnyLocalAddress()
								|| address.isLoopbackAddress()) {
							continue;
						}
						if (LOCAL_INETADDRESS == null) {
							LOCAL_INETADDRESS = address;
						}
						LOCAL_INETADDRESSES.add(address);
					}
				}
			} catch (SocketException e) {
				// should never happen
				JeusLogger
						.getLogger("jeus.util.net")
						.warning(
								"[NetworkConfiguration] Local InetAddress was set to Loopback Address");
			}
		}
		if (LOCAL_INETADDRESS == null) {
			LOCAL_INETADDRESS = LOCAL_LOOPBACK_INETADDRESS;
			// The set ends up holding only the loopback address, which keeps it consistent with
			// the primary.
			LOCAL_INETADDRESSES.clear();
			LOCAL_INETADDRESSES.add(LOCAL_INETADDRESS);
		}
		// The host name comes from the chosen address, which may need a reverse lookup.
		LOCAL_HOSTADDRESS = LOCAL_INETADDRESS.getHostAddress();
		LOCAL_HOSTNAME = LOCAL_INETADDRESS.getHostName();
	}

	/**
	 * The port is always recorded, but the address replaces the primary only when it is neither
	 * wildcard nor loopback; earlier addresses stay in the set.
	 */
	public static void setLocalInetAddress(InetSocketAddress socketAddress) {
		InetAddress inetAddress = socketAddress.getAddress();
		LOCAL_BASEPORT = socketAddress.getPort();

		if (!inetAddress.isAnyLocalAddress()
				&& !inetAddress.isLoopbackAddress()) {
			LOCAL_INETADDRESS = inetAddress;
			LOCAL_INETADDRESSES.add(inetAddress);

			LOCAL_HOSTADDRESS = LOCAL_INETADDRESS.getHostAddress();
			LOCAL_HOSTNAME = LOCAL_INETADDRESS.getHostName();
		}
	}
	
	/**
	 * Any local name, including "localhost", returns the non-loopback primary address instead of
	 * being resolved.
	 */
	public static InetAddress getByName(String host) throws UnknownHostException {
		if (isLocalHost(host)) {
			return LOCAL_INETADDRESS;
		}
		return InetAddress.getByName(host);
	}
	
	/**
	 * Uses exact, case-sensitive string comparison against the four current values, with no name
	 * resolution.
	 */
	public static boolean isLocalHost(String host) {
		return host.equals(LOCAL_HOSTADDRESS)
				|| host.equals(LOCAL_HOSTNAME)
				|| host.equals(LOCAL_LOOPBACK_ADDRESS)
				|| host.equals(LOCAL_LOOPBACK_HOSTNAME);
	}
}
