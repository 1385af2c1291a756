package jeus.transaction.logging;

import jeus.transaction.TMException;

/**
 * A resource manager session for recovery could not be opened.
 */
public class XAResourceFactoryCreationException extends TMException {
	private static final long serialVersionUID = 6193754203018741157L;

	public XAResourceFactoryCreationException(String message) {
		super(message);
	}

	public XAResourceFactoryCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
