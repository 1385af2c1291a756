package jeus.server.work;

/**
 * Carries an exception out of Work.run. The pool hands the listener the wrapped exception
 * instead of this one.
 */
public class WrappedWorkException extends RuntimeException {

	public WrappedWorkException(Exception cause) {
		super(cause);
	}
}
