/*
 * Collects the seven statistics of a connector pool into one statistics holder and reads them back
 * by name. The constructor registers the pool's statistic holders, and PoolStats, built from the
 * snapshot that toValueObject returns, casts each one to its JSR-77 type by a fixed name.
 */
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

import jeus.connector.pool.ConnectionPoolStatistics;

/**
 * The statistics of a connection pool that JCA and JDBC pools share.
 */
abstract class ConnectionPoolStatsHolder extends StatsHolder {
	/**
	 * Entries are keyed by each statistic's own name and kept in this order; PoolStats finds them
	 * only if the pool names them as its getters expect.
	 */
	ConnectionPoolStatsHolder(ConnectionPoolStatistics pool) {
		setStatistic(pool.getCreateCountStatistic());
		setStatistic(pool.getCloseCountStatistic());
		setStatistic(pool.getPoolSizeStatistic());
		setStatistic(pool.getFreePoolSizeStatistic());
		setStatistic(pool.getWaitingThreadCountStatistic());
		setStatistic(pool.getWaitTimeStatistic());
		setStatistic(pool.getUseTimeStatistic());
	}

	/**
	 * The pool statistics as read at one time.
	 */
	static class PoolStats extends Values {
		PoolStats(Stats values) {
			super(values);
		}

		/**
		 * A name that is missing yields null; one bound to another statistic type throws
		 * ClassCastException.
		 */
		public TimeStatistic getWaitTime() {
			return (TimeStatistic) getStatistic("WaitTime");
		}

		public TimeStatistic getUseTime() {
			return (TimeStatistic) getStatistic("UseTime");
		}

		public CountStatistic getCloseCount() {
			return (CountStatistic) getStatistic("CloseCount");
		}

		public CountStatistic getCreateCount() {
			return (CountStatistic) getStatistic("CreateCount");
		}

		public BoundedRangeStatistic getFreePoolSize() {
			return (BoundedRangeStatistic) getStatistic("FreePoolSize");
		}

		public BoundedRangeStatistic getPoolSize() {
			return (BoundedRangeStatistic) getStatistic("PoolSize");
		}

		public RangeStatistic getWaitingThreadCount() {
			return (RangeStatistic) getStatistic("WaitingThreadCount");
		}
	}
}
