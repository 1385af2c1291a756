package jeus.ejb.ejbserver;

import jeus.util.JeusException;

/**
 * The EJB engine cannot start, stop or change its configuration.
 */
public class EJBServerException extends JeusException {
	public EJBServerException(String message) {
		super(message);
	}

	public EJBServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public EJBServerException(int messageNumber, Throwable cause) {
		super(messageNumber, cause);
	}

	public EJBServerException(int messageNumber, Object... args) {
		super(messageNumber, args);
	}
}
