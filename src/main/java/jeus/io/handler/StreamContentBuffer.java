package jeus.io.handler;

import java.io.IOException;

/**
 * Buffer a content reader fills from the connection: resetBuffer sets how many bytes the next
 * part needs, readBuffer reads until they are there, and the read* methods take them out.
 */
public interface StreamContentBuffer {
	void resetBuffer(int size) throws IOException;

	boolean readBuffer() throws IOException;

	int readIntFromBuffer();

	Object readObjectFromBuffer() throws IOException, ClassNotFoundException;

	byte[] readByteArrayFromBuffer();

	byte[] readByteArrayFromBuffer(int length);

	byte[] readByteArrayFromBuffer(byte[] buffer, int bufPosition);

	byte[] readByteArrayFromBuffer(byte[] buffer, int bufPosition, int length);

	void decreaseAppLength(int length);

	void close();
}
