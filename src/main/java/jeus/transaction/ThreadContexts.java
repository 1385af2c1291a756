package jeus.transaction;

/**
 * The transaction state of the calling thread: the timeout of the transactions it begins next,
 * and the id of the transaction it runs in.
 */
public class ThreadContexts {
	private static final ThreadLocal<Long> nextTimeout = new ThreadLocal<Long>();

	/**
	 * Puts the next timeout back to the default, so a request does not inherit the timeout a
	 * previous request on the same thread set.
	 */
	public static void initNextTimeout() {
		nextTimeout.remove();
	}

	static void setNextTimeout(long millis) {
		if (millis == 0) {
			nextTimeout.remove();
		} else {
			nextTimeout.set(millis);
		}
	}

	static long getNextTimeout() {
		Long millis = nextTimeout.get();
		return millis != null ? millis : TMCommonService.defaultTimeout;
	}

	/**
	 * @return the id of the thread's transaction, or null
	 */
	public static GTID getAssociatedTransactionID() {
		TransactionImpl tx = TxHelper.getTransactionManager().getTransaction();
		return tx == null ? null : tx.getGTID();
	}
}
