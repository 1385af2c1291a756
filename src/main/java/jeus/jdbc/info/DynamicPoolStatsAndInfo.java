/*
 * Keeps the run-time statistics of one connection pool, together with a synchronized list of
 * per-connection info records. The min and max statistics start from a ConnectionPoolInfo's sizes.
 * Pool code calls the increment, decrement, add and remove methods as connections are created,
 * handed out, returned and closed, and setCPInfo derives active and idle counts from these
 * counters. Regular pooled connections and disposable connections are counted apart.
 */
package jeus.jdbc.info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jeus.management.j2ee.statistics.BoundedRangeStatisticImpl;
import jeus.management.j2ee.statistics.CountStatisticImpl;
import jeus.management.j2ee.statistics.RangeStatisticImpl;
import jeus.management.j2ee.statistics.StatisticImpl;
import jeus.management.j2ee.statistics.TimeStatisticImpl;

public class DynamicPoolStatsAndInfo {
    /**
     * The min and max statistics are volatile because their setters replace the whole object,
     * whereas the other statistics are final and updated in place.
     */
    private volatile BoundedRangeStatisticImpl minPoolSizeStat;
    private volatile BoundedRangeStatisticImpl maxPoolSizeStat;
    private final BoundedRangeStatisticImpl currentPoolSize;
    private final BoundedRangeStatisticImpl freePoolSize;
    private final CountStatisticImpl closeCount;
    private final CountStatisticImpl createCount;
    private final RangeStatisticImpl waitingThreadCount;
    private final TimeStatisticImpl waitTimeStat;
    private final TimeStatisticImpl useTimeStat;
    private final RangeStatisticImpl disposableConnectionSizeStat;

    /**
     * <code>infoList</code> holds the PooledConnectionInfo of every pooled connection.
     * This is used for retrieving physical connection information of pooled connection.
     */
    private final List<PooledConnectionInfo> infoList = Collections.synchronizedList(new ArrayList<PooledConnectionInfo>());

    public DynamicPoolStatsAndInfo(ConnectionPoolInfo config) {
        setMinPoolSizeStat(config.getMinPoolSize());
        setMaxPoolSizeStat(config.getMaxPoolSize());
        // Built with the configured max pool size and 0, and not rebuilt when setMaxPoolSizeStat
        // later records a new maximum.
        currentPoolSize =
                new BoundedRangeStatisticImpl("PoolSize", "connection", "the number of pooled connections", config.getMaxPoolSize(), 0L);
        freePoolSize = new BoundedRangeStatisticImpl("FreePoolSize", "connection", "the number of free connections in the pool", config
                .getMaxPoolSize(), 0L);

        disposableConnectionSizeStat = new RangeStatisticImpl("DisposableConnectionSize", "connection", "the number of disposable connections");
        closeCount = new CountStatisticImpl("CloseCount", "connection", "the number of connections closed");
        createCount = new CountStatisticImpl("CreateCount", "connection", "the number of connections created");
        waitingThreadCount = new RangeStatisticImpl("WaitingThreadCount", "thread", "the number of threads waiting for a connection");
        useTimeStat = new TimeStatisticImpl("UseTime", "millisecond", "the time spent using a connection");
        waitTimeStat = new TimeStatisticImpl("WaitTime", "millisecond", "the time spent waiting for a connection to be available");
    }

    public int getCurrentPoolSize() {
        return (int) currentPoolSize.getCurrent();
    }

    public StatisticImpl getPoolSizeStatistic() {
        return currentPoolSize;
    }

    public BoundedRangeStatisticImpl getStatisticOfFreePoolSize() {
        return freePoolSize;
    }

    public StatisticImpl getMinSizeStat() {
        return minPoolSizeStat;
    }

    public void setMinPoolSizeStat(int minPoolSize) {
        // Replaces the statistic instead of updating it and passes the same size for both trailing
        // arguments. For example, min 5 gives 5 and 5.
        this.minPoolSizeStat = new BoundedRangeStatisticImpl("MinPoolSize", "connection", "the size of minimum connections", minPoolSize,
                minPoolSize);
    }

    public StatisticImpl getMaxSizeStat() {
        return maxPoolSizeStat;
    }

    public void setMaxPoolSizeStat(int maxPoolSize) {
        this.maxPoolSizeStat = new BoundedRangeStatisticImpl("MaxPoolSize", "connection", "the size of the maximum connections", maxPoolSize,
                maxPoolSize);
    }

    public void incWaitThreadCount() {
        waitingThreadCount.increase();
    }

    public void decWaitThreadCount() {
        waitingThreadCount.decrease();
    }

    public void incCreateCount() {
        createCount.increase();
    }

    public StatisticImpl getCreatCountStat() {
        return createCount;
    }

    public void incCloseCount() {
        closeCount.increase();
    }

    public StatisticImpl getCloseCountStat() {
        return closeCount;
    }

    /**
     * The counter is chosen by isDisposable, so an info must report the same value on removal as
     * when it was added. The counter is decremented even when the info is not in the list, and the
     * list's result is what gets returned.
     */
    public boolean removePooledConnectionInfo(PooledConnectionInfo info) {
        if (info.isDisposable()) {
            disposableConnectionSizeStat.decrease();
        } else {
            currentPoolSize.decrease();
        }

        return infoList.remove(info);
    }

    /**
     * Disposable connections raise only the disposable count, so they never change the pooled size
     * or the active and idle numbers derived from it.
     */
    public void addPooledConnectionInfo(PooledConnectionInfo info) {
        if (info.isDisposable()) {
            disposableConnectionSizeStat.increase();
        } else {
            currentPoolSize.increase();
        }
        infoList.add(info);
    }

    public RangeStatisticImpl getWaitingThreadCountStat() {
        return waitingThreadCount;
    }

    /**
     * This method returns the infos of the pooled connections as an array.
     *
     * @return JDBCPooledConnectionInfo array.
     */
    public JDBCPooledConnectionInfo[] getPooledConnectionInfoArray () {
        // Every element must be a JDBCPooledConnectionInfo, or toArray throws ArrayStoreException.
        // If the list size changes between size() and toArray(), toArray still returns a correctly
        // sized array.
        return infoList.toArray(new JDBCPooledConnectionInfo[infoList.size()]);
    }

    /**
     * destroy this object.
     */
    public void destroy() {
        // Clears only the connection list; all counters keep their values.
        infoList.clear();
    }

    public void setCPInfo(CPInfo cpInfo) {
        // Active is the pooled count minus the idle count. For example, 10 pooled and 3 free gives
        // active 7 and idle 3, and disposable connections are reported separately.
        int idleCount = (int) freePoolSize.getCurrent();
        cpInfo.setActive(getCurrentPoolSize() - idleCount);
        cpInfo.setIdle(idleCount);

        cpInfo.setDisposable((int)disposableConnectionSizeStat.getCurrent());
    }

    public void incIdleConnections() {
        freePoolSize.increase();
    }

    public void decIdleConnections() {
        freePoolSize.decrease();
    }

    public StatisticImpl getWaitTimeStatistic() {
        return waitTimeStat;
    }

    public StatisticImpl getUseTimeStatistic() {
        return useTimeStat;
    }

    /**
     * Takes a start timestamp in milliseconds and records the time elapsed since then, while
     * addToWaitTimeStat takes a duration that is already computed.
     */
    public void addToUseTimeStat(long startTime) {
        useTimeStat.addData(System.currentTimeMillis() - startTime);
    }

    public void addToWaitTimeStat(long time) {
        waitTimeStat.addData(time);
    }

    public RangeStatisticImpl getDisposableConnectionSizeStatistic() {
        return disposableConnectionSizeStat;
    }
}
