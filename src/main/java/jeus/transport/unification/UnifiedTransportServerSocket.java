/*
 * A ServerSocket facade that opens no port of its own. bind registers it as an accept listener
 * with the started server covering the endpoint. onAccept starts each transport and queues it, and
 * accept blocks on that queue and returns the transport's socket. close unregisters, queues the
 * EMPTY sentinel to wake a waiting accept, and stops the queued transports. Most socket options
 * are ignored.
 */
package jeus.transport.unification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import jeus.transport.Transport;
import jeus.transport.TransportServer;

public abstract class UnifiedTransportServerSocket extends ServerSocket implements UnifiedTransportAcceptListener {
	private UnifiedTransportServer server;
	/**
	 * Unbounded queue filled by onAccept and drained by accept; the EMPTY sentinel signals
	 * closure.
	 */
	private final BlockingQueue<UnifiedServerTransport> transportQueue;
	private InetSocketAddress address;
	
	private volatile boolean closed = false;
	/**
	 * Serializes close against onAccept: once closed is set under it, no further transport can be
	 * queued.
	 */
	private final Object closeLock = new Object();
	private volatile boolean bound = false;
	
	protected UnifiedTransportServerSocket() throws IOException {
		super();
		transportQueue = new LinkedBlockingDeque<UnifiedServerTransport>();
	}
	
	@Override
	public boolean isSelectable(UnifiedServerTransport transport) {
		return false;
	}
	
	/**
	 * The transport is started before the closed check. If the socket is closed or anything fails,
	 * a running transport is stopped and the error swallowed.
	 */
	@Override
	public void onAccept(TransportServer transportServer, Transport transport) {
		try {
			synchronized (closeLock) {
				transport.start();
				if (closed) {
					throw new SocketException("Socket is closed");
				}
				transportQueue.offer((UnifiedServerTransport) transport);
			}
		} catch (Throwable throwable) {
			try {
				if (transport.isRunning()) {
					transport.stop();
				}
			} catch (Throwable ignore) {}
		}
	}
	
	@Override
	public Socket accept() throws IOException {
		if (isClosed()) {
			throw new SocketException("Socket is closed");	
		}
		
		if (!isBound()) {
			throw new SocketException("Socket is not bound yet");
		}
		
		try {
			// Blocks until a transport or the sentinel arrives; an interrupt becomes a
			// SocketException. Only one caller takes the sentinel, and later calls fail on the
			// closed check.
			UnifiedServerTransport transport = transportQueue.take();
			if (transport == UnifiedServerTransport.EMPTY) {
				throw new SocketException("Socket is closed");
			} else {
				return transport.getSocket();
			}
		} catch (InterruptedException e) {
			throw new SocketException(e.getMessage());
		}
	}
	
	@Override
	public void close() throws IOException {
		synchronized (closeLock) {
			if (closed) {
				return;
			}
			
			closed = true;
		}
		
		if (server != null) {
			server.unregister(this);
		}
		// The sentinel wakes a blocked accept; then each queued transport is stopped, with errors
		// ignored.
		transportQueue.offer(UnifiedServerTransport.EMPTY);
		synchronized (transportQueue) {
			for (UnifiedServerTransport transport : transportQueue) {
				try {
					transport.stop();
				} catch (Throwable ignore) {}
			}
		}
	}
	
	@Override
	public void bind(SocketAddress endpoint) throws IOException {
		bind(endpoint, 0);
	}
	
	/**
	 * The backlog is ignored. The endpoint must be an InetSocketAddress covered by a started
	 * server, found by exact or wildcard match.
	 */
	@Override
	public void bind(SocketAddress endpoint, int backlog) throws IOException {
		
		server = UnifiedTransportServer.getUnifiedTransportServer((InetSocketAddress)endpoint);
		if (server == null) {
			throw new SocketException("UnifiedTransportServer for given SocketAddress not found");
		}
		
		server.register(this);
		
		address = (InetSocketAddress)endpoint;
		
		bound = true;
	}
	
	@Override
	public InetAddress getInetAddress() {
		return address == null ? null : address.getAddress();
	}
	
	@Override
	public int getLocalPort() {
		// Returns -1 before bind, as a plain ServerSocket does.
		return address == null ? -1 : address.getPort();
	}
	
	@Override
	public SocketAddress getLocalSocketAddress() {
		return address;
	}
	
	@Override
	public boolean isBound() {
		return bound;
	}
	
	@Override
	public boolean isClosed() {
		synchronized (closeLock) {
			return closed;
		}
	}
	
	@Override
	public ServerSocketChannel getChannel() {
		return null;
	}
	
	// Socket options are not supported; the methods below are no-ops
	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {}
	
	@Override
	public synchronized int getSoTimeout() throws IOException {
		return 0;
	}
	
	@Override
	public void setReuseAddress(boolean on) throws SocketException {}
	
	@Override
	public boolean getReuseAddress() throws SocketException {
		return false;
	}
	
	@Override
	public synchronized void setReceiveBufferSize(int size) throws SocketException {}
	
	@Override
	public synchronized int getReceiveBufferSize() throws SocketException {
		return 0;
	}
	
	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {}
}
