package jeus.management.j2ee.statistics;

/**
 * A range statistic the server changes from many threads.
 */
public class RangeStatisticHolder extends StatisticHolder {
	public RangeStatisticHolder(String name, String unit, String description) {
		super(new RangeStatisticImpl(name, unit, description));
	}

	/**
	 * @param id the statistic's short id, which the statistic is no longer read by
	 */
	public RangeStatisticHolder(String id, String name, String unit, String description) {
		this(name, unit, description);
	}

	protected RangeStatisticHolder(RangeStatisticImpl statistic) {
		super(statistic);
	}

	public synchronized void set(long value) {
		((RangeStatisticImpl) statistic).set(value);
	}

	public synchronized void increase() {
		((RangeStatisticImpl) statistic).increase();
	}

	public synchronized void decrease() {
		((RangeStatisticImpl) statistic).decrease();
	}

	public synchronized long getCurrent() {
		return ((RangeStatisticImpl) statistic).getCurrent();
	}
}
