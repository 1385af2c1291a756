/*
 * Blocking acceptor. The constructor makes the server socket, applies any SSL settings and binds
 * it, so a bind error comes out of the constructor before start. run hands each accepted socket to
 * the listener on the acceptor thread, and stop ends the loop by closing the server socket.
 */
package jeus.io.impl.blocking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import jeus.io.SingleAcceptor;
import jeus.io.SocketListener;
import jeus.io.protocol.ssl.SSLConfig;
import jeus.net.log.JeusMessage_Network;

/**
 * Blocking accept loop over a ServerSocket, an SSL one when an SSL context is given.
 */
public class SocketAcceptor extends SingleAcceptor {
	private final ServerSocket serverSocket;
	private final SocketListener listener;

	public SocketAcceptor(InetAddress listenHost, int listenPort, SocketListener listener, SSLContext sslContext,
			SSLConfig sslConfig, int backlog) throws IOException {
		this.serverSocket = sslContext != null ? sslContext.getServerSocketFactory().createServerSocket() : new ServerSocket();
		// The settings go on before initServerSocket binds the socket.
		if (sslConfig != null) {
			sslConfig.setSSLPropertiesOnServerSocket((SSLServerSocket) serverSocket);
		}
		this.listener = listener;
		initServerSocket(listenHost, listenPort, serverSocket, backlog);
	}

	public void run() {
		while (isRunning()) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();
				// If stop came while accept was returning, the new socket is closed instead of
				// handed over.
				if (!isRunning()) {
					socket.close();
					return;
				}
				if (logger.isLoggable(JeusMessage_Network._5_LEVEL)) {
					logger.log(JeusMessage_Network._5_LEVEL, JeusMessage_Network._5, socket);
				}
				listener.onSocket(socket);
				acceptSucceed();
			} catch (IOException e) {
				// A socket that was accepted but that the listener failed on is closed here, so it
				// does not stay open.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ignore) {
					}
				}
				// After stop, the exception from the closed server socket ends the loop and is not
				// counted as a failure.
				if (!isRunning()) {
					return;
				}
				acceptFailed(e);
			}
		}
	}

	@Override
	protected void destroyInternal() {
		try {
			serverSocket.close();
		} catch (IOException ignore) {
		}
	}
}
