package jeus.ejb.container;

import jeus.util.JeusException;

/**
 * A bean container failed to deploy, start or serve a call; the message comes from a catalogue id
 * or is given as text.
 */
public class ContainerException extends JeusException {
	private static final long serialVersionUID = 1L;

	public ContainerException(String message) {
		super(message);
	}

	public ContainerException(String message, Throwable cause) {
		super(message, cause);
	}

	public ContainerException(int messageNumber, Object... args) {
		super(messageNumber, args);
	}

	public ContainerException(int messageNumber, Throwable cause) {
		super(messageNumber, cause);
	}

	public ContainerException(Throwable cause, int messageNumber, Object... args) {
		super(cause, messageNumber, args);
	}
}
