package jeus.management.j2ee.statistics;

/**
 * Told before the statistics it keeps are read, so it can bring the sampled ones up to date.
 */
public interface StatisticListener {
	void beforeStatistic();
}
