/*
 * Opens a connection to a host and port and reaches a named virtual destination behind it.
 * Candidate addresses go into a TreeSet ordered by inetAddressComparator and are tried in that
 * order. Plain and SSL sockets come from JeusSocket; for them, the connect packet from IOHelper is
 * then written under a read timeout, and the one-byte status reply decides between returning the
 * socket and throwing. Channel sockets come from AsynchronousConnector, which is given the virtual
 * ID, and are returned as soon as its future completes. Any failure during the status exchange
 * closes the socket before rethrowing.
 */
package jeus.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jeus.io.protocol.ssl.SSLConfig;
import jeus.net.asynchronous.AsynchronousConnector;
import jeus.util.net.IPAddressFormat;

/**
 * Creates connections to a virtual listener through the JEUS connect protocol.
 */
public class SocketProxy implements SockPassConstants {
	private static final Comparator<InetAddress> inetAddressComparator = new Comparator<InetAddress>() {
		@Override
		public int compare(InetAddress o1, InetAddress o2) {
			String o1Address, o2Address;
			o1Address = o1.getHostAddress();
			o2Address = o2.getHostAddress();

			if (IPAddressFormat.isIPv4LiteralAddress(o1Address) && IPAddressFormat.isIPv6LiteralAddress(o2Address))
				return -1;
			if (IPAddressFormat.isIPv6LiteralAddress(o1Address) && IPAddressFormat.isIPv4LiteralAddress(o2Address))
				return 1;

			if (o1.isLoopbackAddress() && !o2.isLoopbackAddress())
				return -1;
			if (!o1.isLoopbackAddress() && o2.isLoopbackAddress())
				return 1;

			return o1Address.compareTo(o2Address);
		}
	};

	public static Socket getConnection(String host, int port, String virtualID, int connectionTimeout, boolean isJavaChannel, SSLContext sslContext) throws IOException {
		// This short form binds no local address, passes no SSL config and uses a fixed 20000 ms
		// read timeout.
		return getConnection(host, port, null, 0, virtualID, connectionTimeout, 20000, isJavaChannel, sslContext != null ? sslContext.getSocketFactory() : null, null);
	}
	
	public static Socket getConnection(String host, int port, String localHost, int localPort, String virtualID, int connectionTimeout, boolean isJavaChannel, int readTimeout) throws IOException {
		return getConnection(host, port, localHost, localPort, virtualID, connectionTimeout, readTimeout, isJavaChannel, null, null);
	}

	public static Socket getConnection(String host, int port, String localHost, int localPort, String virtualID, int connectionTimeout, boolean isJavaChannel, int readTimeout,
									   SSLContext sslContext, SSLConfig sslConfig) throws IOException {
		return getConnection(host, port, localHost, localPort, virtualID, connectionTimeout, readTimeout, isJavaChannel, sslContext != null ? sslContext.getSocketFactory() : null, sslConfig);
	}
	
	private static Socket getConnection(String host, int port, String localHost, int localPort, String virtualID,
			int connectionTimeout, int readTimeout, boolean isChannel, SSLSocketFactory sslSocketFactory, SSLConfig sslConfig)
			throws IOException {
		Set<InetAddress> addresses = new TreeSet<>(inetAddressComparator);
		// For a loopback host, every address of every interface that is up becomes a candidate,
		// not only loopback ones; for other hosts, all resolved addresses are used.
		if (host.equalsIgnoreCase("localhost") || InetAddress.getByName(host).isLoopbackAddress()) {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (ni.isUp()) {
					Enumeration<InetAddress> addrs = ni.getInetAddresses();
					while (addrs.hasMoreElements()) {
						InetAddress addr = addrs.nextElement();
						// kept in the order given by inetAddressComparator
						addresses.add(addr);
					}
				}
			}
		} else {
			Collections.addAll(addresses, InetAddress.getAllByName(host));
		}
		
		Socket socket = null;
		// For non-channel sockets, the first successful connect ends the loop; an IOException from
		// any attempt is ignored and the next address is tried.
		for (InetAddress address : addresses) {
			try {
				if (!isChannel) {
					socket = JeusSocket.getConnection(address.getHostAddress(), port, localHost, localPort, connectionTimeout, isChannel,
							sslSocketFactory, sslConfig);
					break;
				}

				Future<SocketChannel> socketChannelFuture = AsynchronousConnector.connect(address.getHostAddress(), port, virtualID, localHost, localPort);
				try {
					SocketChannel socketChannel;
					// A non-positive connection timeout waits for the future without limit.
					if (connectionTimeout > 0) {
						socketChannel = socketChannelFuture.get(connectionTimeout, TimeUnit.MILLISECONDS);
					} else {
						socketChannel = socketChannelFuture.get();
					}
					socket = socketChannel.socket();
					// Channel sockets leave here with readTimeout applied as given, where 0 means
					// no limit; the status exchange below is not done for them.
					socket.setSoTimeout(readTimeout);
					
					return socket;
				} catch (InterruptedException e) {
					// A failed, interrupted or timed-out attempt is cancelled; an interrupt keeps
					// the thread's interrupt status and stops trying, otherwise the next address is tried.
					socketChannelFuture.cancel(true);
					Thread.currentThread().interrupt();
					break;
				} catch (ExecutionException e) {
					socketChannelFuture.cancel(true);
				} catch (TimeoutException e) {
					socketChannelFuture.cancel(true);
				}
			} catch (IOException ignore) {
			}
		}
		// A null socket here means that no attempt produced a connection.
		if (socket == null) {
			throw new IOException(String.format("Connection failed. host:%s, port:%d, virtual id:%s", host, port, virtualID));
		}
		
		try {
			// A non-positive read timeout becomes 20000 ms while the reply is awaited; the earlier
			// timeout is restored only on success.
			if (readTimeout <= 0)
				readTimeout = 20000;
			int beforeSoTimeout = socket.getSoTimeout();
			socket.setSoTimeout(readTimeout);
			
			OutputStream out = socket.getOutputStream();
			byte buf[] = IOHelper.makeJeusProtocolConnectPacket(virtualID);
			out.write(buf);
			out.flush();
			
			
			InputStream in = socket.getInputStream();
			// read returns -1 at end of stream, which falls to the default case like any other
			// unexpected value; if no byte arrives within the read timeout, a timeout exception
			// reaches the catch below.
			int status = in.read();
			switch (status) {
			case SOCKPASS_SUCCESS:
				socket.setSoTimeout(beforeSoTimeout);
				return socket;
			case SOCKPASS_DEST_NOT_FOUND:
				// Status 2 means the virtual ID is unknown at the listener; every other value,
				// SOCKPASS_FAIL included, is reported as an inactive listener.
				throw new DestinationNotFoundException(String.format("jeus://%s:%d/%s", host, port, virtualID));
			default:
				throw new VirtualListenerInactiveException(String.format("jeus://%s:%d/%s", host, port, virtualID));
			}
		} catch (IOException ie) {
			// Closes the socket on an I/O failure of the exchange so that no half-negotiated
			// connection is left open.
			closeSocket(socket);
			throw ie;
		}
	}

	/**
	 * Shuts down both directions and then closes, ignoring every error; null is skipped.
	 */
	private static void closeSocket(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.shutdownInput();
		} catch (Exception ignore) {
		}
		try {
			socket.shutdownOutput();
		} catch (Exception ignore) {
		}
		try {
			socket.close();
		} catch (Exception ignore) {
		}
	}
}
