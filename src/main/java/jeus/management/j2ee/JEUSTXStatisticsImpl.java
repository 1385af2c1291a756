/*
 * Keeps transaction statistics by routing each JEUSTXStatistics call to one of ten count holders
 * or to the one time holder. Every holder is built once per instance with a statistic name, the
 * unit "transaction" and a description, and is held in a final field, so the same object lasts as
 * long as this instance. The interface methods update the holders, and the getters hand those same
 * holders to readers. A reader therefore sees later updates without asking again.
 */
package jeus.management.j2ee;

import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.transaction.JEUSTXStatistics;

/**
 * Holds no logic of its own: each method makes exactly one call on one holder.
 */
public class JEUSTXStatisticsImpl implements JEUSTXStatistics {

	/**
	 * Both increase and decrease reach this holder, so its value depends on callers pairing
	 * incrementActiveCount with decrementActiveCount.
	 */
	private final CountStatisticHolder activeCount = new CountStatisticHolder("ActiveCount", "transaction",
			"the number of active transactions");

	private final CountStatisticHolder committedCount = new CountStatisticHolder("CommittedCount", "transaction",
			"the number of committed transactions");

	private final CountStatisticHolder rolledbackCount = new CountStatisticHolder("RolledbackCount", "transaction",
			"the number of rolled-back transactions");

	/**
	 * Of the ten counters, this is the only one with an increment method and no decrement method
	 * here, so this class can only raise it.
	 */
	private final CountStatisticHolder incompleteCommitCount = new CountStatisticHolder("IncompleteCommitCount",
			"transaction", "the number of incompletely committed transactions");

	private final CountStatisticHolder timeoutRolledbackCount = new CountStatisticHolder("TimeoutRolledbackCount",
			"transaction", "the number of rolled-back transactions due to timeout");

	/**
	 * Kept apart from the four holders below for active, prepare, prepared and commit timeouts.
	 * This class never adds those four into this total, so each holder changes only through its
	 * own pair of methods.
	 */
	private final CountStatisticHolder timeoutCount = new CountStatisticHolder("TimeoutCount", "transaction",
			"the number of all timeouts");

	private final CountStatisticHolder activeTimeoutCount = new CountStatisticHolder("ActiveTimeoutCount",
			"transaction", "the number of active timeout");

	private final CountStatisticHolder prepareTimeoutCount = new CountStatisticHolder("PrepareTimeoutCount",
			"transaction", "the number of prepare timeout");

	private final CountStatisticHolder preparedTimeoutCount = new CountStatisticHolder("PreparedTimeoutCount",
			"transaction", "the number of prepared timeout");

	private final CountStatisticHolder commitTimeoutCount = new CountStatisticHolder("CommitTimeoutCount",
			"transaction", "the number of commit timeout");

	/**
	 * The only non-count statistic. It receives each duration through addExecutionTime instead of
	 * being stepped up or down by one.
	 */
	private final TimeStatisticHolder excutionTime = new TimeStatisticHolder("ExecutionTime", "transaction",
			"the amount of time for a transaction");

	// ---------- Methods of JEUSTXStatistics Interface ----------
	@Override
	public void incrementActiveCount() {
		activeCount.increase();
	}

	@Override
	public void decrementActiveCount() {
		activeCount.decrease();
	}

	@Override
	public void incrementCommittedCount() {
		committedCount.increase();
	}

	@Override
	public void decrementCommittedCount() {
		committedCount.decrease();
	}

	@Override
	public void incrementRolledbackCount() {
		rolledbackCount.increase();
	}

	@Override
	public void decrementRolledbackCount() {
		rolledbackCount.decrease();
	}

	@Override
	public void incrementIncompleteCommitCount() {
		incompleteCommitCount.increase();
	}

	@Override
	public void incrementTimeOutRolledbackCount() {
		timeoutRolledbackCount.increase();
	}

	@Override
	public void decrementTimeOutRolledbackCount() {
		timeoutRolledbackCount.decrease();
	}

	@Override
	public void incrementTimeOutCount() {
		timeoutCount.increase();
	}

	@Override
	public void decrementTimeOutCount() {
		timeoutCount.decrease();
	}

	@Override
	public void incrementActiveTimeOutCount() {
		activeTimeoutCount.increase();
	}

	@Override
	public void decrementActiveTimeOutCount() {
		activeTimeoutCount.decrease();
	}

	@Override
	public void incrementPrepareTimeOutCount() {
		prepareTimeoutCount.increase();
	}

	@Override
	public void decrementPrepareTimeOutCount() {
		prepareTimeoutCount.decrease();
	}

	@Override
	public void incrementPreparedTimeOutCount() {
		preparedTimeoutCount.increase();
	}

	@Override
	public void decrementPreparedTimeOutCount() {
		preparedTimeoutCount.decrease();
	}

	@Override
	public void incrementCommitTimeOutCount() {
		commitTimeoutCount.increase();
	}

	@Override
	public void decrementCommitTimeOutCount() {
		commitTimeoutCount.decrease();
	}

	@Override
	public void addExecutionTime(long duration) {
		// The duration is passed on unchanged, with no unit conversion or range check here. Its
		// unit is whatever the caller supplies.
		excutionTime.addData(duration);
	}

	// ---------- Getter methods ----------
	public CountStatisticHolder getActiveCount() {
		// Returns the live holder in the field rather than a snapshot, so later increments and
		// decrements show through the returned object.
		return activeCount;
	}

	public CountStatisticHolder getCommittedCount() {
		return committedCount;
	}

	public CountStatisticHolder getRolledbackCount() {
		return rolledbackCount;
	}

	public CountStatisticHolder getIncompleteCommitCount() {
		return incompleteCommitCount;
	}

	public CountStatisticHolder getTimeoutRolledbackCount() {
		return timeoutRolledbackCount;
	}

	public CountStatisticHolder getTimeoutCount() {
		return timeoutCount;
	}

	public CountStatisticHolder getActiveTimeoutCount() {
		return activeTimeoutCount;
	}

	public CountStatisticHolder getPrepareTimeoutCount() {
		return prepareTimeoutCount;
	}

	public CountStatisticHolder getPreparedTimeoutCount() {
		return preparedTimeoutCount;
	}

	public CountStatisticHolder getCommitTimeoutCount() {
		return commitTimeoutCount;
	}

	/**
	 * Returns the same holder that addExecutionTime feeds; the method name uses the field's own
	 * spelling.
	 */
	public TimeStatisticHolder getExcutionTime() {
		return excutionTime;
	}
}
