/*
 * Builds the JDBC resource's statistics reading from its own statistics and a snapshot of each
 * pool registered at the time of the call. Pools are added and removed while readers iterate,
 * which the copy-on-write list allows without locking: a reading sees the list as it was when the
 * loop started.
 */
package jeus.management.j2ee.statistics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.j2ee.statistics.JDBCConnectionPoolStats;
import javax.management.j2ee.statistics.JDBCConnectionStats;
import javax.management.j2ee.statistics.JDBCStats;
import javax.management.j2ee.statistics.Stats;

/**
 * The statistics of a server's JDBC resource, read as JDBCStats: one JDBCConnectionPoolStats per
 * pool. Its data sources hand out only pooled connections here.
 */
public class JDBCStatsHolder extends StatsHolder {
	private final List<JDBCConnectionPoolStatsHolder> pools = new CopyOnWriteArrayList<JDBCConnectionPoolStatsHolder>();

	public void addJDBCConnectionPoolStats(JDBCConnectionPoolStatsHolder poolStats) {
		pools.add(poolStats);
	}

	public void removeJDBCConnectionPoolStats(JDBCConnectionPoolStatsHolder poolStats) {
		// Removal matches by equals, which these holders do not override, so it must get the
		// instance that was added; an unknown holder is ignored.
		pools.remove(poolStats);
	}

	@Override
	public JDBCStats toValueObject() {
		List<JDBCConnectionPoolStats> poolValues = new ArrayList<JDBCConnectionPoolStats>();
		for (JDBCConnectionPoolStatsHolder pool : pools) {
			poolValues.add(pool.toValueObject());
		}
		return new ResourceValues(super.toValueObject(),
				poolValues.toArray(new JDBCConnectionPoolStats[poolValues.size()]));
	}

	private static class ResourceValues extends Values implements JDBCStats {
		private final JDBCConnectionPoolStats[] pools;

		ResourceValues(Stats stats, JDBCConnectionPoolStats[] pools) {
			super(stats);
			this.pools = pools;
		}

		public JDBCConnectionStats[] getConnections() {
			return new JDBCConnectionStats[0];
		}

		public JDBCConnectionPoolStats[] getConnectionPools() {
			return pools;
		}
	}
}
