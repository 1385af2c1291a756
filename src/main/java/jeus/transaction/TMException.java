package jeus.transaction;

import jeus.util.JeusException;

/**
 * A failure of the transaction service: starting or stopping the transaction manager, or moving
 * a transaction between threads and processes.
 */
public class TMException extends JeusException {
	private static final long serialVersionUID = -2706430372866813211L;

	public TMException(String message) {
		super(message);
	}

	public TMException(String message, Throwable cause) {
		super(message, cause);
	}
}
