package jeus.ejb.container3;

import javax.transaction.Status;
import javax.transaction.Transaction;

import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.container.EJBSynchronization;

/**
 * Passes the transaction's boundaries to the container that holds a bean instance in it, which
 * gives them to the bean as SessionSynchronization callbacks.
 */
public class EJB3SynchronizationImpl implements EJBSynchronization {
	private final BaseBeanContainer container;
	private final EJBContextImpl context;
	private final Transaction tx;

	public EJB3SynchronizationImpl(BaseBeanContainer container, EJBContextImpl context, Transaction tx) {
		this.container = container;
		this.context = context;
		this.tx = tx;
	}

	public void afterBegin() {
		container.afterBegin(context, tx);
	}

	public void beforeCompletion() {
		container.beforeCompletion(context, tx, true);
	}

	public void afterCompletion(int status) {
		container.afterCompletion(context, tx, status == Status.STATUS_COMMITTED);
	}
}
