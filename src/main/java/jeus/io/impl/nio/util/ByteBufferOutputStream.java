package jeus.io.impl.nio.util;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Output stream into a heap ByteBuffer that grows as needed. Writes continue at the buffer's
 * position, so callers may also put into getByteBuffer() directly.
 */
public class ByteBufferOutputStream extends OutputStream {
	private ByteBuffer buffer;

	public ByteBufferOutputStream(int size) {
		buffer = ByteBuffer.allocate(size);
	}

	/**
	 * The current buffer; it is replaced when it grows.
	 */
	public ByteBuffer getByteBuffer() {
		return buffer;
	}

	@Override
	public void write(int b) {
		ensureRemaining(1);
		buffer.put((byte) b);
	}

	@Override
	public void write(byte[] bytes) {
		write(bytes, 0, bytes.length);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) {
		ensureRemaining(length);
		buffer.put(bytes, offset, length);
	}

	private void ensureRemaining(int needed) {
		if (buffer.remaining() < needed) {
			ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + needed));
			buffer.flip();
			grown.put(buffer);
			buffer = grown;
		}
	}
}
