package jeus.ejb.container;

import javax.transaction.Synchronization;

/**
 * A transaction synchronization that also tells the bean when the transaction begins for it.
 */
public interface EJBSynchronization extends Synchronization {
	void afterBegin();
}
