package jeus.ejb.interceptor;

/**
 * A life-cycle callback failed; the cause is what the callback threw.
 */
public class CallbackException extends Exception {
	private static final long serialVersionUID = 1L;

	public CallbackException(Throwable cause) {
		super(cause);
	}
}
