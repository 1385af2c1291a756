package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.Statistic;

/**
 * A statistic that the server changes from many threads; clients get copies of it.
 */
public abstract class StatisticHolder {
	protected final StatisticImpl statistic;

	protected StatisticHolder(StatisticImpl statistic) {
		this.statistic = statistic;
	}

	public String getStatisticName() {
		return statistic.getName();
	}

	public synchronized Statistic toValueObject() {
		return statistic.copy();
	}
}
