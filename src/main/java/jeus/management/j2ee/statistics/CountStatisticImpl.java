/*
 * Counts events up or down with no lock of its own; CountStatisticHolder serializes the calls,
 * each change stamps the last sample time, and the count starts at zero.
 */
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.CountStatistic;

/**
 * A count of events.
 */
public class CountStatisticImpl extends StatisticImpl implements CountStatistic {
	private long count;

	public CountStatisticImpl(String name, String unit, String description) {
		super(name, unit, description);
	}

	public void increase() {
		count++;
		sampled();
	}

	public void decrease() {
		count--;
		sampled();
	}

	public long getCount() {
		return count;
	}
}
