package jeus.transport.unification;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import jeus.transport.LifeCycleSupport;
import jeus.transport.Transport;

/**
 * A connection accepted by a unified listener while its protocol is found. prepare registers it
 * for reading; recognizers read the first bytes through getInputStream, rewound for each; the
 * recognizing listener then gets getSocket, whose reads start over at the first byte. Starting it
 * marks it as taken by a listener and clears the recognition read timeout; stopping it closes it.
 */
public class UnifiedServerTransport extends LifeCycleSupport implements Transport {
	/**
	 * Marker with no connection.
	 */
	public static final UnifiedServerTransport EMPTY = new UnifiedServerTransport(null, null, null);

	private final UnifiedTransportServer transportServer;
	private final UnifiedTransportIOFactory ioFactory;
	private final Socket socket;
	private UnifiedTransportStreamHandler streamHandler;
	private UnifiedTransportRewindInputStream rewindInputStream;
	private UnifiedTransportAcceptListener listener;
	private UnifiedTransportSocket transportSocket;
	private volatile Object attachment;

	UnifiedServerTransport(UnifiedTransportServer transportServer, UnifiedTransportIOFactory ioFactory, Socket socket) {
		this.transportServer = transportServer;
		this.ioFactory = ioFactory;
		this.socket = socket;
	}

	void prepare() throws IOException {
		streamHandler = ioFactory.createStreamHandler();
		streamHandler.register(transportServer.getSelector());
		rewindInputStream = ioFactory.createRewindInputStream();
	}

	void rewind() {
		rewindInputStream.rewind();
	}

	void recognized(UnifiedTransportAcceptListener listener) throws IOException {
		this.listener = listener;
		rewindInputStream.endRecording();
		transportSocket = new UnifiedTransportSocket(this, socket, ioFactory.createInputStream(rewindInputStream),
				ioFactory.createOutputStream());
	}

	boolean isSelectable() {
		return listener != null && listener.isSelectable(this);
	}

	public InputStream getInputStream() {
		return rewindInputStream;
	}

	/**
	 * Null until a listener has recognized the connection.
	 */
	public UnifiedTransportSocket getSocket() {
		return transportSocket;
	}

	/**
	 * Takes the connection off the unified listener's selector, so another handler can register
	 * its channel.
	 */
	public void separate() {
		streamHandler.deregister();
	}

	public UnifiedTransportIoType getIoType() {
		return ioFactory.getIoType();
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public UnifiedTransportServer getTransportServer() {
		return transportServer;
	}

	public String getRemoteAddress() {
		return String.valueOf(socket.getRemoteSocketAddress());
	}

	public boolean isConnected() {
		return socket.isConnected() && !socket.isClosed();
	}

	public void close() throws IOException {
		try {
			if (streamHandler != null) {
				streamHandler.close();
			}
		} finally {
			socket.close();
		}
	}

	@Override
	protected void doStart(Object... args) throws Throwable {
		socket.setSoTimeout(0);
	}

	@Override
	protected void doPreStop(Object... args) {
		streamHandler.deregister();
	}

	@Override
	protected void doStop(Object... args) throws Throwable {
		close();
	}

	@Override
	public String toString() {
		return "UnifiedServerTransport[" + socket + "]";
	}
}
