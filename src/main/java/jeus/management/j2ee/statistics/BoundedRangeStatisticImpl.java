package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.BoundedRangeStatistic;

/**
 * A range statistic whose value is meant to stay between fixed bounds, such as a pool size.
 */
public class BoundedRangeStatisticImpl extends RangeStatisticImpl implements BoundedRangeStatistic {
	private final long upperBound;
	private final long lowerBound;

	public BoundedRangeStatisticImpl(String name, String unit, String description, long upperBound, long lowerBound) {
		super(name, unit, description);
		this.upperBound = upperBound;
		this.lowerBound = lowerBound;
	}

	public long getUpperBound() {
		return upperBound;
	}

	public long getLowerBound() {
		return lowerBound;
	}
}
