package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.JDBCConnectionPoolStats;
import javax.management.j2ee.statistics.Stats;

import jeus.connector.pool.ConnectionPoolStatistics;

/**
 * The statistics of a JDBC connection pool, read as JDBCConnectionPoolStats.
 */
public class JDBCConnectionPoolStatsHolder extends ConnectionPoolStatsHolder {
	private final String dataSource;

	/** @param dataSource the object name of the data source */
	public JDBCConnectionPoolStatsHolder(String dataSource, ConnectionPoolStatistics pool) {
		super(pool);
		this.dataSource = dataSource;
	}

	@Override
	public JDBCConnectionPoolStats toValueObject() {
		return new PoolValues(dataSource, super.toValueObject());
	}

	private static class PoolValues extends PoolStats implements JDBCConnectionPoolStats {
		private final String dataSource;

		PoolValues(String dataSource, Stats stats) {
			super(stats);
			this.dataSource = dataSource;
		}

		public String getJdbcDataSource() {
			return dataSource;
		}
	}
}
