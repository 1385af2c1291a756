package jeus.node.exception;

import jeus.util.JeusException;

/**
 * Thrown when a node is added under a name that nodes.xml already has.
 */
public class NodeAlreadyExistsException extends JeusException {
	public NodeAlreadyExistsException(String message) {
		super(message);
	}
}
