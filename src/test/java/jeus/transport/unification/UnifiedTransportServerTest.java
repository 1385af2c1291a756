/*
 * Starts a unified transport server on a free loopback port and checks the one-byte reply it gives
 * to a raw connect packet for each virtual ID. startServer and listener are public so other test
 * classes reuse them. handshake opens a plain socket, writes the packet built by IOHelper and
 * reads one byte back. The test also expects a stopped server to be gone from the by-name lookup.
 */
package jeus.transport.unification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import jeus.net.IOHelper;
import jeus.transport.unification.virtual.VirtualServerTransport;
import jeus.transport.unification.virtual.VirtualTransportListener;

public class UnifiedTransportServerTest {
	/**
	 * A started unified listener on a free loopback port: non-blocking, or SSL (so blocking) with
	 * the key store given.
	 */
	public static UnifiedTransportServer startServer(String name, String sslKeyStore) throws Throwable {
		UnifiedTransportConfig config = new UnifiedTransportConfig();
		config.setName(name);
		config.setHostName("127.0.0.1");
		config.setEnableSSL(sslKeyStore != null);
		config.setSSLKeyStoreFile(sslKeyStore);
		// Port 0 makes the OS pick a free port. The socket is closed right away so that the server
		// can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			config.setPort(free.getLocalPort());
		}
		UnifiedTransportServer server = new UnifiedTransportServer(config);
		server.start();
		return server;
	}

	/**
	 * Builds a listener that reports only the given id and active flag, with no aliases, and
	 * ignores transports and exceptions. That is enough for the server's handshake decision.
	 */
	public static VirtualTransportListener listener(final String id, final boolean active) {
		return new VirtualTransportListener() {
			public String getId() {
				return id;
			}

			public String[] getAliases() {
				return new String[0];
			}

			public String getExposeName() {
				return id;
			}

			public boolean isActive() {
				return active;
			}

			public void onTransport(VirtualServerTransport transport) {
			}

			public void processException() {
			}
		};
	}

	private static int handshake(int port, String id) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// The five-second read timeout keeps a server that never answers from hanging the
			// test.
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(IOHelper.makeJeusProtocolConnectPacket(id));
			// Only the first byte of the reply is read. A value of -1 would mean the stream ended
			// with no reply.
			return socket.getInputStream().read();
		}
	}

	@Test
	void answersVirtualHandshakeByListenerState() throws Throwable {
		UnifiedTransportServer server = startServer("uts-handshake", null);
		server.register(listener("on", true));
		server.register(listener("off", false));
		int port = server.getConfig().getPort();
		try {
			// Each case must get a different first byte: a registered active listener, an ID
			// nobody registered, and a registered inactive listener.
			assertEquals(1, handshake(port, "on"));
			assertEquals(2, handshake(port, "none"));
			assertEquals(100, handshake(port, "off"));
		} finally {
			// preStop runs before stop. Afterwards the name must no longer resolve through
			// getUnifiedTransportServer.
			server.preStop();
			server.stop();
		}
		assertNull(UnifiedTransportServer.getUnifiedTransportServer("uts-handshake"));
	}
}
