package jeus.management.remote.generic;

import javax.management.remote.message.Message;

/**
 * Receives what arrives on a JMX message connection in push mode: each message, and the
 * failure that ends the connection.
 */
public interface MessageReader {
	void readMessage(Message message);

	void connectionException(Exception exception);
}
