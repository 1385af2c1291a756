package jeus.net;

/**
 * Receives the messages of a socket stream. controlInfo is null for a plain message and
 * {sequence answered, sequence to reply to} for a request or reply.
 */
public interface MessageHandler {
	void receiveMessage(Object message, SocketStream socketStream, Object controlInfo) throws Exception;
}
