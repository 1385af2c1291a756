package jeus.transport.unification.channel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream over the non-blocking stream handler: each write waits until its bytes are on the
 * wire, at most the timeout (seconds; zero waits without limit). The first failure reported for
 * the connection fails every later write.
 */
class SocketChannelUnifiedTransportOutputStream extends OutputStream {
	private final SocketChannelUnifiedTransportStreamHandler streamHandler;
	private final long timeout;
	private volatile IOException cause;

	SocketChannelUnifiedTransportOutputStream(SocketChannelUnifiedTransportStreamHandler streamHandler, int timeout) {
		this.streamHandler = streamHandler;
		this.timeout = timeout * 1000L;
	}

	void onException(IOException e) {
		cause = e;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		if (cause != null) {
			throw cause;
		}
		streamHandler.write(bytes, offset, length, timeout).waitDone();
	}

	@Override
	public void close() throws IOException {
		streamHandler.close();
	}
}
