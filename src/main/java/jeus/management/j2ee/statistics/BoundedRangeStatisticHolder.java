package jeus.management.j2ee.statistics;

/**
 * A bounded range statistic the server changes from many threads.
 */
public class BoundedRangeStatisticHolder extends RangeStatisticHolder {
	public BoundedRangeStatisticHolder(String name, String unit, String description, long upperBound, long lowerBound) {
		super(new BoundedRangeStatisticImpl(name, unit, description, upperBound, lowerBound));
	}
}
