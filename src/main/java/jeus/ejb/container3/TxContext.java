package jeus.ejb.container3;

import javax.ejb.TransactionAttributeType;
import javax.transaction.Transaction;

import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.interceptor.Invocation;

/**
 * The transaction state of one call while it passes a transaction interceptor: the caller's
 * transaction, the one the method runs in ({@code TMService.nullTransaction} when none), whether
 * the container began it, and what the method threw.
 */
public class TxContext {
	final Invocation invocation;
	final EJBContextImpl ejbContext;
	TransactionAttributeType txAttr;
	Transaction callerTx;
	Transaction tx;
	boolean containerStarted;
	Throwable exception;

	TxContext(Invocation invocation) {
		this.invocation = invocation;
		this.ejbContext = invocation.getEJBContext();
	}
}
