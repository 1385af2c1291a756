/*
 * Tests AsynchronousConnector.connect, which returns a Future of a SocketChannel to a named
 * virtual listener. Against a unified transport server with a registered listener, the future
 * completes with a connected channel. Against a plain server socket that never answers, the future
 * stays pending until cancelled, and cancelling closes the connection.
 */
package jeus.net.asynchronous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.UnifiedTransportServerTest;

class AsynchronousConnectorTest {
	@Test
	void connectsToVirtualListener() throws Throwable {
		UnifiedTransportServer uts = UnifiedTransportServerTest.startServer("uts-async", null);
		uts.register(UnifiedTransportServerTest.listener("async", true));
		try {
			SocketChannel channel = AsynchronousConnector.connect("127.0.0.1", uts.getConfig().getPort(), "async").get(5, TimeUnit.SECONDS);
			assertTrue(channel.isConnected());
			channel.close();
		} finally {
			uts.stop();
		}
	}

	@Test
	void cancelClosesConnectionToSilentPeer() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			Future<SocketChannel> future = AsynchronousConnector.connect("127.0.0.1", silent.getLocalPort(), "none");
			try (Socket accepted = silent.accept()) {
				// The silent peer sends nothing, so the future can't complete and the 200 ms wait
				// must time out.
				assertThrows(TimeoutException.class, () -> future.get(200, TimeUnit.MILLISECONDS));
				assertTrue(future.cancel(true));
				accepted.setSoTimeout(5000);
				// Skips whatever the connector sent first, up to 1024 bytes, so the next read sees
				// the end of stream from the cancel; the 5 s timeout turns a missing close into a
				// failure rather than a hang.
				accepted.getInputStream().skip(1024);
				assertEquals(-1, accepted.getInputStream().read());
			}
		}
	}
}
