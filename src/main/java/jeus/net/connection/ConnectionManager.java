/*
 * Tracks the streams of one endpoint in two maps guarded by the manager's monitor, and peer
 * tickets in a set guarded by its own monitor. streams maps every established stream to its
 * connection type. connections maps a remote SocketID to a Connection, and an entry lives only
 * while it holds a stream or a connect future. A connect runs getAcceptTicket, startConnect,
 * endConnect and releaseTicket in that order, while addConnection and remove keep both maps in
 * step as streams open and close.
 */
package jeus.net.connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.asynchronous.FutureSocketStream;
import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

/**
 * The established streams of one endpoint, with their connection types. Streams to listening
 * peers also get a Connection entry by remote SocketID, through which they are reused. A ticket
 * per remote id keeps a connect and an accept for the same peer from running at once; a waiter
 * gives up after CROSS_CONNECT_WAIT_TIMEOUT.
 */
public class ConnectionManager {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.net");

	private final SocketID listeningSocketID;
	/**
	 * A LinkedHashMap, so getSocketStreams lists streams in the order they were added.
	 */
	private final Map<SocketStream, Integer> streams = new LinkedHashMap<SocketStream, Integer>();
	private final Map<SocketID, Connection> connections = new HashMap<SocketID, Connection>();
	/**
	 * Guarded by its own monitor rather than this one, so a thread waiting for a ticket does not
	 * block the other methods.
	 */
	private final Set<SocketID> tickets = new HashSet<SocketID>();

	public ConnectionManager(SocketID listeningSocketID) {
		this.listeningSocketID = listeningSocketID;
	}

	public SocketID getListeningSocketID() {
		return listeningSocketID;
	}

	/**
	 * A newer stream to the same listening peer replaces the older one, which is destroyed.
	 */
	public void addConnection(SocketStream stream, int connectionType) {
		SocketStream previous = null;
		synchronized (this) {
			// A stream that is already closed is not added, so it cannot stay in the table after
			// its remove has run.
			if (stream.isClosed()) {
				if (logger.isLoggable(JeusMessage_Network._616_LEVEL)) {
					logger.log(JeusMessage_Network._616_LEVEL, JeusMessage_Network._616, stream);
				}
				return;
			}
			if (logger.isLoggable(JeusMessage_Network._613_LEVEL)) {
				logger.log(JeusMessage_Network._613_LEVEL, JeusMessage_Network._613, stream);
			}
			streams.put(stream, connectionType);
			SocketID remote = stream.getSocketID();
			// Only connectable peers are indexed for reuse; a stream from a peer such as a
			// NoListenID is kept in streams only.
			if (remote != null && remote.isConnectable()) {
				Connection connection = entry(remote);
				previous = connection.getSocketStream();
				connection.setSocketStream(stream);
			}
		}
		// The older stream is destroyed after the monitor is released, so its teardown does not
		// run under the manager's lock.
		if (previous != null && previous != stream && !previous.isClosed()) {
			if (logger.isLoggable(JeusMessage_Network._614_LEVEL)) {
				logger.log(JeusMessage_Network._614_LEVEL, JeusMessage_Network._614, previous);
			}
			previous.destroy();
		}
	}

	public synchronized void remove(SocketStream stream) {
		// Unknown or already removed streams are ignored, so remove may be called more than once
		// for a stream.
		if (streams.remove(stream) == null) {
			return;
		}
		if (logger.isLoggable(JeusMessage_Network._601_LEVEL)) {
			logger.log(JeusMessage_Network._601_LEVEL, JeusMessage_Network._601, stream, listeningSocketID);
		}
		Connection connection = stream.getSocketID() == null ? null : connections.get(stream.getSocketID());
		// The entry is cleared only if it still points to this stream, because addConnection may
		// already have replaced it with a newer one.
		if (connection != null && connection.getSocketStream() == stream) {
			connection.setSocketStream(null);
			// While a connect is in progress the entry stays, so that endConnect still finds it.
			if (connection.getFutureSocketStream() == null) {
				connections.remove(connection.getSocketID());
			}
		}
	}

	public synchronized Connection queryConnection(SocketID socketID) {
		return socketID == null ? null : connections.get(socketID);
	}

	/**
	 * Marks a connect to the peer as in progress; endConnect clears the mark.
	 */
	public synchronized FutureSocketStream startConnect(SocketID socketID) {
		FutureSocketStream future = new FutureSocketStream();
		// Creates the entry if it is missing; a second startConnect for the same id replaces the
		// future.
		entry(socketID).setFutureSocketStream(future);
		return future;
	}

	public synchronized void endConnect(SocketID socketID) {
		Connection connection = connections.get(socketID);
		if (connection != null) {
			connection.setFutureSocketStream(null);
			// The entry is dropped only when it has no stream either, mirroring the check in
			// remove.
			if (connection.getSocketStream() == null) {
				connections.remove(socketID);
			}
		}
	}

	private Connection entry(SocketID socketID) {
		Connection connection = connections.get(socketID);
		if (connection == null) {
			connection = new Connection(socketID);
			connections.put(socketID, connection);
		}
		return connection;
	}

	/**
	 * The established streams of a connection type, or of every type for -1.
	 */
	public synchronized SocketStream[] getSocketStreams(int connectionType) {
		List<SocketStream> result = new ArrayList<SocketStream>();
		for (Map.Entry<SocketStream, Integer> entry : streams.entrySet()) {
			if (connectionType == -1 || entry.getValue() == connectionType) {
				result.add(entry.getKey());
			}
		}
		// Returns a new array, so callers may destroy streams while they iterate over it.
		return result.toArray(SocketStream.DUMMY_ARRAY);
	}

	public void getAcceptTicket(SocketID socketID) throws IOException {
		if (logger.isLoggable(JeusMessage_Network._609_LEVEL)) {
			logger.log(JeusMessage_Network._609_LEVEL, JeusMessage_Network._609, socketID, listeningSocketID);
		}
		long start = System.currentTimeMillis();
		synchronized (tickets) {
			while (tickets.contains(socketID)) {
				// Recomputed after each wake-up, because notifyAll wakes every waiter. For
				// example, with a timeout of 10000 and 4000 ms already waited, the next wait is
				// 6000 ms.
				long remaining = JeusNetProperties.CROSS_CONNECT_WAIT_TIMEOUT - (System.currentTimeMillis() - start);
				if (remaining <= 0) {
					throw new IOException("Timed out waiting for the connection ticket for " + socketID);
				}
				try {
					tickets.wait(remaining);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted waiting for the connection ticket for " + socketID);
				}
			}
			// Added only once no other holder has the id; getSocketStream releases it in a
			// finally.
			tickets.add(socketID);
		}
		if (logger.isLoggable(JeusMessage_Network._607_LEVEL)) {
			logger.log(JeusMessage_Network._607_LEVEL, JeusMessage_Network._607, socketID, listeningSocketID);
		}
	}

	public void releaseTicket(SocketID socketID) {
		synchronized (tickets) {
			// Releasing an id that is not held does nothing and wakes nobody.
			if (!tickets.remove(socketID)) {
				return;
			}
			tickets.notifyAll();
		}
		if (logger.isLoggable(JeusMessage_Network._608_LEVEL)) {
			logger.log(JeusMessage_Network._608_LEVEL, JeusMessage_Network._608, socketID, listeningSocketID);
		}
	}
}
