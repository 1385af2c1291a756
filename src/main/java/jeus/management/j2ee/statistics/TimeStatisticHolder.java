package jeus.management.j2ee.statistics;

/**
 * A time statistic the server adds timings to from many threads.
 */
public class TimeStatisticHolder extends StatisticHolder {
	public TimeStatisticHolder(String name, String unit, String description) {
		super(new TimeStatisticImpl(name, unit, description));
	}

	public synchronized void addData(long time) {
		((TimeStatisticImpl) statistic).addData(time);
	}
}
