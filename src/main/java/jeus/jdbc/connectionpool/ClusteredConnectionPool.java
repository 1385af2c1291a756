/*
 * Hands out JDBC connections from a cluster of component data sources that are found through JNDI
 * by their export names. getConnection picks one of three strategies: a DataSourceSelector (custom
 * or round-robin load balancing), failback (always the first healthy source in list order), or
 * failover only (stay on the current source and move to the next one in a ring when it fails). The
 * failover-only state, currentDataSource and currentTarget, is guarded by a read-write lock.
 * updateProperties swaps in a new immutable-style info object at runtime. initializePool must run
 * after construction, because the metadata accessors and the failover-only path use the data
 * source it selects.
 */
package jeus.jdbc.connectionpool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolType;
import jeus.jdbc.helper.DataSourceSelector;
import jeus.jdbc.helper.DefaultRoundRobinDataSourceSelector;
import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.ClusterDataSourceInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.server.service.JDBCResourceService;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JDBC;

public class ClusteredConnectionPool {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connectionpool.jdbc");

    // environment table for naming context
    private Hashtable env= new Hashtable();
    private Reference ref = null;

    /**
     * Volatile because updateProperties replaces the whole object while other threads read it;
     * readers always see either the old or the new configuration, never a mix.
     */
    private volatile ClusterDataSourceInfo poolInfo;

    // first available data source at initialization, it is just for supplying data source information.
    private DataSourceWrapper dataSourceForInfo = null;

    // currently using datasource
    private DataSourceWrapper currentDataSource = null;

    // ClusterDataSourceInfo dataSourceIdList's index
    private int currentTarget;

    /**
     * Readers hold the read lock while reading currentDataSource/currentTarget; switching sources
     * (failover, manual failback, list change) takes the write lock.
     */
    private ReentrantReadWriteLock clusteringLock = new ReentrantReadWriteLock();

    /**
     * Allows at most one updateProperties call to run at a time; a concurrent call fails instead
     * of waiting.
     */
    private AtomicBoolean onUpdate = new AtomicBoolean();

    /**
     * Non-null when a selector class is configured or load balancing is on; it then takes
     * precedence over both failback modes in getConnection.
     */
    private DataSourceSelector dataSourceSelector;

    public ClusteredConnectionPool(ClusterDSInfo info) throws ConnectionPoolException {
        this(info, null);
    }

    /**
     * Copies the given info and builds the selector, but looks nothing up in JNDI; that happens in
     * initializePool.
     */
    public ClusteredConnectionPool(ClusterDSInfo info, Hashtable env) throws ConnectionPoolException {
        this.poolInfo = new ClusterDataSourceInfo(info);
        this.env= env;
        setupDataSourceSelector();
    }

    /**
     * Scans the list in order and settles on the first ID that resolves. For example, with [A, B,
     * C] where A cannot be looked up but B can, B becomes both the current and the info source,
     * with currentTarget 1. The pool fails only when no ID resolves.
     */
    public void initializePool() throws ConnectionPoolException{
        // the first available data source in the list is used
        DataSourceWrapper selected = null;
        int selectedIndex = 0;
        for (int i = 0; i < poolInfo.getDataSourceIdList().size(); i++) {
            DataSourceWrapper ds = getTargetDataSource(poolInfo.getDataSourceIdList().get(i));
            if (ds != null) {
                selected = ds;
                selectedIndex = i;
                break;
            }
        }

        if (selected == null) {
            //cannot find valid primary data source while initializing
            logger.log(JeusMessage_JDBC._321_LEVEL, JeusMessage_JDBC._321, poolInfo.getDataSourceId());
            throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._321, poolInfo.getDataSourceId()));
        }
        dataSourceForInfo = selected;
        currentDataSource = selected;
        currentTarget = selectedIndex;

        // Look up each data source in advance for fast failover
        if (poolInfo.isUseFastFailOver()) {
            prepareFastFailOver();
        }
    }

    /**
     * Looks up every listed data source once and discards the results; each failure is logged and
     * skipped, so one bad ID does not stop the others. Without a naming context it only logs and
     * returns.
     */
    private void prepareFastFailOver() {

        //for FastFailOver, we need to lookup every DataSource in the list once
        InitialContext ctx = null;

        try {
            ctx = new InitialContext(this.env);
        } catch (NamingException ne) {
            logger.log(JeusMessage_JDBC._300_LEVEL, JeusMessage_JDBC._300, ne);
            //This cluster mechanism will not work if I cannot access to namingService
            return;
        }

        String jndiExportName = null;
        for (String dataSourceID : poolInfo.getDataSourceIdList()) {
            try {
                jndiExportName = getJNDIExportName(dataSourceID);
                // An ID with no registered pool info has no export name; the exception is raised
                // only so the catch below logs it like a lookup failure.
                if (jndiExportName == null) {
                    throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._445, dataSourceID));
                } else {
                    ctx.lookup(jndiExportName);
                }
            } catch (Throwable t) {
                //can't prepare for fastFailOver for this DataSource, print warning message and try next
                logger.log(JeusMessage_JDBC._301_LEVEL, JeusMessage_JDBC._301, dataSourceID, t);
            }
        }
        try {
            ctx.close();
        } catch (NamingException ne) {
            // ignore
        }
    }

    // Get target DataSource
    public DataSourceWrapper getTargetDataSource(String componentDataSourceID) {
        InitialContext ctx;
        try {
            ctx = new InitialContext(this.env);
        } catch (Throwable t) {
            //This cluster mechanism will not work if I cannot access to namingService
            logger.log(JeusMessage_JDBC._300_LEVEL, JeusMessage_JDBC._300, t);
            return null;
        }

        String jndiExportName = getJNDIExportName(componentDataSourceID);
        DataSourceWrapper dataSource;

        try {
            if (jndiExportName == null) {
                throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._445, componentDataSourceID));
            }

            Object result = ctx.lookup(jndiExportName);

            // Guards the cast below; anything else bound under the name is treated as a failed
            // source.
            if (!(result instanceof DataSourceWrapper)) {
                throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._302, new Object[]{componentDataSourceID, result}));
            }

            dataSource = (DataSourceWrapper) result;
        } catch (Throwable th) {
            //can't get DataSource from naming service
            logger.log(JeusMessage_JDBC._301_LEVEL, JeusMessage_JDBC._301, componentDataSourceID, th);
            dataSource = null;
        } finally {
            // The context is closed on every path, including after a failed lookup.
            try {
                ctx.close();
            } catch (NamingException ne) {
                // ignore
            }
        }
        return dataSource;
    }

    // Get Connection from exported DataSource
    public Connection getConnection(String username, String password, boolean shareable) throws SQLException {
        if (dataSourceSelector != null) {
            return getConnectionUsingDataSourceSelector(username, password, shareable);
        } else if (poolInfo.useFailback()) {
            return getConnectionForFailoverAndFailback(username, password, shareable);
        } else {
            //poolInfo.getUseFailback() == false
            return getConnectionForFailoverOnly(username, password, shareable);
        }
    }

    /**
     * Asks the selector repeatedly and returns the first connection obtained from a found,
     * non-failed source. The set holds distinct IDs only, so the loop exits once as many distinct
     * IDs have been seen failing as the list has entries; asking again for an already-failed ID
     * does not move it closer to the exit.
     */
    private Connection getConnectionUsingDataSourceSelector(String username, String password, boolean shareable) throws SQLException {
        String componentDataSourceID;
        Set<String> failedComponentDataSourceSet = new HashSet<String>();
        do {
            // The purpose of this do-while statement is to continuously try to get a proper component data source.
            componentDataSourceID = dataSourceSelector.selectDataSource();
            logger.log(JeusMessage_JDBC._405_LEVEL, JeusMessage_JDBC._405, componentDataSourceID);
            try {
                DataSourceWrapper dataSourceWrapper = getTargetDataSource(componentDataSourceID);
                if (dataSourceWrapper != null && !dataSourceWrapper.isFailed()) {
                    return dataSourceWrapper.getConnection(username, password, shareable);
                }
            } catch (Throwable th) {
                // A wait timeout means the pool exists but is busy, so it is surfaced as an
                // SQLException right away instead of trying another source.
                if (th instanceof WaitTimeoutException) {
                    throw new SQLException(th.getMessage());
                }
                logger.log(JeusMessage_JDBC._305_LEVEL, JeusMessage_JDBC._305, componentDataSourceID);
                logger.log(JeusMessage_JDBC._322_LEVEL, JeusMessage_JDBC._322, componentDataSourceID, th);
            }
            failedComponentDataSourceSet.add(componentDataSourceID);
        } while (failedComponentDataSourceSet.size() != poolInfo.getDataSourceIdList().size());
        throw new DataSourceFailedException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._304));
    }

    // failback is false - find one available pool to get connection.
    private Connection getConnectionForFailoverOnly(String username, String password, boolean shareable) throws SQLException {
        ConnectionPoolImpl pool;
        int target;
        clusteringLock.readLock().lock();
        // Pool and index are snapshotted together under the read lock so the ring walk below
        // starts from a consistent position.
        pool = currentDataSource.getConnectionPool();
        target = currentTarget;
        try {
            return pool.getConnection(username, password, shareable);
        } catch (Throwable th) {
            if (th instanceof WaitTimeoutException) {
                throw new SQLException(th.getMessage());
            }

            // read-write lock upgrading.
            clusteringLock.readLock().unlock();
            clusteringLock.writeLock().lock();

            try {
                // Ring walk that skips the starting index. With 3 sources and target 1, it tries
                // 2, then 0, then reaches 1 again and stops. With a single source, index wraps to
                // 0 = target at once, so nothing else is tried.
                for (int index = target; ; ) {
                    if (index == poolInfo.getDataSourceIdList().size() - 1) {
                        // if index is equal to limit of list, fetch from first.
                        index = 0;
                    } else {
                        index++;
                    }

                    if (target == index) {
                        break;
                    }

                    DataSourceWrapper ds = getTargetDataSource(poolInfo.getDataSourceIdList().get(index));
                    // Sources that cannot be looked up or whose pool is marked failed are skipped
                    // without trying to connect.
                    if (ds == null || ds.getConnectionPool().isFailed()) {
                        // if ds is null or failed, try to fetch next.
                        continue;
                    }

                    try {
                        // if don't have any problem, return it.
                        Connection con = ds.getConnection(username, password, shareable);
                        //for synchronization
                        currentDataSource = ds;
                        currentTarget = index;
                        logger.log(JeusMessage_JDBC._324_LEVEL, JeusMessage_JDBC._324, currentDataSource.toString());
                        return con;
                    } catch (Throwable th2) {
                        if (th2 instanceof WaitTimeoutException) {
                            throw new SQLException(th2.getMessage());
                        }
                        // log and try the next one
                        logger.log(JeusMessage_JDBC._303_LEVEL, JeusMessage_JDBC._303,
                                ds.getConnectionPool().getDataSourceId(), th2);
                        continue;
                    }
                }
            } finally {
                // read-write lock downgrading.
                clusteringLock.readLock().lock();
                clusteringLock.writeLock().unlock();
            }
        } finally {
            clusteringLock.readLock().unlock();
        }
        // We can't get connection from any of our data-source list
        throw new DataSourceFailedException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._304));
    }

    // failback is true - connections are always taken from the first available data source in list order.
    private Connection getConnectionForFailoverAndFailback(String username, String password, boolean shareable) throws SQLException {
        for (int i = 0; i < poolInfo.getDataSourceIdList().size(); i++) {
            String componentDataSourceID = poolInfo.getDataSourceIdList().get(i);
            try {
                // A pool registered locally in ConnectionPoolManager is used directly; JNDI lookup
                // is only the fallback when none is registered under that ID.
                ConnectionPoolImpl pool = ConnectionPoolManager.getConnectionPool(componentDataSourceID);
                if(pool == null) {
                    DataSourceWrapper dataSource = getTargetDataSource(componentDataSourceID);
                    if (dataSource == null) {
                        continue;
                    } else {
                        pool = dataSource.getConnectionPool();
                    }
                }
                if (pool == null || pool.isFailed()) {
                    continue;
                }
                return pool.getConnection(username, password, shareable);
            } catch (Throwable th) {
                if (th instanceof WaitTimeoutException) {
                    throw new SQLException(th.getMessage());
                }
                logger.log(JeusMessage_JDBC._305_LEVEL, JeusMessage_JDBC._305, componentDataSourceID, th);
            }
        }
        // We can't get connection from any of our datasource list
        throw new DataSourceFailedException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._304));
    }

    /**
     * The log writer, login timeout and other metadata below always come from the source chosen at
     * initialization, not from the one currently serving connections.
     */
    public PrintWriter getLogWriter () throws SQLException {
        return dataSourceForInfo.getLogWriter();
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        dataSourceForInfo.setLogWriter(out);
    }


    public void setLoginTimeout(int seconds) throws SQLException {
        dataSourceForInfo.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() throws SQLException {
        return dataSourceForInfo.getLoginTimeout();
    }

    String getDataSourceId() {
        return poolInfo.getDataSourceId();
    }

    ConnectionPoolType getType() {
        return dataSourceForInfo.getType();
    }

    String getDriverVendorName() {
        return dataSourceForInfo.getDriverVendorName();
    }

    String getDataSourceList() {
        return poolInfo.getDataSourceIdListAsString();
    }

    /**
     * Moves traffic back to the primary (list index 0) on demand. It is refused under load
     * balancing, and it also fails when the primary cannot be found or needs no failback.
     */
    public void failbackManually() throws ConnectionPoolException {
        if (poolInfo.useLoadBalancing()) {
            throw new ConnectionPoolException(JeusMessage_JDBC._63);
        }

        // If failback is true, then primary Pool is fixed.
        if (poolInfo.useFailback()) {
            DataSourceWrapper primaryDataSource = getTargetDataSource(poolInfo.getDataSourceIdList().get(0));
            if(primaryDataSource != null) {
                if (primaryDataSource.getConnectionPool().isFailed()) {
                    try {
                        // A fresh physical connection is created as a health test; if creation
                        // throws SQLException, the primary stays failed and the error is wrapped.
                        JDBCPhysicalConnection testCon = primaryDataSource.getConnectionPool().createNewPooledConnection();
                        assert testCon != null;

                        primaryDataSource.getConnectionPool().handleConnectionForFailOver(testCon);

                        // The pool that served during the outage is shrunk before the primary is
                        // marked healthy again.
                        currentDataSource.getConnectionPool().forcedShrink();
                        primaryDataSource.getConnectionPool().changeFailedState(true, false);
                    } catch (SQLException se) {
                        throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._305, poolInfo.getDataSourceIdList().get(0)), se);
                    }
                } else {
                    // A primary that is not marked failed needs no failback, and this is reported
                    // as an error.
                    throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._39, poolInfo.getDataSourceId()));
                }
            } else {
                throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._301, poolInfo.getDataSourceIdList().get(0)));
            }
        } else {
            // Failover-only mode: the write lock keeps getConnection readers from seeing the
            // switch half done.
            clusteringLock.writeLock().lock();
            int prevTarget = this.currentTarget;
            DataSourceWrapper prevDataSource = null;

            try {
                // if current target is primary(index is 0), then you don't need to failback.
                if(this.currentTarget == 0) {
                    throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._39, poolInfo.getDataSourceId()));
                } else {
                    // failback to the primary data source
                    DataSourceWrapper ds = getTargetDataSource(poolInfo.getDataSourceIdList().get(0));

                    if (ds != null) {
                        // switch to the primary data source, restored on failure
                        prevDataSource = this.currentDataSource;
                        // The current source is switched before the test so it already points at
                        // the primary while testing; on SQLException both the index and the source
                        // are restored.
                        this.currentDataSource = ds;
                        try {
                            JDBCPhysicalConnection testCon = ds.getConnectionPool().createNewPooledConnection();
                            assert testCon != null;

                            ds.getConnectionPool().handleConnectionForFailOver(testCon);

                            ds.getConnectionPool().forcedShrink();
                            // currentTarget is set to 0 only after the test connection succeeded.
                            currentTarget = 0;
                        } catch (SQLException se) {
                            if (prevDataSource != null) {
                                this.currentTarget = prevTarget;
                                this.currentDataSource = prevDataSource;
                            }
                            throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._305, poolInfo.getDataSourceIdList().get(0)), se);
                        }
                    } else {
                        throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._301, poolInfo.getDataSourceIdList().get(0)));
                    }
                }
            } finally {
                clusteringLock.writeLock().unlock();
            }
        }
    }

    long getCheckQueryPeriod() {
        return dataSourceForInfo.getCheckQueryPeriod();
    }

    /**
     * Under the read lock, so the instance comes from whichever source is current at that moment.
     */
    public Object getActualDataSourceInstance() {
        clusteringLock.readLock().lock();
        try {
            return currentDataSource.getConnectionPool().getActualDataSourceInstance();
        } finally {
            clusteringLock.readLock().unlock();
        }
    }

    public boolean supportXAEmulation() {
        return dataSourceForInfo.supportXAEmulation();
    }

    /**
     * Applies a partial update: only keys present in the map override the current values, and the
     * result is built as a new info object and then swapped in. On any failure the previous info
     * is restored and the error comes out as a ConnectionPoolException. Only one update runs at a
     * time.
     */
    public void updateProperties(Map<String, Object> properties) throws ConnectionPoolException {
        // Set update operation if update is not started
        if (!onUpdate.compareAndSet(false, true)) {
            // Check if update is in progress
            throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._415));
        }

        // Preserve current configuration
        ClusterDataSourceInfo previousInfo = poolInfo;

        try {
            // Create a copy of current configuration
            String jndiExportName = previousInfo.getJndiExportName();
            String dataSourceSelectorFQCN = previousInfo.getDataSourceSelectorFQCN();
            String dataSourceIdList = previousInfo.getDataSourceIdListAsString();
            boolean isDataSourceIdListChanged = false;
            boolean useFailback = previousInfo.useFailback();
            boolean useFastFailOver = previousInfo.isUseFastFailOver();
            boolean useLoadBalancing = previousInfo.useLoadBalancing();

            // Override only changed properties
            String value = (String) properties.get("DataSourceSelector");
            if (value != null) {
                // An empty selector name clears the custom selector, because
                // setupDataSourceSelector drops the selector when the name is null.
                if (value.equals("")) {
                    dataSourceSelectorFQCN = null;
                } else {
                    dataSourceSelectorFQCN = value;
                }
            }

            value = (String) properties.get("DataSourceList");
            if (value != null) {
                // An empty list would leave nothing to connect to, so it is rejected; the catch
                // below restores the previous info.
                if (value.equals("")) {
                    throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._416, previousInfo.getDataSourceId()));
                }
                // The change flag is set only when the new string differs from the old one;
                // resending the same list does not trigger re-initialization.
                if (!dataSourceIdList.equals(value)) {
                    isDataSourceIdListChanged = true;
                    dataSourceIdList = value;
                }
            }

            value = (String) properties.get("UseFastFailOver");
            if (value != null) {
                // Boolean.parseBoolean yields true only for "true" in any case; any other text
                // turns the feature off.
                useFastFailOver = Boolean.parseBoolean(value);
            }

            value = (String) properties.get("UseFailback");
            if (value != null) {
                useFailback = Boolean.parseBoolean(value);
            }

            value = (String) properties.get("UseLoadbalancing");
            if (value != null) {
                useLoadBalancing = Boolean.parseBoolean(value);
            }

            // Create a new cluster datasource object from updated poolInfo
            ClusterDataSourceInfo newInfo = new ClusterDataSourceInfo(previousInfo.getDataSourceId());
            newInfo.setJndiExportName(jndiExportName);
            newInfo.setDataSourceSelectorFQCN(dataSourceSelectorFQCN);
            newInfo.setDataSourceIdListAsString(dataSourceIdList);
            newInfo.fillDataSourceIdList(dataSourceIdList);
            newInfo.setUseFastFailOver(useFastFailOver);
            newInfo.setUseFailback(useFailback);
            newInfo.setUseLoadBalancing(useLoadBalancing);

            // In failover-only mode the current source/index point into the old list, so a changed
            // list re-initializes them under the write lock to keep readers from seeing the new
            // list with a stale index. Failback mode keeps no such position.
            if (isDataSourceIdListChanged && !useFailback) {
                clusteringLock.writeLock().lock();
                try {
                    poolInfo = newInfo;
                    setupDataSourceSelector();
                    initializePool();
                } finally {
                    clusteringLock.writeLock().unlock();
                }
            }
            // Assigned again for the path that skipped the block above; a selector is rebuilt so
            // it sees the new list.
            poolInfo = newInfo;
            setupDataSourceSelector();
            if (useFastFailOver) {
                prepareFastFailOver();
            }
        } catch (Throwable th) {
            // Restore previous info
            poolInfo = previousInfo;
            // ConnectionPoolException passes through unchanged; any other error is wrapped with
            // the data source ID.
            if (th instanceof ConnectionPoolException) {
                throw (ConnectionPoolException) th;
            } else {
                throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_JDBC._206, poolInfo.getDataSourceId()), th);
            }
        } finally {
            // Allow the next update
            onUpdate.set(false);
        }
    }

    /**
     * A non-empty class name is loaded and instantiated through its no-arg constructor, and any
     * failure is rethrown. Without a name, a null name clears the selector and load balancing then
     * installs a round-robin selector. An empty but non-null name leaves the current selector
     * unless load balancing replaces it.
     */
    private void setupDataSourceSelector() throws ConnectionPoolException {
        if (poolInfo.getDataSourceSelectorFQCN() != null && !poolInfo.getDataSourceSelectorFQCN().equals("")) {
            try {
                Class dataSourceSelectorClass = Class.forName(poolInfo.getDataSourceSelectorFQCN());
                dataSourceSelector = (DataSourceSelector) dataSourceSelectorClass.newInstance();
                dataSourceSelector.setComponentDataSourceList(poolInfo.getDataSourceIdList());
            } catch (Exception e) {
                logger.log(JeusMessage_JDBC._404_LEVEL, JeusMessage_JDBC._404, poolInfo.getDataSourceId());
                throw new ConnectionPoolException("Setting up the data source selector of the cluster data source: [{0}]", e);
            }
        } else {
            if (poolInfo.getDataSourceSelectorFQCN() == null) {
                dataSourceSelector = null;
            }
            if (poolInfo.useLoadBalancing()) {
                dataSourceSelector = new DefaultRoundRobinDataSourceSelector();
                dataSourceSelector.setComponentDataSourceList(poolInfo.getDataSourceIdList());
            }
        }
    }

    /**
     * Resolves the JNDI export name from the resource service's pool info; returns null when no
     * pool info is registered for the ID.
     */
    private String getJNDIExportName(String dataSourceID) {
        JDBCConnectionPoolInfo jdbcConnectionPoolInfo = JDBCResourceService.getInstance().getJDBCConnectionPoolInfo(dataSourceID);

        if (jdbcConnectionPoolInfo != null) {
            return jdbcConnectionPoolInfo.getJndiExportName();
        }

        return null;
    }
}
