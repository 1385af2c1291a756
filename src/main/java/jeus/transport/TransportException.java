package jeus.transport;

import java.io.IOException;

/**
 * Failure of a transport or of its setup.
 */
public class TransportException extends IOException {
	public TransportException(String message) {
		super(message);
	}

	public TransportException(Throwable cause) {
		super(cause);
	}
}
