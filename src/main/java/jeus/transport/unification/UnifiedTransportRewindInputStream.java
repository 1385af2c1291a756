package jeus.transport.unification;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Input stream that keeps every byte it reads from the connection, so each recognizer can read
 * the first bytes again after rewind. Once a listener has recognized the connection, endRecording
 * makes it replay the kept bytes and then end, so reading continues on the connection itself.
 */
public abstract class UnifiedTransportRewindInputStream extends InputStream {
	public static final int DEFAULT_BUFFER_SIZE = 8192;

	private byte[] buffer;
	private int count;
	private int position;
	private boolean recording = true;

	protected UnifiedTransportRewindInputStream(int size) {
		buffer = new byte[size];
	}

	protected abstract int fill0(byte[] buffer, int offset, int length) throws IOException;

	protected abstract int available0() throws IOException;

	protected abstract void close0() throws IOException;

	public synchronized void rewind() {
		position = 0;
	}

	public synchronized void endRecording() {
		recording = false;
		position = 0;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public synchronized int read(byte[] bytes, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		if (position == count) {
			if (!recording) {
				return -1;
			}
			if (count == buffer.length) {
				buffer = Arrays.copyOf(buffer, buffer.length * 2);
			}
			int filled = fill0(buffer, count, buffer.length - count);
			if (filled <= 0) {
				return -1;
			}
			count += filled;
		}
		int n = Math.min(length, count - position);
		System.arraycopy(buffer, position, bytes, offset, n);
		position += n;
		return n;
	}

	@Override
	public synchronized int available() throws IOException {
		return count - position + (recording ? available0() : 0);
	}

	/**
	 * After endRecording the stream is only the replayed prefix of the connection, so closing it,
	 * as a SequenceInputStream does once it is read, leaves the connection open.
	 */
	@Override
	public void close() throws IOException {
		if (recording) {
			close0();
		}
	}
}
