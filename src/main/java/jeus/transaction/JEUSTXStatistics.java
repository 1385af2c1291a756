/*
 * Declares the counters behind a transaction manager's statistics; most come as increment and
 * decrement pairs, and the interface holds no state of its own.
 */
package jeus.transaction;

/**
 * The counters a transaction manager keeps for the JTA resource's statistics.
 */
public interface JEUSTXStatistics {
	void incrementActiveCount();

	void decrementActiveCount();

	void incrementCommittedCount();

	void decrementCommittedCount();

	void incrementRolledbackCount();

	void decrementRolledbackCount();

	/**
	 * Unlike the counters around it, this one has no decrement method, so callers can only raise
	 * it.
	 */
	void incrementIncompleteCommitCount();

	void incrementTimeOutRolledbackCount();

	void decrementTimeOutRolledbackCount();

	void incrementTimeOutCount();

	void decrementTimeOutCount();

	void incrementActiveTimeOutCount();

	void decrementActiveTimeOutCount();

	void incrementPrepareTimeOutCount();

	void decrementPrepareTimeOutCount();

	void incrementPreparedTimeOutCount();

	void decrementPreparedTimeOutCount();

	void incrementCommitTimeOutCount();

	void decrementCommitTimeOutCount();

	void addExecutionTime(long duration);
}
