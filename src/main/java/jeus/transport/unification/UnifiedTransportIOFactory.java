/*
 * Abstract per-socket factory that holds one accepted socket and the transport configuration for
 * subclasses, and builds the stream handler and input and output streams for that socket.
 * getIoType reports whether the concrete subclass serves blocking or non-blocking IO.
 */
package jeus.transport.unification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class UnifiedTransportIOFactory {
	/**
	 * this socket is available whatever underlying IO type is blocking or non-blocking
	 */
	protected final Socket socket;
	protected final UnifiedTransportConfig config;
	
	protected UnifiedTransportIOFactory(Socket socket, UnifiedTransportConfig config) {
		this.socket = socket;
		this.config = config;
	}
	
	public abstract UnifiedTransportIoType getIoType();
	public abstract UnifiedTransportStreamHandler createStreamHandler() throws IOException;
	
	public abstract UnifiedTransportRewindInputStream createRewindInputStream() throws IOException;
	/**
	 * Overload that builds the input stream from a rewind stream made earlier by
	 * createRewindInputStream.
	 */
	public abstract InputStream createInputStream(UnifiedTransportRewindInputStream ies) throws IOException;
	public abstract InputStream createInputStream() throws IOException;
	public abstract OutputStream createOutputStream() throws IOException;
}
