package jeus.io.handler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns messages into the buffers written to a connection, with an optional header.
 */
public interface StreamContentWriter {
	Object[] getBufferToBeWrite(Object toBeWritten, byte[] header) throws IOException;

	Object[] getBufferToBeWrite(ByteBuffer byteBuffer, byte[] header) throws IOException;

	Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header);

	/**
	 * True when the message is written in chunks given by getBufferAsByte.
	 */
	boolean canWriteAsByte(Object toBeWritten);

	ByteArrayIterator getBufferAsByte(Object toBeWritten, byte[] header) throws IOException;

	boolean canWritePiggybackDataAsByte(Object piggybackData);

	byte[] getPiggybackDataBuffer(Object piggybackData) throws IOException;

	void close();
}
