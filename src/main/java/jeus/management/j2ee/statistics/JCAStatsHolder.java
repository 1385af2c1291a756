/*
 * Builds the resource adapter's statistics reading from its own statistics plus a snapshot of
 * every registered pool. Pools may be added while others read, so the list is copy-on-write and
 * toValueObject iterates it without a lock, seeing the list as it was when the loop began.
 */
package jeus.management.j2ee.statistics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.j2ee.statistics.JCAConnectionPoolStats;
import javax.management.j2ee.statistics.JCAConnectionStats;
import javax.management.j2ee.statistics.JCAStats;
import javax.management.j2ee.statistics.Stats;

/**
 * The statistics of a resource adapter, read as JCAStats: one JCAConnectionPoolStats per
 * connection factory. All its connections are pooled, so it reports no unpooled ones.
 */
public class JCAStatsHolder extends StatsHolder {
	private final List<JCAConnectionPoolStatsHolder> pools = new CopyOnWriteArrayList<JCAConnectionPoolStatsHolder>();

	public void addStats(JCAConnectionPoolStatsHolder poolStats) {
		pools.add(poolStats);
	}

	@Override
	public JCAStats toValueObject() {
		List<JCAConnectionPoolStats> poolValues = new ArrayList<JCAConnectionPoolStats>();
		// Each pool's reading is taken in turn, in add order, so the pools are not read at one
		// instant; with no pools the array is empty.
		for (JCAConnectionPoolStatsHolder pool : pools) {
			poolValues.add(pool.toValueObject());
		}
		return new ResourceValues(super.toValueObject(),
				poolValues.toArray(new JCAConnectionPoolStats[poolValues.size()]));
	}

	private static class ResourceValues extends Values implements JCAStats {
		private final JCAConnectionPoolStats[] pools;

		ResourceValues(Stats stats, JCAConnectionPoolStats[] pools) {
			super(stats);
			this.pools = pools;
		}

		public JCAConnectionStats[] getConnections() {
			return new JCAConnectionStats[0];
		}

		public JCAConnectionPoolStats[] getConnectionPools() {
			return pools;
		}
	}
}
