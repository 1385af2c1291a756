package jeus.server.exceptions;

import java.util.List;

import jeus.util.JeusException;

/**
 * Thrown when no domain is named and the domains directory holds more than one.
 */
public class MultipleDomainsException extends JeusException {
	public MultipleDomainsException(List<String> domains) {
		super("There are multiple domains " + domains + ". Specify one with the -domain option.");
	}
}
