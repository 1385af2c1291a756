package jeus.server.exceptions;

import jeus.util.JeusException;

/**
 * Thrown when the domain admin server cannot start a managed server.
 */
public class StartFailedException extends JeusException {
	public StartFailedException(int messageNumber, Object... args) {
		super(messageNumber, args);
	}
}
