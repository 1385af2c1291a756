/*
 * Runs a request, a ping and a close over one SocketStream between two Endpoints on loopback,
 * reached through a unified transport server started for the test. One Peer class serves both
 * sides: it is its own connection listener factory and answers the handshake by writing the packet
 * back. It runs delegated tasks on the calling thread. The test writes with a MsgSync and waits up
 * to 5 s for each reply, then destroys the stream and waits for both peers' latches.
 */
package jeus.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import jeus.io.helper.IOComponentCreator;
import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.net.impl.NodeInfo;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.UnifiedTransportServerTest;

class SocketStreamTest {
	/**
	 * Answers requests with "re:" and the request, and counts a clean close down.
	 */
	static class Peer extends AcceptorConnectionListenerSupport implements ConnectionListenerFactory {
		/**
		 * Stays at one when the close carries an exception, so the test's await on it times out
		 * and fails instead of passing.
		 */
		final CountDownLatch closed = new CountDownLatch(1);

		public ConnectionListener createConnectionListener(Socket socket, SocketID localSocketID) {
			return this;
		}

		public void connectionAllowed(SocketStream stream, NetworkControlPacket packet, int type, Object data) throws IOException {
			// Writes the received control packet straight back to the stream as the answer to the
			// connection request.
			stream.write(packet);
		}

		public void connectionAccepted(SocketStream stream, int type, Object data) {
		}

		public void connectionClosed(Exception exception, SocketStream stream) {
			if (exception == null) {
				closed.countDown();
			}
		}

		public void runDelegatedTask(Runnable task, boolean isReply, Object message) {
			// Runs the task inline, so each message is handled on the thread that delivered it.
			task.run();
		}

		public void receiveMessage(Object message, SocketStream stream, Object controlInfo) throws Exception {
			stream.writeReply("re:" + message);
		}
	}

	@Test
	void exchangesRequestPingAndClose() throws Throwable {
		UnifiedTransportServer uts = UnifiedTransportServerTest.startServer("uts-stream", null);
		NodeInfo address = new NodeInfo("127.0.0.1", uts.getConfig().getPort(), "stream", 0);
		Peer server = new Peer();
		Peer client = new Peer();
		Endpoint serverEndpoint = new Endpoint("server", address, new ContentHandlerCreator(), server);
		Endpoint clientEndpoint = new Endpoint("client", new IOComponentCreator(1, "client"), new NoListenID(-1),
				new ContentHandlerCreator(), client, null);
		try {
			serverEndpoint.export();
			SocketStream stream = clientEndpoint.getSocketStream(address, 1, null, 5000, 5000);

			MsgSync reply = new MsgSync(5000);
			stream.write("hello", reply);
			assertEquals("re:hello", reply.waitReply());

			MsgSync pong = new MsgSync(5000);
			// The ping is answered below the Peer, since its receiveMessage would reply with a
			// String and the cast here needs a control packet.
			stream.write(new NetworkControlPacket(NetworkControlPacket.OP_PING), pong);
			assertEquals(NetworkControlPacket.OP_PING_ACK, ((NetworkControlPacket) pong.waitReply()).getCode());

			stream.destroy();
			assertTrue(client.closed.await(5, TimeUnit.SECONDS));
			assertTrue(server.closed.await(5, TimeUnit.SECONDS));
		} finally {
			// Runs even when an assertion fails, so both endpoints and the transport server are
			// shut down before the next test.
			clientEndpoint.unexport();
			serverEndpoint.unexport();
			uts.stop();
		}
	}
}
