package jeus.transaction;

import javax.transaction.xa.XAResource;

import jeus.transaction.logging.XAResourceFactoryCreationException;

/**
 * Opens sessions to a resource manager for recovery and for completing a transaction whose
 * enlisted session is gone.
 */
public interface XAResourceFactory {
	/**
	 * Opens a session; the caller hands it back to {@link #returnXAResource}.
	 */
	XAResource getXAResource() throws XAResourceFactoryCreationException;

	/**
	 * Closes a session opened by {@link #getXAResource}.
	 */
	void returnXAResource(XAResource xaRes);
}
