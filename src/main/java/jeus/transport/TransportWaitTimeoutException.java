package jeus.transport;

/**
 * No response came within the time a request waited.
 */
public class TransportWaitTimeoutException extends TransportException {
	public TransportWaitTimeoutException(Throwable cause) {
		super(cause);
	}
}
