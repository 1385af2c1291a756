package jeus.management.j2ee.statistics;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JDBCConnectionPoolStats;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

import jeus.connector.pool.ConnectionPoolStatistics;

/**
 * The statistics of a JDBC connection pool, read as JDBCConnectionPoolStats.
 */
public class JDBCConnectionPoolStatsHolder extends StatsHolder {
	private final String dataSource;

	/** @param dataSource the object name of the data source */
	public JDBCConnectionPoolStatsHolder(String dataSource, ConnectionPoolStatistics pool) {
		this.dataSource = dataSource;
		setStatistic(pool.getCreateCountStatistic());
		setStatistic(pool.getCloseCountStatistic());
		setStatistic(pool.getPoolSizeStatistic());
		setStatistic(pool.getFreePoolSizeStatistic());
		setStatistic(pool.getWaitingThreadCountStatistic());
		setStatistic(pool.getWaitTimeStatistic());
		setStatistic(pool.getUseTimeStatistic());
	}

	@Override
	public JDBCConnectionPoolStats toValueObject() {
		return new PoolValues(dataSource, super.toValueObject());
	}

	private static class PoolValues implements JDBCConnectionPoolStats, Serializable {
		private final String dataSource;
		private final Stats stats;

		PoolValues(String dataSource, Stats stats) {
			this.dataSource = dataSource;
			this.stats = stats;
		}

		public String getJdbcDataSource() {
			return dataSource;
		}

		public TimeStatistic getWaitTime() {
			return (TimeStatistic) stats.getStatistic("WaitTime");
		}

		public TimeStatistic getUseTime() {
			return (TimeStatistic) stats.getStatistic("UseTime");
		}

		public CountStatistic getCloseCount() {
			return (CountStatistic) stats.getStatistic("CloseCount");
		}

		public CountStatistic getCreateCount() {
			return (CountStatistic) stats.getStatistic("CreateCount");
		}

		public BoundedRangeStatistic getFreePoolSize() {
			return (BoundedRangeStatistic) stats.getStatistic("FreePoolSize");
		}

		public BoundedRangeStatistic getPoolSize() {
			return (BoundedRangeStatistic) stats.getStatistic("PoolSize");
		}

		public RangeStatistic getWaitingThreadCount() {
			return (RangeStatistic) stats.getStatistic("WaitingThreadCount");
		}

		public Statistic getStatistic(String name) {
			return stats.getStatistic(name);
		}

		public String[] getStatisticNames() {
			return stats.getStatisticNames();
		}

		public Statistic[] getStatistics() {
			return stats.getStatistics();
		}
	}
}
