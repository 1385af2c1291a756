package jeus.net;

/**
 * Receives the reply to a request written with it; it learns the stream and sequence it was
 * registered under, and hears when the stream closes first.
 */
public interface ReplyListener extends MessageHandler {
	void registerSocketStream(SocketStream socketStream, int sequence);

	void connectionClosed(Exception exception, SocketStream socketStream);
}
