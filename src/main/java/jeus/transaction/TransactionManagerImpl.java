package jeus.transaction;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The transaction manager of this process as its containers and pools see it: it hands the work on
 * to the served manager the service runs at the time, and its transactions are
 * {@link TransactionImpl}s.
 */
public class TransactionManagerImpl implements TransactionManager {

	/**
	 * The timeout is the one set for the thread, else the service's default.
	 */
	public void begin() throws NotSupportedException, SystemException {
		long timeout = ThreadContexts.getNextTimeout();
		TransactionImpl.of(TMCommonService.manager.begin(timeout), timeout);
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
			SystemException {
		TMCommonService.manager.commit();
	}

	public void rollback() throws SystemException {
		TMCommonService.manager.rollback();
	}

	public int getStatus() throws SystemException {
		return TMCommonService.manager.getStatus();
	}

	public TransactionImpl getTransaction() {
		Transaction tx = TMCommonService.manager.getTransaction();
		return tx == null ? null : TransactionImpl.of(tx, TMCommonService.defaultTimeout);
	}

	public TransactionImpl suspend() throws SystemException {
		Transaction tx = TMCommonService.manager.suspend();
		return tx == null ? null : TransactionImpl.of(tx, TMCommonService.defaultTimeout);
	}

	public void resume(Transaction tx) throws InvalidTransactionException, SystemException {
		TMCommonService.manager.resume(tx instanceof TransactionImpl ? ((TransactionImpl) tx).tx : tx);
	}

	public void setRollbackOnly() {
		TMCommonService.manager.setRollbackOnly();
	}

	/**
	 * @throws IllegalStateException when the thread has no transaction
	 */
	public boolean getRollbackOnly() {
		return TMCommonService.manager.getRollbackOnly();
	}

	/**
	 * Sets the timeout of the transactions the thread begins next; 0 restores the default.
	 */
	public void setTransactionTimeout(int seconds) throws SystemException {
		if (seconds < 0) {
			throw new SystemException("negative transaction timeout: " + seconds);
		}
		ThreadContexts.setNextTimeout(seconds * 1000L);
	}
}
