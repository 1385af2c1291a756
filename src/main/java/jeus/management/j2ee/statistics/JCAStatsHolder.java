package jeus.management.j2ee.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.j2ee.statistics.JCAConnectionPoolStats;
import javax.management.j2ee.statistics.JCAConnectionStats;
import javax.management.j2ee.statistics.JCAStats;
import javax.management.j2ee.statistics.Statistic;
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
		for (JCAConnectionPoolStatsHolder pool : pools) {
			poolValues.add(pool.toValueObject());
		}
		return new ResourceValues(super.toValueObject(),
				poolValues.toArray(new JCAConnectionPoolStats[poolValues.size()]));
	}

	private static class ResourceValues implements JCAStats, Serializable {
		private final Stats stats;
		private final JCAConnectionPoolStats[] pools;

		ResourceValues(Stats stats, JCAConnectionPoolStats[] pools) {
			this.stats = stats;
			this.pools = pools;
		}

		public JCAConnectionStats[] getConnections() {
			return new JCAConnectionStats[0];
		}

		public JCAConnectionPoolStats[] getConnectionPools() {
			return pools;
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
