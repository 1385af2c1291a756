package jeus.transaction;

import javax.transaction.Status;

/**
 * Entry to the transaction manager for containers and connection pools.
 */
public class TxHelper {
	private static final TransactionManagerImpl txManager = new TransactionManagerImpl();

	public static TransactionManagerImpl getTransactionManager() {
		return txManager;
	}

	/**
	 * Whether the calling thread has a transaction that is not completing yet.
	 */
	public static boolean isTransactionActive() {
		TransactionImpl tx = txManager.getTransaction();
		if (tx == null) {
			return false;
		}
		int status = tx.getStatus();
		return status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK;
	}
}
