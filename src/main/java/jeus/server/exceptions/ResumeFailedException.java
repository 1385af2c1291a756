package jeus.server.exceptions;

import jeus.util.JeusException;

/**
 * Thrown when the domain admin server cannot resume a managed server.
 */
public class ResumeFailedException extends JeusException {
	public ResumeFailedException(int messageNumber, Object... args) {
		super(messageNumber, args);
	}
}
