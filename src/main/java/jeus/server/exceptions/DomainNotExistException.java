package jeus.server.exceptions;

import jeus.util.JeusException;

/**
 * Thrown when no domain directory (one holding config/domain.xml) is found for a domain.
 */
public class DomainNotExistException extends JeusException {
	public DomainNotExistException(String domain) {
		super("The domain [" + domain + "] does not exist.");
	}
}
