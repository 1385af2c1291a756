package jeus.connector.pool;

import javax.resource.ResourceException;

/**
 * A connector pool stayed full for the whole wait time of a connection request.
 */
public class ConnectionWaitTimeoutException extends ResourceException {

	public ConnectionWaitTimeoutException(String message) {
		super(message);
	}
}
