package jeus.server.exceptions;

import jeus.util.JeusException;

/**
 * Thrown when the domain admin server cannot suspend a managed server.
 */
public class SuspendFailedException extends JeusException {
	public SuspendFailedException(int messageNumber, Object... args) {
		super(messageNumber, args);
	}
}
