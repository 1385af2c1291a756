package jeus.persistence.container;

import jeus.util.JeusException;

/**
 * No persistence unit answers a name, or a blank name does not single one out.
 */
public class PersistenceUnitNotFoundException extends JeusException {
	public PersistenceUnitNotFoundException() {
	}

	public PersistenceUnitNotFoundException(String message) {
		super(message);
	}
}
