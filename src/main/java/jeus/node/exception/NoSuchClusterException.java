package jeus.node.exception;

import jeus.util.JeusException;

/**
 * Thrown when a cluster of the domain is unknown or has no servers.
 */
public class NoSuchClusterException extends JeusException {
	public NoSuchClusterException(String message) {
		super(message);
	}
}
