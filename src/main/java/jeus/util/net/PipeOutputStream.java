package jeus.util.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a pipe socket descriptor through the native "JeusNet" library.
 */
public class PipeOutputStream extends OutputStream {
	private final int fd;

	/**
	 * Writes len bytes of b from off, blocking until all are written.
	 */
	private native void pipeWrite(int fd, byte[] b, int off, int len) throws IOException;

	public PipeOutputStream(int fd) {
		this.fd = fd;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		pipeWrite(fd, b, off, len);
	}
}
