/*
 * Accumulates timings that TimeStatisticHolder adds under its lock.
 */
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.TimeStatistic;

/**
 * The number of timed operations with their shortest, longest and total time.
 */
public class TimeStatisticImpl extends StatisticImpl implements TimeStatistic {
	private long count;
	private long maxTime;
	private long minTime;
	private long totalTime;

	public TimeStatisticImpl(String name, String unit, String description) {
		super(name, unit, description);
	}

	public void addData(long time) {
		// The first sample sets the minimum outright, since the zero default would otherwise stay
		// the minimum; count rises only afterwards for this check. Adding 30 then 10 gives count
		// 2, min 10, max 30, total 40.
		minTime = count == 0 ? time : Math.min(minTime, time);
		maxTime = Math.max(maxTime, time);
		totalTime += time;
		count++;
		sampled();
	}

	public long getCount() {
		return count;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public long getMinTime() {
		return minTime;
	}

	public long getTotalTime() {
		return totalTime;
	}
}
