package jeus.management.j2ee;

import javax.management.j2ee.statistics.Stats;

/**
 * An MBean that gives the statistics of what it manages.
 */
public interface StatisticsProvider {
	Stats getstats();
}
