package jeus.server.exceptions;

import jeus.util.JeusException;

/**
 * Thrown when a launcher has no user name or password to start a server with.
 */
public class UserNotDefinedException extends JeusException {
	public UserNotDefinedException(String message) {
		super(message);
	}
}
