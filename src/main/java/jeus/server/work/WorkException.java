package jeus.server.work;

/**
 * A Work failed, or waiting for it timed out or was interrupted.
 */
public class WorkException extends Exception {

	public WorkException(String message) {
		super(message);
	}

	public WorkException(String message, Throwable cause) {
		super(message, cause);
	}
}
