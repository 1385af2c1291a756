/*
 * Lets stream-based readers consume a ByteBuffer in place; setByteBuffer must be called before any
 * read, and can swap in another buffer to reuse the stream.
 */
package jeus.io.impl.nio.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Input stream over the remaining bytes of a ByteBuffer; reading advances the buffer.
 */
public class ByteBufferInputStream extends InputStream {
	private ByteBuffer buffer;

	public void setByteBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		// Masking gives 0 to 255, so a byte of -1 is not taken for end of stream.
		return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) {
		if (length == 0) {
			return 0;
		}
		if (!buffer.hasRemaining()) {
			return -1;
		}
		int count = Math.min(length, buffer.remaining());
		buffer.get(bytes, offset, count);
		return count;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
