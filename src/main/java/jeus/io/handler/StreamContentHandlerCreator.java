package jeus.io.handler;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.impl.StreamHandlerImpl;

/**
 * Makes the content reader and writer of a stream handler for its selector type, and the buffers
 * callers fill to write raw bytes.
 */
public interface StreamContentHandlerCreator {
	StreamContentReader createContentReader(StreamHandlerImpl streamHandler, int selectorType) throws IOException;

	StreamContentWriter createContentWriter(int selectorType, StreamHandlerImpl streamHandler);

	ByteBuffer createByteBuffer(int size);
}
