package jeus.ejb.container3;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBTransactionRequiredException;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.RemoveException;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import jeus.ejb.EJBLoggers;
import jeus.ejb.MethodInterfaceType;
import jeus.ejb.baseimpl.SessionContextImpl;
import jeus.ejb.container.ContainerException;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.interceptor.InvocationType;
import jeus.ejb.metadata.ApplicationExAttributes;
import jeus.ejb.metadata.BeanInfo;
import jeus.transaction.TMException;
import jeus.transaction.TMService;
import jeus.transaction.TxHelper;
import jeus.util.logging.JeusLogger;

/**
 * Runs a session bean call in the transaction its attribute asks for (EJB 3.1 chapter 13), or,
 * for bean-managed beans, with the caller's transaction suspended. Exceptions are handled as the
 * spec's chapter 14 says: an application exception leaves the transaction alone unless it is
 * declared rollback, a system exception rolls the transaction back (or marks the caller's one
 * rollback-only) and discards the instance. The preTxFilter and other hooks let a subclass check
 * the transaction an instance already holds.
 */
public class SessionTxInterceptor implements Interceptor {
	protected static final JeusLogger logger = EJBLoggers.logger;

	protected static final TransactionManager txManager = TxHelper.getTransactionManager();

	protected final SessionContainer sessionContainer;

	protected final BeanInfo beanInfo;

	protected final boolean isBeanManagedTx;

	public SessionTxInterceptor(SessionContainer container) {
		this.sessionContainer = container;
		this.beanInfo = container.getBeanInfo();
		this.isBeanManagedTx = beanInfo.isBeanManagedTx();
	}

	public Object invoke(Invocation invocation) throws Exception {
		TxContext txContext = new TxContext(invocation);
		Object result;
		try {
			preInvoke(txContext);
			try {
				handleBeforeCallingServices(txContext);
				result = invocation.invokeNext();
			} catch (Throwable ex) {
				txContext.exception = ex;
				throw handleException(txContext);
			}
			postHandleTx(txContext);
			if (txContext.containerStarted)
				completeTx(txContext);
		} finally {
			restoreCallerTx(txContext);
		}
		return result;
	}

	/**
	 * No transaction of this call stays on the thread; the caller's one is put back if it was
	 * taken off.
	 */
	private void restoreCallerTx(TxContext txContext) throws Exception {
		Transaction current = txManager.getTransaction();
		if (current != null && current != txContext.callerTx)
			txManager.suspend();
		if (txContext.callerTx != null && current != txContext.callerTx)
			txManager.resume(txContext.callerTx);
	}

	protected TransactionAttributeType getTxAttribute(Invocation invocation) {
		TransactionAttributeType attr = beanInfo.getTxAttrTable().get(invocation.getMethod(), invocation.getMethodInterfaceType());
		return attr == null ? TransactionAttributeType.REQUIRED : attr;
	}

	private void preInvoke(TxContext txContext) throws Exception {
		Invocation invocation = txContext.invocation;
		txContext.callerTx = txManager.getTransaction();
		if (invocation.getType() == InvocationType.EJBOBJECT_METHOD && "remove".equals(invocation.getMethod().getName())
				&& invocation.getMethod().getParameterTypes().length == 0)
			preCheckRemoveTx(txContext, invocation);

		if (isBeanManagedTx) {
			txContext.tx = TMService.nullTransaction;
			preTxFilterBeanManaged(txContext);
			return;
		}

		TransactionAttributeType attr = getTxAttribute(invocation);
		txContext.txAttr = attr;
		switch (attr) {
		case NOT_SUPPORTED:
			preTxFilterNotSupported(txContext);
			suspendCallerTx(txContext);
			txContext.tx = TMService.nullTransaction;
			break;
		case REQUIRED:
			preTxFilterRequired(txContext);
			if (txContext.callerTx != null)
				txContext.tx = txContext.callerTx;
			else
				beginTx(txContext);
			break;
		case SUPPORTS:
			preTxFilterSuports(txContext);
			txContext.tx = txContext.callerTx != null ? txContext.callerTx : TMService.nullTransaction;
			break;
		case REQUIRES_NEW:
			preTxFilterRequiresNew(txContext);
			suspendCallerTx(txContext);
			beginTx(txContext);
			break;
		case MANDATORY:
			preTxFilterMandatory(txContext);
			if (txContext.callerTx == null)
				throw transactionRequired(invocation);
			txContext.tx = txContext.callerTx;
			break;
		case NEVER:
			preTxFilterNever(txContext);
			if (txContext.callerTx != null)
				throw systemException(invocation, "The method must not be called in a transaction.", null);
			txContext.tx = TMService.nullTransaction;
			break;
		}
	}

	private void suspendCallerTx(TxContext txContext) throws SystemException {
		if (txContext.callerTx != null)
			txContext.callerTx = txManager.suspend();
	}

	private void beginTx(TxContext txContext) throws Exception {
		txManager.begin();
		txContext.tx = txManager.getTransaction();
		txContext.containerStarted = true;
	}

	/**
	 * Commits the container's transaction, or rolls it back when it was marked rollback-only.
	 */
	private void completeTx(TxContext txContext) throws Exception {
		boolean committed = false;
		try {
			if (txContext.tx.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
				txManager.rollback();
			} else {
				txManager.commit();
				committed = true;
			}
		} catch (RollbackException ex) {
			throw rolledBack(txContext.invocation, ex);
		} finally {
			sessionContainer.getAssociatedTransactionManager().disassociate(txContext.tx);
			sessionContainer.afterEJBTransaction(committed);
		}
	}

	private void rollbackTx(TxContext txContext) {
		try {
			txManager.rollback();
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.WARNING, "Rolling back the transaction of " + beanInfo.getBeanName() + " failed.", ex);
		} finally {
			sessionContainer.getAssociatedTransactionManager().disassociate(txContext.tx);
			sessionContainer.afterEJBTransaction(false);
		}
	}

	/**
	 * @return the exception to give the caller
	 */
	private Exception handleException(TxContext txContext) throws Exception {
		Throwable ex = txContext.exception;
		Invocation invocation = txContext.invocation;
		ApplicationExAttributes appEx = applicationException(ex);

		if (appEx != null) {
			if (appEx.isRollback() && txContext.tx != null && txContext.tx != TMService.nullTransaction)
				txContext.tx.setRollbackOnly();
			if (txContext.containerStarted)
				completeTx(txContext);
			return (Exception) ex;
		}

		logger.log(java.util.logging.Level.WARNING, "A system exception occurred in " + beanInfo.getModuleId() + "/"
				+ beanInfo.getBeanName() + "." + invocation.getMethod().getName(), ex);
		Transaction current = isBeanManagedTx ? txManager.getTransaction() : null;
		if (txContext.containerStarted) {
			rollbackTx(txContext);
		} else if (current != null) {
			txManager.rollback();
		} else if (txContext.tx == txContext.callerTx && txContext.callerTx != null) {
			txContext.callerTx.setRollbackOnly();
			discardObject(txContext);
			return rolledBack(invocation, ex);
		}
		discardObject(txContext);
		return systemException(invocation, null, ex);
	}

	/**
	 * Exceptions the module declares or annotates, and checked exceptions other than
	 * RemoteException, are application exceptions; null means a system exception.
	 */
	private ApplicationExAttributes applicationException(Throwable ex) {
		ApplicationExAttributes attr = beanInfo.getModuleInfo().getApplicationExceptionAttributes(ex.getClass());
		if (attr == null && ex instanceof Exception && !(ex instanceof RuntimeException) && !(ex instanceof RemoteException)
				&& !(ex instanceof ContainerException))
			attr = new ApplicationExAttributes(true, false);
		return attr;
	}

	private static boolean isEJB2Remote(Invocation invocation) {
		return invocation.getType() == InvocationType.EJBOBJECT_METHOD
				&& invocation.getMethodInterfaceType() == MethodInterfaceType.Remote;
	}

	private static boolean isEJB2Local(Invocation invocation) {
		return invocation.getType() == InvocationType.EJBOBJECT_METHOD
				&& invocation.getMethodInterfaceType() != MethodInterfaceType.Remote;
	}

	private static Exception systemException(Invocation invocation, String message, Throwable cause) {
		if (isEJB2Remote(invocation))
			return cause instanceof RemoteException ? (Exception) cause : new RemoteException(message, cause);
		if (cause instanceof EJBException)
			return (EJBException) cause;
		if (cause == null)
			return new EJBException(message);
		return new EJBException(message, cause instanceof Exception ? (Exception) cause : new Exception(cause));
	}

	private static Exception rolledBack(Invocation invocation, Throwable cause) {
		Exception wrapped = cause instanceof Exception ? (Exception) cause : new Exception(cause);
		if (isEJB2Remote(invocation)) {
			TransactionRolledbackException ex = new TransactionRolledbackException("The transaction was rolled back.");
			ex.detail = cause;
			return ex;
		}
		if (isEJB2Local(invocation))
			return new TransactionRolledbackLocalException("The transaction was rolled back.", wrapped);
		return new EJBTransactionRolledbackException("The transaction was rolled back.", wrapped);
	}

	private static Exception transactionRequired(Invocation invocation) {
		String msg = "The method " + invocation.getMethod().getName() + " must be called in a transaction.";
		if (isEJB2Remote(invocation))
			return new TransactionRequiredException(msg);
		if (isEJB2Local(invocation))
			return new TransactionRequiredLocalException(msg);
		return new EJBTransactionRequiredException(msg);
	}

	protected Transaction prevTx(TxContext txContext) {
		return null;
	}

	protected void setPrevTx(TxContext txContext, Transaction tx) {
		throw new UnsupportedOperationException("Instances of " + beanInfo.getBeanName() + " hold no transaction.");
	}

	/**
	 * Called before EJBObject.remove runs. Instances without conversational state may be removed
	 * in any transaction, so only containers that keep state check anything.
	 */
	protected void preCheckRemoveTx(TxContext txContext, Invocation invocation) throws RemoveException {
		if (prevTx(txContext) != null)
			throw new RemoveException("The bean instance is enlisted in a transaction.");
	}

	/**
	 * Bean-managed: the caller's transaction is suspended; the method begins and ends its own.
	 */
	protected void preTxFilterBeanManaged(TxContext txContext) throws ContainerException {
		try {
			suspendCallerTx(txContext);
		} catch (SystemException ex) {
			throw new ContainerException("Suspending the caller's transaction failed.", ex);
		}
	}

	/*
	 * The filters below check a call against the transaction the instance itself holds. An
	 * instance of this container holds none between calls, so they pass every call.
	 */
	protected void preTxFilterNever(TxContext txContext) throws ContainerException {
		checkNoInstanceTx(txContext);
	}

	protected void preTxFilterMandatory(TxContext txContext) throws ContainerException {
		checkNoInstanceTx(txContext);
	}

	protected void preTxFilterRequiresNew(TxContext txContext) throws ContainerException {
		checkNoInstanceTx(txContext);
	}

	protected void preTxFilterSuports(TxContext txContext) throws ContainerException {
		checkNoInstanceTx(txContext);
	}

	protected void preTxFilterRequired(TxContext txContext) throws ContainerException {
		checkNoInstanceTx(txContext);
	}

	protected void preTxFilterNotSupported(TxContext txContext) throws ContainerException {
		checkNoInstanceTx(txContext);
	}

	private void checkNoInstanceTx(TxContext txContext) throws ContainerException {
		if (prevTx(txContext) != null)
			throw new ContainerException("The bean instance still holds a transaction.");
	}

	/**
	 * Right before the method runs: the container's own transaction is tracked until it ends, so
	 * undeployment can wait for it.
	 */
	protected void handleBeforeCallingServices(TxContext txContext) throws ContainerException {
		if (txContext.containerStarted)
			sessionContainer.getAssociatedTransactionManager().associate(txContext.tx);
	}

	/**
	 * Bean-managed: a stateless or singleton method must end the transaction it began. One left
	 * open is rolled back, the instance discarded and the call fails (EJB 3.1, 13.6.1).
	 */
	protected void postHandleTx(TxContext txContext) throws SystemException, TMException {
		if (!isBeanManagedTx)
			return;
		Transaction tx = txManager.getTransaction();
		if (tx != null) {
			txManager.rollback();
			discardObject(txContext);
			throw new EJBException("The bean-managed transaction of " + beanInfo.getBeanName() + "."
					+ txContext.invocation.getMethod().getName() + " was not completed and has been rolled back.");
		}
	}

	/**
	 * After a system exception the instance is not used again.
	 */
	protected void discardObject(TxContext txContext) {
		sessionContainer.discardObject((SessionContextImpl) txContext.ejbContext);
	}
}
