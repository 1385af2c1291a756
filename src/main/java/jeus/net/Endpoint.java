/*
 * Connects and accepts message streams for one named endpoint, with a single ConnectionManager
 * shared by every path. getSocketStream takes the peer's ticket, reuses an open stream or retries
 * connect. connect opens the socket through SocketProxy, wraps it with Listener.openSocketStream,
 * then blocks on the stream's connection lock until the stream is established or closed. export
 * gives the same selector, creators and ConnectionManager to a VirtualTransportListenerImpl, so
 * accepted streams land in the same table. unexport undoes export and stops the ping thread the
 * constructor started, and the pinger and broadcast each loop over a snapshot of the manager's
 * streams.
 */
package jeus.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import jeus.io.Selector;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.helper.IOComponentCreator;
import jeus.io.protocol.ssl.SSLConfig;
import jeus.net.asynchronous.FutureSocketStream;
import jeus.net.connection.Connection;
import jeus.net.connection.ConnectionManager;
import jeus.net.connection.Listener;
import jeus.net.log.JeusMessage_Network;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.virtual.VirtualTransportListenerImpl;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

/**
 * A named end of the message-stream protocol. getSocketStream connects to another endpoint: the
 * virtual-listener handshake, then a CONNECT packet carrying the local SocketID and the
 * piggybacked data, then the wait for the ACCEPTED reply. Established streams to a peer are kept
 * by the ConnectionManager and reused. When the local SocketID names a virtual listener, export
 * accepts connections through the unified listener of that address. With ping on, every stream
 * idle for a ping period is pinged and closed if the answer does not come within the ping timeout.
 * In-process peers are reached over loopback connections too, so there is no local shortcut to
 * disable.
 */
public class Endpoint {
	/**
	 * Closer threads of socket streams that are still waiting for their peer.
	 */
	public static final List<Thread> closerThreadList = new CopyOnWriteArrayList<Thread>();
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.net");

	private final String name;
	private final IOComponentCreator ioComponentCreator;
	private final SocketID localSocketID;
	private final StreamContentHandlerCreator contentHandlerCreator;
	private final ConnectionListenerFactory listenerFactory;
	private final SSLContext sslContext;
	private final SSLConfig sslConfig;
	private final boolean sharedSelector;
	/**
	 * Created once in the constructor from ioComponentCreator; it serves both the outgoing streams
	 * of connect and the virtual listener made by export.
	 */
	private final Selector selector;
	/**
	 * Holds every stream of this endpoint, whether this side connected it or it was accepted
	 * through the virtual listener.
	 */
	private final ConnectionManager connectionManager;
	private final long pingPeriod;
	private final long pingTimeout;
	/**
	 * Set by export and cleared by unexport, both synchronized, so it is non-null only while the
	 * endpoint is exported.
	 */
	private VirtualTransportListenerImpl listener;
	/**
	 * Non-null only while the ping thread runs; unexport interrupts it and drops the reference.
	 */
	private Thread pinger;
	private boolean disableLocalOptimize;

	/**
	 * An endpoint on the unified listener that serves localSocketID, sharing its selector.
	 */
	public Endpoint(String name, SocketID localSocketID, StreamContentHandlerCreator contentHandlerCreator,
			ConnectionListenerFactory listenerFactory) {
		// Passes one selector, no dual selector, no SSL and sharedSelector true, so unexport
		// leaves the selector alone.
		this(name, UnifiedTransportServer.createIOComponentCreator(name, localSocketID), localSocketID, contentHandlerCreator,
				listenerFactory, null, null, 1, false, JeusNetProperties.ENABLE_PING, JeusNetProperties.PING_PERIOD,
				JeusNetProperties.PING_TIMEOUT, true);
	}

	public Endpoint(String name, IOComponentCreator ioComponentCreator, SocketID localSocketID,
			StreamContentHandlerCreator contentHandlerCreator, ConnectionListenerFactory listenerFactory, SSLContext sslContext) {
		// Fills in the default backlog, one selector, no dual selector and the ping settings from
		// JeusNetProperties.
		this(name, ioComponentCreator, localSocketID, contentHandlerCreator, listenerFactory, sslContext, null,
				JeusNetProperties.DEFAULT_BACKLOG, 1, false, JeusNetProperties.ENABLE_PING, JeusNetProperties.PING_PERIOD,
				JeusNetProperties.PING_TIMEOUT);
	}

	/**
	 * The backlog belongs to the unified listener that accepts for the endpoint.
	 */
	public Endpoint(String name, IOComponentCreator ioComponentCreator, SocketID localSocketID,
			StreamContentHandlerCreator contentHandlerCreator, ConnectionListenerFactory listenerFactory, SSLContext sslContext,
			SSLConfig sslConfig, int backlog, int selectorCount, boolean useDualSelector, boolean enablePing, long pingPeriod,
			long pingTimeout) {
		// The backlog is not passed on, and sharedSelector is false, so this endpoint owns its
		// selector and unexport destroys it.
		this(name, ioComponentCreator, localSocketID, contentHandlerCreator, listenerFactory, sslContext, sslConfig, selectorCount,
				useDualSelector, enablePing, pingPeriod, pingTimeout, false);
	}

	private Endpoint(String name, IOComponentCreator ioComponentCreator, SocketID localSocketID,
			StreamContentHandlerCreator contentHandlerCreator, ConnectionListenerFactory listenerFactory, SSLContext sslContext,
			SSLConfig sslConfig, int selectorCount, boolean useDualSelector, boolean enablePing, long pingPeriod, long pingTimeout,
			boolean sharedSelector) {
		this.name = name;
		this.ioComponentCreator = ioComponentCreator;
		this.localSocketID = localSocketID;
		this.contentHandlerCreator = contentHandlerCreator;
		this.listenerFactory = listenerFactory;
		this.sslContext = sslContext;
		this.sslConfig = sslConfig;
		this.sharedSelector = sharedSelector;
		this.pingPeriod = pingPeriod;
		this.pingTimeout = pingTimeout;
		this.selector = ioComponentCreator.createSelector(name, selectorCount, useDualSelector);
		this.connectionManager = new ConnectionManager(localSocketID);
		// A period of zero or less turns ping off even when it is enabled, since pingStreams
		// sleeps one period between rounds.
		if (enablePing && pingPeriod > 0) {
			pinger = new Thread(new Runnable() {
				public void run() {
					pingStreams();
				}
			}, "Endpoint-Ping-" + name);
			// A daemon thread, so the pinger alone does not keep the JVM from exiting.
			pinger.setDaemon(true);
			pinger.start();
		}
	}

	public void setDisableLocalOptimize(boolean disableLocalOptimize) {
		this.disableLocalOptimize = disableLocalOptimize;
	}

	/**
	 * Starts accepting when the local SocketID names a virtual listener.
	 */
	public synchronized void export() throws IOException {
		if (logger.isLoggable(JeusMessage_Network._405_LEVEL)) {
			logger.log(JeusMessage_Network._405_LEVEL, JeusMessage_Network._405, this);
		}
		// Exports at most once: a second call while listener is set does nothing. A
		// non-connectable id, such as a NoListenID, or one without a virtual id never listens.
		if (listener == null && localSocketID.isConnectable() && localSocketID.getVirtualID() != null) {
			VirtualTransportListenerImpl newListener = new VirtualTransportListenerImpl(localSocketID, name, selector,
					ioComponentCreator, connectionManager, contentHandlerCreator, listenerFactory);
			// listener is assigned only after init returns, so an init that throws leaves the
			// endpoint unexported and export can be called again.
			newListener.init(name, localSocketID);
			listener = newListener;
		}
	}

	/**
	 * Stops accepting and pinging, destroys every stream, and destroys the selector unless it is
	 * the unified listener's.
	 */
	public synchronized void unexport() {
		if (logger.isLoggable(JeusMessage_Network._406_LEVEL)) {
			logger.log(JeusMessage_Network._406_LEVEL, JeusMessage_Network._406, this);
		}
		if (listener != null) {
			listener.destroy();
			listener = null;
		}
		if (pinger != null) {
			pinger.interrupt();
			pinger = null;
		}
		// getSocketStreams returns a copy, so destroying streams inside the loop does not disturb
		// the manager's map.
		for (SocketStream stream : connectionManager.getSocketStreams(-1)) {
			stream.destroy();
		}
		if (!sharedSelector) {
			selector.destroySelector();
		}
	}

	public SocketStream getSocketStream(SocketID socketID, int connectTryCount, Object piggybackData, int connectTimeout,
			int readTimeout) throws IOException {
		return getSocketStream(socketID, connectTryCount, piggybackData, connectTimeout, readTimeout, 0);
	}

	/**
	 * Returns the established stream to socketID, or connects: at least once, and up to
	 * connectTryCount times with connectInterval ms between tries. readTimeout bounds each wait for
	 * a reply of the peer (zero waits without limit).
	 */
	public SocketStream getSocketStream(SocketID socketID, int connectTryCount, Object piggybackData, int connectTimeout,
			int readTimeout, int connectInterval) throws IOException {
		if (logger.isLoggable(JeusMessage_Network._407_LEVEL)) {
			logger.log(JeusMessage_Network._407_LEVEL, JeusMessage_Network._407, socketID);
		}
		// The ticket keeps this call from overlapping an accept or another connect for the same
		// peer. It is taken before the try, so only a ticket actually held is released in the
		// finally.
		connectionManager.getAcceptTicket(socketID);
		try {
			Connection connection = connectionManager.queryConnection(socketID);
			SocketStream stream = connection == null ? null : connection.getSocketStream();
			// A stream that is closed but still in the table is not reused; a new connect is made
			// instead.
			if (stream != null && !stream.isClosed()) {
				return stream;
			}
			if (logger.isLoggable(JeusMessage_Network._715_LEVEL)) {
				logger.log(JeusMessage_Network._715_LEVEL, JeusMessage_Network._715, socketID);
			}
			// Marks the connect as in progress, so remove keeps the peer's Connection entry while
			// the tries run.
			FutureSocketStream future = connectionManager.startConnect(socketID);
			IOException failure = null;
			// Math.max makes a count of zero or less still try once. For example, 3 tries with
			// connectInterval 500 sleep twice before the third, 1000 ms in all.
			for (int tries = 0; tries < Math.max(1, connectTryCount); tries++) {
				if (tries > 0) {
					if (logger.isLoggable(JeusMessage_Network._709_LEVEL)) {
						logger.log(JeusMessage_Network._709_LEVEL, JeusMessage_Network._709, socketID, tries);
					}
					sleep(connectInterval);
				}
				try {
					stream = connect(socketID, piggybackData, connectTimeout, readTimeout);
					future.completed(stream);
					return stream;
				} catch (IOException e) {
					if (logger.isLoggable(JeusMessage_Network._703_LEVEL)) {
						logger.log(JeusMessage_Network._703_LEVEL, JeusMessage_Network._703, socketID, e);
					}
					failure = e;
					// An interrupt, from connect's wait or elsewhere, ends the retries at once;
					// the last failure still goes to the future and is thrown.
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
				}
			}
			future.failed(failure);
			throw failure;
		} finally {
			// endConnect clears the future before the ticket is released, so the next ticket
			// holder finds no connect marked as running.
			connectionManager.endConnect(socketID);
			connectionManager.releaseTicket(socketID);
		}
	}

	private SocketStream connect(SocketID socketID, Object piggybackData, int connectTimeout, int readTimeout) throws IOException {
		if (logger.isLoggable(JeusMessage_Network._701_LEVEL)) {
			logger.log(JeusMessage_Network._701_LEVEL, JeusMessage_Network._701, socketID);
		}
		Socket socket = SocketProxy.getConnection(socketID.getHost(), socketID.getBasePort(), null, 0, socketID.getVirtualID(),
				connectTimeout, ioComponentCreator.getSelectorType() == 1, readTimeout, sslContext, sslConfig);
		ConnectionListener connectionListener = listenerFactory.createConnectionListener(socket, localSocketID);
		SocketStream stream = Listener.openSocketStream(socket, connectionListener, connectionManager, ioComponentCreator,
				contentHandlerCreator, selector);
		// The remote id is set before the stream can be established, so addConnection files it
		// under the peer's Connection entry.
		stream.setSocketID(socketID);
		NetworkControlPacket packet = new NetworkControlPacket(NetworkControlPacket.OP_CONNECT, localSocketID.getConnectionType());
		packet.setSocketID(localSocketID);
		// The listener may replace the caller's data; AcceptorConnectionListenerSupport returns it
		// unchanged.
		packet.setData(connectionListener.getPiggybackData(NetworkControlPacket.OP_CONNECT, stream, piggybackData));
		if (logger.isLoggable(JeusMessage_Network._714_LEVEL)) {
			logger.log(JeusMessage_Network._714_LEVEL, JeusMessage_Network._714, socketID);
		}
		long start = System.currentTimeMillis();
		// The CONNECT packet is written while holding the lock the wait uses, so a notify sent
		// under that lock after the reply cannot come before this thread waits.
		synchronized (stream.getConnectionLock()) {
			stream.write(packet);
			while (!stream.isEstablished() && !stream.isClosed()) {
				// For example, with readTimeout 3000 and a wake-up at 1200 ms, the next wait is
				// 1800 ms. A readTimeout of zero waits until the stream is established or closed.
				long remaining = readTimeout - (System.currentTimeMillis() - start);
				if (readTimeout > 0 && remaining <= 0) {
					break;
				}
				try {
					stream.getConnectionLock().wait(readTimeout > 0 ? remaining : 0);
				} catch (InterruptedException e) {
					// The half-open stream is destroyed and the interrupt flag is restored, which
					// makes getSocketStream stop retrying.
					stream.destroy();
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while connecting to " + socketID);
				}
			}
		}
		// Either the peer closed the stream, so the message gives no time, or the read timeout
		// passed first.
		if (!stream.isEstablished()) {
			stream.destroy();
			throw new IOException("No ACCEPTED packet from " + socketID + (stream.isClosed() ? "" : " within " + readTimeout + " ms"));
		}
		// If connectionConnected throws, the stream is destroyed and the exception propagates; an
		// IOException counts as one failed try in getSocketStream.
		boolean connected = false;
		try {
			connectionListener.connectionConnected(stream);
			connected = true;
		} finally {
			if (!connected) {
				stream.destroy();
			}
		}
		if (logger.isLoggable(JeusMessage_Network._707_LEVEL)) {
			logger.log(JeusMessage_Network._707_LEVEL, JeusMessage_Network._707, stream);
		}
		return stream;
	}

	private static void sleep(long millis) throws InterruptedIOException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The flag is restored so that callers see the interrupt after the
			// InterruptedIOException.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted between connect tries");
		}
	}

	/**
	 * Writes the message to every stream of the connection type (-1 for all) but except; false if
	 * any write failed.
	 */
	public boolean broadcast(int connectionType, SocketStream except, Object message) {
		// A failed write does not stop the loop; the remaining streams are still written.
		boolean sent = true;
		for (SocketStream stream : connectionManager.getSocketStreams(connectionType)) {
			if (stream == except) {
				continue;
			}
			try {
				stream.write(message);
			} catch (IOException e) {
				sent = false;
			}
		}
		return sent;
	}

	public int getConnectionCount() {
		// Counts the streams of every connection type, whether connected or accepted.
		return connectionManager.getSocketStreams(-1).length;
	}

	private void pingStreams() {
		// Loops until interrupted, either during the sleep or while waiting for a pong.
		while (true) {
			try {
				Thread.sleep(pingPeriod);
			} catch (InterruptedException e) {
				return;
			}
			for (SocketStream stream : connectionManager.getSocketStreams(-1)) {
				// Only streams idle for a full period are pinged. For example, with a period of
				// 30000, a stream last read 10 s ago is skipped this round.
				if (System.currentTimeMillis() - stream.getStreamHandler().getLastReadTime() < pingPeriod) {
					continue;
				}
				// Each ping blocks this thread for up to pingTimeout, so one round can take up to
				// pingTimeout for every idle stream.
				MsgSync pong = new MsgSync(pingTimeout);
				try {
					stream.write(new NetworkControlPacket(NetworkControlPacket.OP_PING, localSocketID.getConnectionType()), pong);
				} catch (Exception e) {
					logger.log(JeusMessage_Network._1000_LEVEL, JeusMessage_Network._1000, stream, e);
					// A failed ping write is only logged, and the loop moves on to the next
					// stream.
					continue;
				}
				try {
					pong.waitReply();
				} catch (Exception e) {
					// MsgSync restores the interrupt flag, so an interrupt from unexport ends the
					// thread instead of failing the stream.
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					logger.log(JeusMessage_Network._1001_LEVEL, JeusMessage_Network._1001, stream, e);
					// A missing or failed pong is handed to the stream as a received exception
					// with no message.
					stream.receiveException(e, null);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Endpoint[" + name + ", " + localSocketID + "]";
	}
}
