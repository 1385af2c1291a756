/*
 * Opens an outbound client socket of one of three kinds: the socket of a new SocketChannel, an SSL
 * socket from the given factory, or a plain Socket. The address-based getConnection creates the
 * socket and may resize its send buffer from JeusNetProperties. It then binds, connects, and for
 * SSL completes the handshake, so the caller gets a connected socket. Any IOException or
 * RuntimeException along the way closes the half-built socket through destroySocket and rethrows
 * the same exception.
 */
package jeus.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jeus.io.protocol.ssl.SSLConfig;
import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class JeusSocket {
	private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger(JeusSocket.class);

	public static Socket getConnection(String remoteHost, int remotePort, String localHost, int localPort,
			int connectTimeout, boolean isChannel, SSLSocketFactory sslSocketFactory, SSLConfig sslConfig) throws IOException {
		return getConnection(new InetSocketAddress(remoteHost, remotePort), IOHelper.makeLocalInetSocketAddress(localHost, localPort),
				connectTimeout, isChannel, sslSocketFactory, sslConfig);
	}

	public static Socket getConnection(SocketAddress remoteAddress, SocketAddress localAddress, int connectTimeout, boolean isChannel,
			SSLSocketFactory sslSocketFactory, SSLConfig sslConfig) throws IOException {
		// A negative timeout becomes 0, which Socket.connect treats as waiting without limit.
		if (connectTimeout < 0) {
			connectTimeout = 0;
		}
		Socket socket = null;

		try {
			// The channel branch wins over SSL: with isChannel true, the SSL factory and config
			// are ignored and no handshake happens.
			if (isChannel) {
				SocketChannel channel = SocketChannel.open();
				socket = channel.socket();
			} else if (sslSocketFactory != null) {
				socket = sslSocketFactory.createSocket();
				if (sslConfig != null) {
					sslConfig.setSSLPropertiesOnSocket((SSLSocket) socket);
					((SSLSocket) socket).setUseClientMode(true);
				}
			} else {
				socket = new Socket();
			}

			// TCP Socket
			int newValue = JeusNetProperties.SOCKET_SEND_BUFFER_SIZE;
			// Only a positive property value changes the buffer; the log compares the old size
			// with what the socket reports afterwards, which may differ from the request.
			if (newValue > 0) {
				int prev = socket.getSendBufferSize();
				socket.setSendBufferSize(newValue);
				if (logger.isLoggable(JeusMessage_Network._12_LEVEL) && prev != newValue)
					logger.log(JeusMessage_Network._12_LEVEL, JeusMessage_Network._12, remoteAddress, prev, socket.getSendBufferSize());
			}

			// Binding has to precede connect; with a null local address, connect picks the local
			// port itself.
			if (localAddress != null)
				socket.bind(localAddress);

			if (JeusNetProperties.SOCKET_CONNECT_WITHOUT_TIMEOUT)
				socket.connect(remoteAddress);
			else
				socket.connect(remoteAddress, connectTimeout);

			// Channel sockets are put in blocking mode so that the socket's own streams can be
			// used on them.
			if (isChannel)
				socket.getChannel().configureBlocking(true);

			// The handshake runs after connect inside the try, so handshake failures also reach
			// the cleanup below.
			if (!isChannel && sslSocketFactory != null)
				((SSLSocket) socket).startHandshake();

			return socket;
		} catch (InterruptedIOException iie) {
			destroySocket(socket);
			throw iie;
		} catch (IOException ioe) {
			destroySocket(socket);
			throw ioe;
		} catch (RuntimeException re) {
			destroySocket(socket);
			throw re;
		}
	}

	/**
	 * Shuts down each direction and then closes, swallowing every error so that the caller's
	 * original exception is the one that propagates; a null socket means creation itself failed
	 * and is skipped.
	 */
	private static void destroySocket(Socket socket) {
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
