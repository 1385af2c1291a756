package jeus.jndi.jns.common;

import javax.naming.NamingException;

/**
 * A naming client or server could not be started, reached or stopped.
 */
public class NamingServerException extends NamingException {
	private static final long serialVersionUID = 2890386218669305208L;

	public NamingServerException(String message) {
		super(message);
	}

	public NamingServerException(String message, Throwable cause) {
		super(message);
		setRootCause(cause);
	}
}
