package jeus.management.j2ee.statistics;

/**
 * A count statistic the server changes from many threads.
 */
public class CountStatisticHolder extends StatisticHolder {
	public CountStatisticHolder(String name, String unit, String description) {
		super(new CountStatisticImpl(name, unit, description));
	}

	/**
	 * @param id the statistic's short id, which the statistic is no longer read by
	 */
	public CountStatisticHolder(String id, String name, String unit, String description) {
		this(name, unit, description);
	}

	public synchronized void increase() {
		((CountStatisticImpl) statistic).increase();
	}

	public synchronized void decrease() {
		((CountStatisticImpl) statistic).decrease();
	}

	public synchronized long getCount() {
		return ((CountStatisticImpl) statistic).getCount();
	}
}
