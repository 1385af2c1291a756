package jeus.ejb.container;

import java.util.HashSet;
import java.util.Set;

import javax.transaction.Transaction;

/**
 * The transactions a container began and has not finished yet, so that undeployment can wait for
 * them.
 */
public class TransactionAssociationManager {
	private final Set<Transaction> transactions = new HashSet<Transaction>();

	public synchronized void associate(Transaction tx) {
		transactions.add(tx);
	}

	public synchronized void disassociate(Transaction tx) {
		if (transactions.remove(tx) && transactions.isEmpty())
			notifyAll();
	}

	/**
	 * @return false when transactions are still open after the timeout
	 */
	public synchronized boolean waitUntilEmpty(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!transactions.isEmpty()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		return true;
	}
}
