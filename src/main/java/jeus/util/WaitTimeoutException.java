package jeus.util;

/**
 * Thrown when a wait for a reply or a resource ends because its time limit passed.
 */
public class WaitTimeoutException extends Exception {
	public WaitTimeoutException(String message) {
		super(message);
	}
}
