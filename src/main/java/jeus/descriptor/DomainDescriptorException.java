package jeus.descriptor;

import jeus.util.JeusRuntimeException;

/**
 * Thrown when the domain configuration cannot be read into descriptors or fails their validation.
 * Unchecked: it passes through the configuration methods that declare only I/O and binding
 * failures (adding a connector resource validates it) as well as the services that declare only
 * their own exceptions.
 */
public class DomainDescriptorException extends JeusRuntimeException {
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
