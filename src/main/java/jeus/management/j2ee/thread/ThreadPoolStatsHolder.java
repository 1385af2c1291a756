package jeus.management.j2ee.thread;

import java.util.Map;

import jeus.management.j2ee.statistics.StatsHolder;
import jeus.management.j2ee.statistics.TimeStatisticHolder;

/**
 * The statistics of a thread pool: the time works wait in the queue and the time they run.
 */
public class ThreadPoolStatsHolder extends StatsHolder {
	public ThreadPoolStatsHolder(Map<String, TimeStatisticHolder> statsMap) {
		for (TimeStatisticHolder holder : statsMap.values()) {
			setStatistic(holder);
		}
	}
}
