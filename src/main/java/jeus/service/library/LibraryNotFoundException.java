package jeus.service.library;

import jeus.util.JeusException;

/**
 * No shared library answers a module's library reference.
 */
public class LibraryNotFoundException extends JeusException {
	public LibraryNotFoundException(String message) {
		super(message);
	}
}
