package jeus.node.exception;

import jeus.util.JeusException;

/**
 * Thrown when no node of nodes.xml has the name asked for, or no node is assigned to a server.
 */
public class NoSuchNodeException extends JeusException {
	public NoSuchNodeException(String message) {
		super(message);
	}
}
