/*
 * Socket handed to the listener that recognized a connection: an unconnected Socket subclass whose
 * overridden methods forward to the accepted socket, except the streams, which are the ones
 * UnifiedServerTransport.recognized passes in. For blocking I/O the input is a SequenceInputStream
 * of the rewind stream and the socket's stream, so the bytes read during recognition come first.
 * Only the overridden methods forward; any other Socket method acts on this unconnected instance.
 */
package jeus.transport.unification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLSocket;

/**
 * An accepted socket as its recognized listener sees it: reading first replays the bytes read
 * during recognition, then continues on the connection. Everything else is the accepted socket's.
 */
public class UnifiedTransportSocket extends Socket {
	/**
	 * Consulted by isSelectable for the recognizing listener's choice.
	 */
	private final UnifiedServerTransport transport;
	private final Socket socket;
	/**
	 * Must not be fetched again from socket, or the bytes recorded during recognition would be
	 * skipped.
	 */
	private final InputStream in;
	private final OutputStream out;

	UnifiedTransportSocket(UnifiedServerTransport transport, Socket socket, InputStream in, OutputStream out) {
		this.transport = transport;
		this.socket = socket;
		this.in = in;
		this.out = out;
	}

	/**
	 * Whether the listener wants the channel handed to a selector.
	 */
	public boolean isSelectable() {
		// Delegates through UnifiedServerTransport, which asks the listener that recognized does
		// set.
		return transport.isSelectable();
	}

	public boolean isSecure() {
		// True only when the accepted socket itself is an SSLSocket; this wrapper is never one.
		return socket instanceof SSLSocket;
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public SocketChannel getChannel() {
		// The accepted socket's channel, so a selectable listener registers the same channel the
		// unified listener held; UnifiedServerTransport.separate has to take it off that selector
		// first.
		return socket.getChannel();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public boolean isBound() {
		return socket.isBound();
	}

	@Override
	public void shutdownInput() throws IOException {
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		socket.shutdownOutput();
	}

	@Override
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return socket.getLocalSocketAddress();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		socket.setSoLinger(on, linger);
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		socket.setKeepAlive(on);
	}

	@Override
	public void setReceiveBufferSize(int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	@Override
	public void setSendBufferSize(int size) throws SocketException {
		socket.setSendBufferSize(size);
	}

	@Override
	public String toString() {
		return socket.toString();
	}
}
