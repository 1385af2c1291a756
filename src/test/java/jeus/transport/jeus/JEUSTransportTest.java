/*
 * Runs a client and a server of the "jeus" transport over a unified transport server on loopback,
 * once plain and once with SSL. serve binds a transport server to the unified server's port, and
 * each accepted transport gets the shared ANSWERER listener and is started there. config builds
 * the settings for both sides, so both use the same host, port and virtual ID "jt". Each test
 * starts the unified server, then the transport server, then the client, and stops them in reverse
 * order in a finally block, so a failed assertion still frees the port.
 */
package jeus.transport.jeus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.transport.MessageTransport;
import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportFactory;
import jeus.transport.TransportServer;
import jeus.transport.TransportWaitTimeoutException;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.UnifiedTransportServerTest;

class JEUSTransportTest {
	/**
	 * Answers "re:" and the request, and nothing to "silent".
	 */
	private static final MessageTransportListener ANSWERER = new MessageTransportListener() {
		public void onMessage(Transport transport, Object message) {
		}

		public Object onRequest(Transport transport, Request request) {
			// Returning null gives no answer, which is what makes the "silent" request in the
			// first test run into its timeout.
			return "silent".equals(request.getMessage()) ? null : "re:" + request.getMessage();
		}

		public void onException(Transport transport, Exception exception) {
		}
	};

	/**
	 * The port is read from the already started unified server, so this must be called after
	 * startServer. The cast relies on the "jeus" factory creating a JEUSTransportConfig.
	 */
	private static JEUSTransportConfig config(UnifiedTransportServer uts) throws Exception {
		JEUSTransportConfig config = (JEUSTransportConfig) TransportFactory.getTransportFactory("jeus").createTransportConfig();
		config.setHost("127.0.0.1");
		config.setPort(uts.getConfig().getPort());
		config.setVirtualID("jt");
		return config;
	}

	private static TransportServer serve(UnifiedTransportServer uts) throws Throwable {
		TransportServer server = TransportFactory.getTransportFactory("jeus").bind(config(uts));
		server.setAcceptListener(new TransportAcceptListener() {
			// Runs once per accepted connection. The listener is set before start, so the first
			// request already finds ANSWERER. A failed start is rethrown unchecked because
			// onAccept declares no checked exceptions.
			public void onAccept(TransportServer transportServer, Transport transport) {
				((MessageTransport) transport).setTransportListener(ANSWERER);
				try {
					transport.start();
				} catch (Throwable t) {
					throw new IllegalStateException(t);
				}
			}
		});
		server.start();
		return server;
	}

	@Test
	void requestGetsResponseAndSilentPeerTimesOut() throws Throwable {
		UnifiedTransportServer uts = UnifiedTransportServerTest.startServer("uts-jeus", null);
		TransportServer server = serve(uts);
		final MessageTransport client = (MessageTransport) TransportFactory.getTransportFactory("jeus").connect(config(uts));
		try {
			client.start();
			assertEquals("re:hi", client.request("hi", 5000));
			// 300 ms is far below the 5000 ms allowed for the first request, so the missing answer
			// shows up quickly as TransportWaitTimeoutException.
			assertThrows(TransportWaitTimeoutException.class, () -> client.request("silent", 300));
		} finally {
			client.stop();
			server.stop();
			uts.stop();
		}
	}

	@Test
	void sslRequestGetsResponse(@TempDir Path dir) throws Throwable {
		String store = dir.resolve("keystore.jks").toString();
		// Uses the JDK's own keytool to generate a throwaway RSA key pair, valid for one day, into
		// a JKS store in the temp directory. inheritIO sends keytool's output to the test log.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "jt", "-keyalg", "RSA", "-keystore", store, "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit", "-dname",
				"CN=localhost", "-validity", "1").inheritIO().start();
		// A non-zero exit means there is no key store, so the test stops here rather than failing
		// later inside the SSL handshake.
		assertEquals(0, keytool.waitFor());
		// Passing a store path makes startServer enable SSL on the unified server.
		UnifiedTransportServer uts = UnifiedTransportServerTest.startServer("uts-jeus-ssl", store);
		TransportServer server = serve(uts);
		JEUSTransportConfig config = config(uts);
		config.setEnableSSL(true);
		config.setSSLUseClientMode(true);
		config.setSSLKeyStoreFile(store);
		// The same store also serves as trust store, so the client accepts the self-signed key the
		// server presents.
		config.setSSLTrustStoreFile(store);
		MessageTransport client = (MessageTransport) TransportFactory.getTransportFactory("jeus").connect(config);
		try {
			client.start();
			assertEquals("re:hi", client.request("hi", 5000));
		} finally {
			client.stop();
			server.stop();
			uts.stop();
		}
	}
}
