package jeus.server.exceptions;

import jeus.util.JeusException;

/**
 * Thrown when the domain admin server cannot shut down a managed server.
 */
public class DownFailedException extends JeusException {
	public DownFailedException(String message) {
		super(message);
	}

	public DownFailedException(int messageNumber, Object... args) {
		super(messageNumber, args);
	}
}
