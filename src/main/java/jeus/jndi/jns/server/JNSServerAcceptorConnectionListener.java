/*
 * Serves one accepted naming connection. connectionAllowed answers the handshake. runDelegatedTask
 * decides whether each incoming message runs on the network thread or on the shared pool.
 * receiveMessage passes REQUEST messages to this connection's own ServiceHandlerFromRemoteClient
 * and answers anything else, or any handler failure, with an error reply.
 */
package jeus.jndi.jns.server;

import static jeus.util.message.JeusMessage_JNSServer.*;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.naming.NamingException;

import jeus.jndi.jns.common.Message;
import jeus.net.AcceptorConnectionListenerSupport;
import jeus.net.NetworkControlPacket;
import jeus.net.SocketStream;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.Work;
import jeus.util.logging.JeusLogger;

public class JNSServerAcceptorConnectionListener extends AcceptorConnectionListenerSupport {

	private static final JeusLogger logger = JNSServer.getLogger();

	private ManagedThreadPool managedThreadPool;
	private ServiceHandlerFromRemoteClient serviceHandler;

	public JNSServerAcceptorConnectionListener( ManagedThreadPool managedThreadPool ) {
		this.managedThreadPool = managedThreadPool; 
		serviceHandler = new ServiceHandlerFromRemoteClient();
	}
	
	/**
	 * Reply packets always run inline. Requests coded 202, 201 or 301 also run inline and return
	 * at once. If the message is not a Message, or reading its code throws, the exception is
	 * ignored and the message is scheduled on the pool like any other request.
	 */
	public void runDelegatedTask(final Runnable messageProcessor, boolean isReplyPacket, Object message) {
		if (isReplyPacket) {
			messageProcessor.run();
		} else {
			try {
				final Message msg = (Message) message;
				int opcode = msg.getCode();
				// these requests are processed on the calling thread
				if (opcode == 202
						|| opcode == 201
						|| opcode == 301) {
					messageProcessor.run();
					return;
				}
			} catch (Exception ignore) {
			}

			// The pooled work only runs the processor and has nothing to release.
			managedThreadPool.schedule(new Work(){

				public String getName() {
					return "JNSServerWork";
				}

				public void release() {
				}

				public void run() {
					messageProcessor.run();
				}

			});
		}
	}

	public void connectionAllowed(SocketStream sockStream, NetworkControlPacket packet, int connectionType, Object piggybackedData) throws IOException {
		// Only connection type -1 is allowed. The same packet is sent back carrying Integer 1 and
		// an empty string set; any other type throws RuntimeException.
		if( connectionType == -1 ) {
			Set<String> setForCompatability = Collections.emptySet();
			packet.setData( new Object[] { new Integer(1), setForCompatability } );
			sockStream.write( packet );
		} else {
			throw new RuntimeException();
		}
	}

	public void connectionAccepted(SocketStream sockStream, int connectionType, Object piggybackedData) {
	}

	public void connectionClosed(Exception exception, SocketStream socketStream) {
		// Normal closes pass a null exception and are not logged.
		if (exception != null)
			if (logger.isLoggable(_242_LEVEL))
				logger.log(_242_LEVEL, _242, exception);
	}
	
	public void receiveMessage(Object message, SocketStream socketStream, Object controlInfo) {
		// This cast sits outside the try, so a non-Message object throws ClassCastException to the
		// caller and gets no 402 reply.
		Message msg = (Message)message;
		try {
			int msgType = msg.getType();
			switch (msgType) {
			case Message.REQUEST:
				serviceHandler.handle(msg, socketStream);
				break;
			default:
				// Only REQUEST is served. An unknown type, like a handler failure, is logged and
				// answered with a 402 message holding a NamingException prefixed "[JNSServer]".
				throw new RuntimeException();
			}
		} catch (Exception e) {
			if (logger.isLoggable(_91_LEVEL))
				logger.logp(_91_LEVEL, "NonBlockingReceiver", "handle",
						_91, new String[]{socketStream.toString(), e.toString()}, e);

			if (logger.isLoggable(_92_LEVEL))
				logger.logp(_92_LEVEL, "NonBlockingReceiver", "handle",
						_92, e);

			try {
				// The error reply is sent on the same stream; a write failure is only printed.
				socketStream.writeReply(new Message(402, null, new NamingException("[JNSServer]" + e), null));
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

}
