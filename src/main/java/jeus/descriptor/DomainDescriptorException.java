package jeus.descriptor;

import jeus.util.JeusException;

/**
 * Thrown when the domain configuration cannot be read into descriptors or fails their validation.
 */
public class DomainDescriptorException extends JeusException {
	private static final long serialVersionUID = -2406170465720328013L;

	public DomainDescriptorException(String message) {
		super(message);
	}

	public DomainDescriptorException(String message, Throwable cause) {
		super(message, cause);
	}

	public DomainDescriptorException(int messageNumber, Object... args) {
		super(messageNumber, args);
	}
}
