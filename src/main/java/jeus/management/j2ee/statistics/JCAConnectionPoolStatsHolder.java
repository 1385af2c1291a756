/*
 * Adds the connection factory's names to the shared pool statistics: toValueObject takes the
 * snapshot the parent builds and wraps it in PoolValues, which answers the pool getters and the
 * two names.
 */
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.JCAConnectionPoolStats;
import javax.management.j2ee.statistics.Stats;

import jeus.connector.pool.ConnectionPoolStatistics;

/**
 * The statistics of a connector connection pool, read as JCAConnectionPoolStats.
 */
public class JCAConnectionPoolStatsHolder extends ConnectionPoolStatsHolder {
	private final String connectionFactory;
	private final String managedConnectionFactory;

	/**
	 * @param connectionFactory the object name of the connection factory
	 * @param managedConnectionFactory the class of its ManagedConnectionFactory
	 */
	public JCAConnectionPoolStatsHolder(String connectionFactory, String managedConnectionFactory,
			ConnectionPoolStatistics pool) {
		super(pool);
		this.connectionFactory = connectionFactory;
		this.managedConnectionFactory = managedConnectionFactory;
	}

	@Override
	public JCAConnectionPoolStats toValueObject() {
		// super.toValueObject first tells the listener and copies each statistic; its result is a
		// Values, which the PoolStats constructor needs because Values(Stats) casts its argument.
		return new PoolValues(connectionFactory, managedConnectionFactory, super.toValueObject());
	}

	/**
	 * Holds only strings and the copied map, so a reading does not change as the pool goes on.
	 */
	private static class PoolValues extends PoolStats implements JCAConnectionPoolStats {
		private final String connectionFactory;
		private final String managedConnectionFactory;

		PoolValues(String connectionFactory, String managedConnectionFactory, Stats stats) {
			super(stats);
			this.connectionFactory = connectionFactory;
			this.managedConnectionFactory = managedConnectionFactory;
		}

		public String getConnectionFactory() {
			return connectionFactory;
		}

		public String getManagedConnectionFactory() {
			return managedConnectionFactory;
		}
	}
}
