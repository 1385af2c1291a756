package jeus.net.connection;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import jeus.io.Acceptor;
import jeus.io.Selector;
import jeus.io.SocketListener;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.helper.IOComponentCreator;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.protocol.ssl.SSLConfig;
import jeus.net.ConnectionListener;
import jeus.net.ConnectionListenerFactory;
import jeus.net.SocketStream;
import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;

/**
 * Turns accepted sockets into socket streams: each gets a connection listener from the factory
 * and a stream handler from the IO creator, and is registered with the selector. Subclasses say
 * which acceptor the sockets come from. The SSL arguments are for listeners that secure sockets
 * themselves; sockets handed over by the unified listener come secured already.
 */
public abstract class Listener implements SocketListener {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.net");

	protected final Selector selector;
	protected final IOComponentCreator creator;
	protected final ConnectionManager connectionManager;
	protected final StreamContentHandlerCreator contentHandlerCreator;
	protected final ConnectionListenerFactory listenerFactory;

	protected Listener(Selector selector, IOComponentCreator creator, ConnectionManager connectionManager,
			StreamContentHandlerCreator contentHandlerCreator, ConnectionListenerFactory listenerFactory, SSLContext sslContext,
			SSLConfig sslConfig) {
		this.selector = selector;
		this.creator = creator;
		this.connectionManager = connectionManager;
		this.contentHandlerCreator = contentHandlerCreator;
		this.listenerFactory = listenerFactory;
		if (logger.isLoggable(JeusMessage_Network._500_LEVEL)) {
			logger.log(JeusMessage_Network._500_LEVEL, JeusMessage_Network._500, connectionManager.getListeningSocketID());
		}
	}

	public abstract Acceptor getAcceptor();

	public void onSocket(Socket socket) throws IOException {
		if (logger.isLoggable(JeusMessage_Network._501_LEVEL)) {
			logger.log(JeusMessage_Network._501_LEVEL, JeusMessage_Network._501, socket);
		}
		ConnectionListener listener = listenerFactory.createConnectionListener(socket, connectionManager.getListeningSocketID());
		openSocketStream(socket, listener, connectionManager, creator, contentHandlerCreator, selector);
	}

	/**
	 * Wraps a connected socket in a socket stream whose handler reads it through the selector.
	 */
	public static SocketStream openSocketStream(Socket socket, ConnectionListener listener, ConnectionManager connectionManager,
			IOComponentCreator creator, StreamContentHandlerCreator contentHandlerCreator, Selector selector) throws IOException {
		SocketStream stream = SocketStream.createSocketStream(socket, connectionManager, listener);
		StreamHandlerImpl handler = creator.createStreamHandler(stream, contentHandlerCreator);
		handler.setSocket(socket);
		handler.setSelector(selector);
		stream.setStreamHandler(handler);
		handler.register();
		return stream;
	}
}
