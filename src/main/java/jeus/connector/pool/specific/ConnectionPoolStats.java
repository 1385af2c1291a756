/*
 * Adds one counter of failed connection matches to the shared pool statistics; the counter is
 * created once in the package-private constructor and returned by its getter.
 */
package jeus.connector.pool.specific;

import jeus.connector.pool.ConnectionPoolStatistics;
import jeus.management.j2ee.statistics.CountStatisticHolder;

public final class ConnectionPoolStats extends ConnectionPoolStatistics {
    private CountStatisticHolder matchFailCount;

    ConnectionPoolStats(JCAConnectionPoolInfo poolInfo) {
        super(poolInfo);
        matchFailCount = new CountStatisticHolder("MatchFailCount", "count", "the number of failure of matching connection");
    }

    public CountStatisticHolder getMatchFailCount() {
        return matchFailCount;
    }
}
