package jeus.connector.pool;

import jeus.util.JeusException;

/**
 * Failure of a connection pool operation: creating, resizing, updating or managing a pool.
 */
public class ConnectionPoolException extends JeusException {

	public ConnectionPoolException(String message) {
		super(message);
	}

	public ConnectionPoolException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectionPoolException(int messageNumber) {
		super(messageNumber);
	}

	public ConnectionPoolException(int messageNumber, Throwable cause) {
		super(messageNumber, cause);
	}
}
