package jeus.io.handler;

import jeus.io.impl.StreamHandlerImpl;

/**
 * Receives what a stream handler reads: each message with its header (null without one), the
 * exception that ends the connection, and the end of queued writes.
 */
public interface StreamContentReceiver {
	void receiveContent(Object message, StreamHandlerImpl streamHandler, byte[] header);

	void receiveException(Exception exception, StreamHandlerImpl streamHandler);

	void writeDone();
}
