package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from a pipe socket through the native "JeusNet" library. Each read uses the socket's
 * current descriptor and SO_TIMEOUT (0 waits without limit).
 */
public class PipeInputStream extends InputStream {
	private final PipeSocketImpl impl;

	/**
	 * Reads up to len bytes into b at off; returns the count, or -1 at end of stream. Throws
	 * java.net.SocketTimeoutException when nothing arrives within timeout milliseconds.
	 */
	private native int pipeRead(int fd, byte[] b, int off, int len, int timeout) throws IOException;

	public PipeInputStream(PipeSocketImpl impl) {
		this.impl = impl;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		return n <= 0 ? -1 : (b[0] & 0xFF);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return pipeRead(impl.getFileDescriptor(), b, off, len, impl.getTimeout());
	}
}
