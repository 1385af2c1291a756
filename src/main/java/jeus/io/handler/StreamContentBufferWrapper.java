package jeus.io.handler;

import jeus.io.impl.StreamHandlerImpl;

/**
 * Wraps the content buffer a content handler creator made, for example to filter the bytes.
 */
public interface StreamContentBufferWrapper {
	StreamContentBuffer createStreamContentBuffer(int selectorType, StreamContentBuffer buffer, StreamHandlerImpl streamHandler);
}
