/*
 * Blocking I/O factory: the accepted socket's own streams back every stream it creates, and the
 * stream handler is a SocketUnifiedTransportStreamHandler. The constructor's read timeout bounds
 * recognition reads until UnifiedServerTransport.doStart sets it back to zero.
 */
package jeus.transport.unification.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;

import jeus.transport.unification.UnifiedTransportConfig;
import jeus.transport.unification.UnifiedTransportIOFactory;
import jeus.transport.unification.UnifiedTransportIoType;
import jeus.transport.unification.UnifiedTransportRewindInputStream;
import jeus.transport.unification.UnifiedTransportStreamHandler;

/**
 * Blocking I/O for an accepted socket: the socket's own streams, with reads bounded by the read
 * timeout (seconds) while the protocol is recognized.
 */
public class SocketUnifiedTransportIOFactory extends UnifiedTransportIOFactory {
	public SocketUnifiedTransportIOFactory(Socket socket, UnifiedTransportConfig config) throws IOException {
		super(socket, config);
		// The config gives seconds, so 5 becomes 5000 ms; zero makes reads wait without limit.
		socket.setSoTimeout(config.getReadTimeout() * 1000);
	}

	public UnifiedTransportIoType getIoType() {
		return UnifiedTransportIoType.BLOCKING;
	}

	public UnifiedTransportStreamHandler createStreamHandler() {
		return new SocketUnifiedTransportStreamHandler();
	}

	public UnifiedTransportRewindInputStream createRewindInputStream() throws IOException {
		return new SocketUnifiedTransportRewindInputStream(socket.getInputStream());
	}

	public InputStream createInputStream(UnifiedTransportRewindInputStream rewindInputStream) throws IOException {
		// The rewind stream ends once it has replayed the recorded bytes, so the sequence then
		// reads on from the socket, right after those bytes.
		return new SequenceInputStream(rewindInputStream, socket.getInputStream());
	}

	public InputStream createInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream createOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}
