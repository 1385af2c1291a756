package jeus.io.handler;

import java.io.IOException;

import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * Assembles messages from a connection. readMessage returns null while a message is incomplete.
 */
public interface StreamContentReader {
	Object readMessage() throws Exception;

	Object getPiggybackData(byte[] data) throws IOException;

	void close();

	void eventOccurred(NIOStreamHandler.SELECTION_KEY_EVENT event);
}
