package jeus.node.exception;

/**
 * Thrown when a command run on a node over SSH fails or reports errors.
 */
public class SSHCommandException extends NodeManagerCommandException {
	public SSHCommandException(String message) {
		super(message);
	}

	public SSHCommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
