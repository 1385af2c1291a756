package jeus.server;

import jeus.util.JeusException;

/**
 * A failure of the server process: booting, a service, an engine or a life cycle step.
 */
public class JeusServerException extends JeusException {
	public JeusServerException(String message) {
		super(message);
	}

	public JeusServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public JeusServerException(int messageNumber, Object... args) {
		super(messageNumber, args);
	}

	public JeusServerException(int messageNumber, Throwable cause) {
		super(messageNumber, cause);
	}

	public JeusServerException(int messageNumber, Object arg, Throwable cause) {
		super(messageNumber, arg, cause);
	}
}
