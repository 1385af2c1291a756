package jeus.management.j2ee.statistics;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JCAConnectionPoolStats;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

import jeus.connector.pool.ConnectionPoolStatistics;

/**
 * The statistics of a connector connection pool, read as JCAConnectionPoolStats.
 */
public class JCAConnectionPoolStatsHolder extends StatsHolder {
	private final String connectionFactory;
	private final String managedConnectionFactory;

	/**
	 * @param connectionFactory the object name of the connection factory
	 * @param managedConnectionFactory the class of its ManagedConnectionFactory
	 */
	public JCAConnectionPoolStatsHolder(String connectionFactory, String managedConnectionFactory,
			ConnectionPoolStatistics pool) {
		this.connectionFactory = connectionFactory;
		this.managedConnectionFactory = managedConnectionFactory;
		setStatistic(pool.getCreateCountStatistic());
		setStatistic(pool.getCloseCountStatistic());
		setStatistic(pool.getPoolSizeStatistic());
		setStatistic(pool.getFreePoolSizeStatistic());
		setStatistic(pool.getWaitingThreadCountStatistic());
		setStatistic(pool.getWaitTimeStatistic());
		setStatistic(pool.getUseTimeStatistic());
	}

	@Override
	public JCAConnectionPoolStats toValueObject() {
		return new PoolValues(connectionFactory, managedConnectionFactory, super.toValueObject());
	}

	private static class PoolValues implements JCAConnectionPoolStats, Serializable {
		private final String connectionFactory;
		private final String managedConnectionFactory;
		private final Stats stats;

		PoolValues(String connectionFactory, String managedConnectionFactory, Stats stats) {
			this.connectionFactory = connectionFactory;
			this.managedConnectionFactory = managedConnectionFactory;
			this.stats = stats;
		}

		public String getConnectionFactory() {
			return connectionFactory;
		}

		public String getManagedConnectionFactory() {
			return managedConnectionFactory;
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
