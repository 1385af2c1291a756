/*
 * Applies container-managed transaction attribute checks to stateful session beans, which can keep
 * a transaction open across calls; the session context stores it as the previous transaction. Each
 * preTxFilter method rejects a call whose attribute clashes with the transaction the instance
 * already holds. handleBeforeCallingServices records the call's transaction on the instance the
 * first time one is present and registers a synchronization, then joins extended entity managers
 * whenever a real transaction is active. postHandleTx stores the thread's transaction after a
 * bean-managed call, so that preTxFilterBeanManaged can resume it on the next call.
 */
package jeus.ejb.container3;

import javax.ejb.RemoveException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import jeus.ejb.baseimpl.SessionContextImpl;
import jeus.ejb.container.ContainerException;
import jeus.ejb.container.EJBSynchronization;
import jeus.ejb.interceptor.Invocation;
import jeus.transaction.TMException;
import jeus.transaction.TMService;
import jeus.util.message.JeusMessage_EJB6;
import jeus.util.message.JeusMessage_EJB7;

public class StatefulTxInterceptor extends SessionTxInterceptor {
	/**
	 * Kept with its stateful type for discardObject, isSessionSync and entity-manager association,
	 * which the base class field does not offer.
	 */
	protected StatefulSessionContainer container;

	public StatefulTxInterceptor(StatefulSessionContainer ejbContainer) {
		super(ejbContainer);
		container = ejbContainer;
	}

	/**
	 * The previous transaction lives on the session context, so it survives between calls to the
	 * same instance.
	 */
	protected Transaction prevTx(TxContext txContext) {
		return ((SessionContextImpl) txContext.ejbContext).getTx();
	}

	protected void setPrevTx(TxContext txContext, Transaction tx) {
		((SessionContextImpl) txContext.ejbContext).setTx(tx);
	}

	/**
	 * Intentionally empty: no transaction precondition is checked before remove.
	 */
	protected void preCheckRemoveTx(TxContext txContext, Invocation invocation) throws RemoveException {
		
	}

	/**
	 * Suspends any caller transaction, then in finally resumes the instance's own transaction and
	 * makes it the call's transaction, so the resume is attempted even if suspend throws. Any
	 * throwable is wrapped in ContainerException.
	 */
	protected void preTxFilterBeanManaged(TxContext txContext) throws ContainerException {

		if (logger.isLoggable(JeusMessage_EJB7._4503_LEVEL))
			logger.logp(JeusMessage_EJB7._4503_LEVEL, "StatefulSessionContainer", "preTxFilterBeanManaged", JeusMessage_EJB7._4503);

		try {
			try {
				if (txContext.callerTx != null) {
					// callerTx is replaced by the handle suspend returns.
					txContext.callerTx = txManager.suspend();

					if (logger.isLoggable(JeusMessage_EJB7._4505_LEVEL))
						logger.logp(JeusMessage_EJB7._4505_LEVEL, "StatefulSessionContainer", "preTxFilterBeanManaged",
								JeusMessage_EJB7._4505);
				} else {
					if (logger.isLoggable(JeusMessage_EJB7._4506_LEVEL))
						logger.logp(JeusMessage_EJB7._4506_LEVEL, "StatefulSessionContainer", "preTxFilterBeanManaged",
								JeusMessage_EJB7._4506);
				}
			} finally {
				Transaction prevTx = prevTx(txContext);
				if (prevTx != null) {
					txManager.resume(prevTx);
					txContext.tx = prevTx;

					if (logger.isLoggable(JeusMessage_EJB7._4509_LEVEL))
						logger.logp(JeusMessage_EJB7._4509_LEVEL, "StatefulSessionContainer", "preTxFilterBeanManaged",
								JeusMessage_EJB7._4509);
				}

				if (logger.isLoggable(JeusMessage_EJB7._4510_LEVEL))
					logger.logp(JeusMessage_EJB7._4510_LEVEL, "StatefulSessionContainer", "preTxFilterBeanManaged",
							JeusMessage_EJB7._4510);
			}
		} catch (Throwable e) {
			throw new ContainerException(e, JeusMessage_EJB7._4507, beanInfo.getModuleId(), beanInfo.getBeanName());
		}
	}

	/**
	 * Never: any transaction held by the instance fails the call, whatever the caller has.
	 */
	protected void preTxFilterNever(TxContext txContext) throws ContainerException {
		// if there is instance tx, throw exception
		if (prevTx(txContext) != null)
			throw new ContainerException(JeusMessage_EJB7._4512, new String[0]);
	}

	/**
	 * Fails only when the instance holds a transaction different from the caller's. For example,
	 * instance T1 with caller T2 is rejected, caller T1 passes, and an instance with no
	 * transaction always passes.
	 */
	protected void preTxFilterMandatory(TxContext txContext) throws ContainerException {
		// if instance tx differs from caller tx, throw exception
		if (prevTx(txContext) != null && !prevTx(txContext).equals(txContext.callerTx))
			throw new ContainerException(JeusMessage_EJB7._4515, new String[0]);
	}

	/**
	 * RequiresNew cannot start a new transaction while the instance still holds one.
	 */
	protected void preTxFilterRequiresNew(TxContext txContext) throws ContainerException {
		if (prevTx(txContext) != null)
			throw new ContainerException(JeusMessage_EJB7._4518, new String[0]);
	}

	/**
	 * Same rule as Mandatory: an instance transaction is allowed only if it is the caller's.
	 */
	protected void preTxFilterSuports(TxContext txContext) throws ContainerException {
		if (prevTx(txContext) != null && !prevTx(txContext).equals(txContext.callerTx))
			throw new ContainerException(JeusMessage_EJB7._4521, new String[0]);
	}

	protected void preTxFilterRequired(TxContext txContext) throws ContainerException {
		if (prevTx(txContext) != null && !prevTx(txContext).equals(txContext.callerTx))
			throw new ContainerException(JeusMessage_EJB7._4524, new String[0]);
	}

	/**
	 * NotSupported: any instance transaction fails the call.
	 */
	protected void preTxFilterNotSupported(TxContext txContext) throws ContainerException {
		if (prevTx(txContext) != null)
			throw new ContainerException(JeusMessage_EJB7._4527, new String[0]);
	}

	protected void handleBeforeCallingServices(TxContext txContext) throws ContainerException {
		super.handleBeforeCallingServices(txContext);

		// For container-managed transactions only: if the instance holds none and this call has a
		// real transaction, that transaction is stored on the instance and a synchronization is
		// registered. Later calls then see it as the previous transaction.
		if (!isBeanManagedTx) 
		{
			if (prevTx(txContext) == null && txContext.tx != TMService.nullTransaction) 
			{
				if (logger.isLoggable(JeusMessage_EJB6._4430_LEVEL)) {
					logger.logp(JeusMessage_EJB6._4430_LEVEL, "StatefulSessionContainer", "prepareProcessingRequest",
							JeusMessage_EJB6._4430);
				}

				setPrevTx(txContext, txContext.tx);
				preInvokeTx(txContext);
			}
		}
		
		//associate the extended entity managers with the active transaction
		if (txContext.tx != TMService.nullTransaction) 
		{
			container.associatesExtendedEMsWithTx((SessionContextImpl) txContext.ejbContext);
		}
	}

	private void preInvokeTx(TxContext request) throws ContainerException {
		if (logger.isLoggable(JeusMessage_EJB7._4529_LEVEL))
			logger.logp(JeusMessage_EJB7._4529_LEVEL, "StatefulSessionContainer", "preInvokeTx", JeusMessage_EJB7._4529);

		EJBSynchronization sync;
		try {
			// The synchronization is tied to this container, context and transaction; a failure to
			// build or register it becomes a ContainerException.
			sync = new EJB3SynchronizationImpl(container, request.ejbContext, request.tx);
			request.tx.registerSynchronization(sync);

			if (logger.isLoggable(JeusMessage_EJB7._4531_LEVEL))
				logger.log(JeusMessage_EJB7._4531_LEVEL, JeusMessage_EJB7._4531);
		} catch (Throwable e) {
			throw new ContainerException(e, JeusMessage_EJB7._4532, beanInfo.getModuleId(), beanInfo.getBeanName());
		}

		// afterBegin is called only when the container reports session synchronization, and only
		// after registration succeeded.
		if (container.isSessionSync())
			sync.afterBegin();

		if (logger.isLoggable(JeusMessage_EJB7._4539_LEVEL))
			logger.logp(JeusMessage_EJB7._4539_LEVEL, "StatefulSessionContainer", "preInvokeTx", JeusMessage_EJB7._4539);
	}

	protected void postHandleTx(TxContext txContext) throws SystemException, TMException {
		// For bean-managed transactions, whatever transaction the thread holds after the method is
		// stored on the instance and becomes the call's transaction.
		if (isBeanManagedTx) 
		{
			if (logger.isLoggable(JeusMessage_EJB7._4540_LEVEL))
				logger.logp(JeusMessage_EJB7._4540_LEVEL, "StatefulSessionContainer", "postHandleTx", JeusMessage_EJB7._4540);

			Transaction tx = txManager.getTransaction();
			
			setPrevTx(txContext, tx);
			
			txContext.tx = tx;
		}
	}

	/**
	 * Logs with the session ID and the stored exception, then has the container discard the
	 * instance.
	 */
	protected void discardObject(TxContext txContext) {
		if (logger.isLoggable(JeusMessage_EJB7._4536_LEVEL))
			logger.logp(JeusMessage_EJB7._4536_LEVEL, "StatefulSessionContainer", "preInvokeTx", JeusMessage_EJB7._4536,
					new Object[] { beanInfo.getModuleId(), beanInfo.getBeanName(),
							((SessionContextImpl) txContext.ejbContext).getSessionID(), "business method" }, txContext.exception);

		container.discardObject(((SessionContextImpl) txContext.ejbContext));
	}
}
