package jeus.io.handler;

import jeus.io.impl.StreamHandlerImpl;

/**
 * Wraps the content writer a content handler creator made.
 */
public interface StreamContentWriterWrapper {
	StreamContentWriter createContentWriter(int selectorType, StreamContentWriter writer, StreamHandlerImpl streamHandler);
}
