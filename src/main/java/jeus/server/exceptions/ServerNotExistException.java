package jeus.server.exceptions;

import jeus.util.JeusException;

/**
 * Thrown when a server is not in the domain.
 */
public class ServerNotExistException extends JeusException {
}
