package jeus.management.j2ee.statistics;

/**
 * A bounded range statistic of int values, such as a connection pool size, read as an int.
 */
public class IntegerBoundedRangeStatisticHolder extends StatisticHolder {
	public IntegerBoundedRangeStatisticHolder(String name, String unit, String description, int upperBound, int lowerBound) {
		super(new BoundedRangeStatisticImpl(name, unit, description, upperBound, lowerBound));
	}

	public synchronized void set(int value) {
		((RangeStatisticImpl) statistic).set(value);
	}

	public synchronized int getCurrent() {
		return (int) ((RangeStatisticImpl) statistic).getCurrent();
	}
}
