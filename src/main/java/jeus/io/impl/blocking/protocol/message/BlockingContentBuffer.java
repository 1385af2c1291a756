package jeus.io.impl.blocking.protocol.message;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import jeus.io.impl.StreamHandlerImpl;
import jeus.io.protocol.message.ContentBuffer;
import jeus.util.ByteUtil;
import jeus.util.ObjectInputStreamWithLoader;

/**
 * Content buffer of the blocking mode: each part of a message is read in full from the socket's
 * input stream and then taken out from the front.
 */
public class BlockingContentBuffer extends ContentBuffer {
	private final StreamHandlerImpl streamHandler;
	private final ClassLoader classloader;
	private byte[] data = new byte[0];
	private int filled;
	private int cursor;

	public BlockingContentBuffer(StreamHandlerImpl streamHandler, ClassLoader classloader) {
		this.streamHandler = streamHandler;
		this.classloader = classloader;
	}

	protected InputStream getInputStream() throws IOException {
		return streamHandler.getSocket().getInputStream();
	}

	@Override
	protected void resetBufferInternal(int size) {
		data = new byte[size];
		filled = 0;
		cursor = 0;
	}

	/**
	 * Blocks until the part is complete; the end of the stream is an EOFException.
	 */
	@Override
	protected int read() throws IOException {
		InputStream in = getInputStream();
		while (filled < data.length) {
			int count = in.read(data, filled, data.length - filled);
			if (count < 0) {
				throw new EOFException("disconnected");
			}
			filled += count;
			streamHandler.setLastReadTime(System.currentTimeMillis());
		}
		return filled;
	}

	@Override
	protected void setReadBufferState() {
		cursor = 0;
	}

	@Override
	protected int position() {
		return filled;
	}

	public int readIntFromBuffer() {
		int value = ByteUtil.convertToInt(data, cursor);
		cursor += 4;
		return value;
	}

	@Override
	protected Object readObjectFromBuffer(int length) throws IOException, ClassNotFoundException {
		Object object = new ObjectInputStreamWithLoader(new ByteArrayInputStream(data, cursor, length), classloader).readObject();
		cursor += length;
		return object;
	}

	public byte[] readByteArrayFromBuffer(int length) {
		return readByteArrayFromBuffer(new byte[length], 0, length);
	}

	/**
	 * Fills the buffer from bufPosition to its end, as the non-blocking buffer does.
	 */
	public byte[] readByteArrayFromBuffer(byte[] buffer, int bufPosition, int length) {
		int count = buffer.length - bufPosition;
		System.arraycopy(data, cursor, buffer, bufPosition, count);
		cursor += count;
		return buffer;
	}

	public void close() {
		data = new byte[0];
		filled = 0;
	}
}
