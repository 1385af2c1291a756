package jeus.node.exception;

import jeus.util.JeusException;

/**
 * Thrown when a command sent to a node fails or is answered with an error.
 */
public class NodeManagerCommandException extends JeusException {
	public NodeManagerCommandException(String message) {
		super(message);
	}

	public NodeManagerCommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
