/*
 * Holds the settings of one JDBC connection pool. The constructor copies them once from a
 * DBDSBindInfo into mostly volatile fields, so other threads see a value as soon as a setter
 * changes it at run time. While copying, the constructor derives a few values: waitTime drops to 0
 * when waiting is off, a checker class name is always filled in, and statement wrapping follows
 * the SQL-trace flag. The driver DataSource, its JNDI Reference and the DBMSType are transient.
 * They are built lazily from bindInfo or the vendor name on first request, so after
 * deserialization they start null and are built again on demand.
 */
package jeus.jdbc.info;

import java.io.Serializable;
import java.util.logging.Level;

import javax.naming.Reference;
import javax.naming.Referenceable;

import jeus.jdbc.common.DBMSType;
import jeus.jdbc.connectionpool.ConnectionPoolException;
import jeus.jdbc.connectionpool.DefaultConnectionChecker;
import jeus.jdbc.datasource.DBDSBindInfo;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DataSourceGenerator;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JDBC;

public class ConnectionPoolInfo implements Serializable {
    private static final long serialVersionUID = -8145243471276316975L;
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jdbc");

    /**
     * DataSource instance for the db server.
     */
    private transient Object datasrc;

    /**
     * Cached reference of the DataSource.
     */
    private transient Reference dataSrcReference;

    /**
     * unique id.
     */
    private final String dataSourceId;

    /**
     * jndi name to export.
     */
    private final String jndiExportName;

    /**
     * driver vendor name.
     */
    private final String driverVendorName;

    /**
     * driver type.
     */
    private transient DBMSType dbmsType;

    /**
     * data source type.
     */
    private final int type;

    // -----------------------------------------------------------------------
    // configurations
    // -----------------------------------------------------------------------
    private final DBDSBindInfo bindInfo;

    /**
     * Pool sizing values are volatile because setters replace them while the pool runs and other
     * threads read them without locking.
     */
    private volatile int minPoolSize;
    private volatile int maxPoolSize;
    private volatile int increaseStep;

    private volatile boolean waiting;
    /**
     * Only read from the bind info when waiting is true and otherwise 0, but setWaiting and
     * setWaitTime later change the two independently.
     */
    private volatile long waitTime;

    private volatile boolean isNonTxDelegatedDataSourceRequired;
    private volatile String nonTxDelegatedDataSourceName;

    /**
     * Whether connections are validated.
     */
    private volatile boolean needConnectionValidation;

    /**
     * Query used to validate connections.
     */
    private volatile String checkQuery;

    /**
     * Query Timeout for connection check query.
     */
    private volatile long checkQueryTimeout;

    /**
     * After construction this is never null or empty, since the constructor falls back to the
     * DefaultConnectionChecker class name. It has no setter, so it is only assigned in the
     * constructor.
     */
    private String checkQueryClassName;

    /**
     * Interval during which a connection is not validated again.
     */
    private volatile long nonValidationInterval;

    /**
     * Count to retry when checking connection alive fails.
     */
    private volatile int checkQueryRetrialCount;

    /**
     * Interval to check alive of every connection.
     */
    private volatile long checkQueryPeriod;

    /**
     * Action to be taken when check-query fails.
     */
    private volatile int destroyPolicyOnCheckQuery;

    /**
     * Sql query to initialize connection in the pool.
     */
    private volatile String initSql;

    /**
     * Statement caching size.
     */
    private volatile int stmtCachingSize;

    /**
     * Query time out.
     */
    private volatile long stmtQueryTimeout;

    /**
     * Used ResultSet fetch size.
     */
    private volatile int stmtFetchSize;

    /**
     * Connection auto commit option.
     */
    private volatile boolean autoCommit;

    /**
     * Whether use auto-commit setting or not.
     */
    private volatile boolean useAutoCommit;

    /**
     * Whether connection tracing is used or not.
     */
    private volatile boolean useConnectionTrace;

    /**
     * Whether sql tracing is used or not.
     */
    private volatile boolean useSQLTrace;

    /**
     * Whether setAutoCommit tracing is used or not
     */
    private volatile boolean useSetAutoCommitTrace;

    /**
     * Whether statement wrapper is used or not.
     */
    private volatile boolean useStatementWrapper;

    private volatile boolean keepConnectionHandleOpen;

    /**
     * Period time for resize operation.
     */
    private volatile long poolPeriod;

    /**
     * Maximum use-count for one connection.
     */
    private volatile int maxUseCount;

    /**
     * Action when a connection is leaked.
     */
    private volatile int actionOnConnectionLeak;

    private volatile boolean isDbaDataSourceUsed;

    private volatile String dbaDataSourceName;

    /**
     *timeout for session kill
     */
    private final long sessionKillTimeout;

    /**
     * Takes a snapshot of the bind info. Later setter calls change only this object's copy, except
     * getUserName and the DataSource generation methods, which still read bindInfo.
     */
    public ConnectionPoolInfo(DBDSBindInfo info) {
        dataSourceId = info.getDataSourceId();
        jndiExportName = info.getJndiExportName();
        driverVendorName = info.getVendor();

        // data source waiting property
        waiting = info.getWaiting();
        // With waiting disabled the configured wait time is ignored. For example, waiting false
        // with a configured 5000 still stores 0.
        if (waiting) {
            waitTime = info.getWaitTime();
        } else {
            waitTime = 0;
        }

        type = info.getDataSourceType();

        isNonTxDelegatedDataSourceRequired = info.isNonTxDelegatedDataSourceRequired();
        nonTxDelegatedDataSourceName = info.getNonTxDelegatedDataSourceName();

        minPoolSize = info.getMin();
        maxPoolSize = info.getMax();
        increaseStep = info.getStep();
        maxUseCount = info.getMaxUseCount();
        poolPeriod = info.getResizingPeriod();

        // useAutoCommit
        useAutoCommit = info.isUseAutoCommitSetting();
        autoCommit = info.getAutoCommitValue();

        /*
         * To use Default Connection Checker,
         * check-query-class Element should be empty or no.
         * So, Define Default Connection Checker.
         */
        checkQuery = info.getCheckQuery();
        checkQueryTimeout = info.getCheckQueryTimeout();
        checkQueryClassName = info.getCheckQueryClassName();
        checkQueryPeriod = info.getCheckQueryPeriod();
        nonValidationInterval = info.getNonValidationInterval();
        checkQueryRetrialCount = info.getValidationRetrialCount();
        keepConnectionHandleOpen = info.isKeepConnectionHandleOpen();

        // Validation is switched on when either a check query or a checker class is given. For
        // example, checkQuery "select 1" with no class name sets the flag and picks
        // DefaultConnectionChecker. With neither given, the flag keeps its default false, yet the
        // class name still becomes DefaultConnectionChecker, so isDefaultConnectionCheckerUsed
        // returns true even though validation is off.
        if ((checkQuery != null && !checkQuery.equals(""))
                || (checkQueryClassName != null && !checkQueryClassName.equals(""))) {
            setNeedConnectionValidation(true);

            if (checkQueryClassName == null || checkQueryClassName.equals("")) {
                checkQueryClassName = DefaultConnectionChecker.class.getName();
            }
        } else {
            checkQueryClassName = DefaultConnectionChecker.class.getName();
        }

        initSql = info.getInitSql();
        stmtQueryTimeout = info.getStmtQueryTimeout();
        stmtCachingSize = info.getStmtCachingSize();
        stmtFetchSize = info.getFetchSize();

        useConnectionTrace = info.getUseConnectionTrace();
        useSQLTrace = info.getUseSQLTrace();
        useSetAutoCommitTrace = info.getUseSetAutoCommtiTrace();

        // apply useSQLTrace to useStatementWrapper parameter
        useStatementWrapper = useSQLTrace;
        destroyPolicyOnCheckQuery = info.getDestroyPolicyOnCheckQuery();
        actionOnConnectionLeak = info.getActionOnConnectionLeak();

        isDbaDataSourceUsed = info.isDbaDataSourceUsed();
        dbaDataSourceName = info.getDbaDataSourceName();

        sessionKillTimeout = info.getSessionKillTimeout();
        // Kept so the DataSource and its Reference can be generated later and so getUserName can
        // read the current user name.
        bindInfo = info;
    }

    /**
     * Returns null until setUpDataSource has run, including on a deserialized copy, because
     * datasrc is transient.
     */
    public Object getDataSource() {
        return datasrc;
    }

    /**
     * generates DataSource instance for particular DP.
     */
    public void setUpDataSource() throws DBDataSourceException {
        // Only the first successful call generates the instance; later calls keep it. If
        // generation throws, datasrc stays null and a later call tries again.
        if (datasrc == null) {
            datasrc = DataSourceGenerator.getDataSource(bindInfo);
            // The guard avoids building the log string when FINE logging is off.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Driver's DataSource instance[" + datasrc + "] is generated : " + dataSourceId);
            }
        }
    }

    /**
     * returns Pooling Type.
     */
    public int getPoolType() {
        return type;
    }

    /**
     * returns data source id.
     *
     * @return String
     */
    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Get export-name(jndi) of this connection pool.
     */
    public String getJndiExportName() {
        return jndiExportName;
    }

    /**
     * return Vendor name.
     */
    public String getDriverVendorName() {
        return driverVendorName;
    }

    /**
     * return Driver type.
     */
    public DBMSType getDBMSType() {
        // Resolved from the vendor name on first use and cached. An unrecognised vendor maps to
        // DBMSType.OTHERS, so this method does not return null.
        if (dbmsType == null) {
            dbmsType = DBMSType.getType(driverVendorName);
            if (dbmsType == null) {
                dbmsType = DBMSType.OTHERS;
            }
        }
        return dbmsType;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean b) {
        this.waiting = b;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public boolean isNonTxDelegatedDataSourceRequired() {
        return isNonTxDelegatedDataSourceRequired;
    }

    public void setNonTxDelegatedDataSourceRequired(boolean b) {
        isNonTxDelegatedDataSourceRequired = b;
    }

    public String getNonTxDelegatedDataSourceName() {
        return nonTxDelegatedDataSourceName;
    }

    public void setNonTxDelegatedDataSourceName(String exportName) {
        nonTxDelegatedDataSourceName = exportName;
    }

    public long getSessionKillTimeout() {
        return sessionKillTimeout;
    }

    /**
     * Only the constructor and setNeedConnectionValidation change this flag. setCheckQuery does
     * not, so setting a check query on a pool built without one leaves validation off.
     */
    public boolean needConnectionValidation() {
        return needConnectionValidation;
    }

    public void setNeedConnectionValidation(boolean b) {
        this.needConnectionValidation = b;
    }

    public String getCheckQuery() {
        return this.checkQuery;
    }

    public String getCheckQueryClassName() {
        return this.checkQueryClassName;
    }

    /**
     * Compares class names as strings. This is true both for the explicit default checker and for
     * the fallback the constructor picks when nothing was configured.
     */
    public boolean isDefaultConnectionCheckerUsed() {
        return DefaultConnectionChecker.class.getName().equals(this.checkQueryClassName);
    }

    public int getStmtCachingSize() {
        return stmtCachingSize;
    }

    public boolean getAutoCommitValue() {
        return autoCommit;
    }

    public void setAutoCommitValue(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public boolean isUseAutoCommit() {
        return useAutoCommit;
    }

    public void setIsAutoCommitUsed(boolean b) {
        useAutoCommit = b;
    }

    public int getStmtFetchSize() {
        return stmtFetchSize;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int max) {
        this.maxPoolSize = max;
    }

    public long getPoolPeriod() {
        return poolPeriod;
    }

    public void setPoolPeriod(long period) {
        this.poolPeriod = period;
    }

    public int getIncreaseStep() {
        return increaseStep;
    }

    public void setIncreaseStep(int step) {
        this.increaseStep = step;
    }

    public void setMinPoolSize(int min) {
        this.minPoolSize = min;
    }

    public int getMaxUseCount() {
        return maxUseCount;
    }

    public long getCheckQueryPeriod() {
        return checkQueryPeriod;
    }

    public long getNonValidationInterval() {
        return nonValidationInterval;
    }

    public int getCheckQueryRetrialCount() {
        return checkQueryRetrialCount;
    }

    /**
     * Read from bindInfo on every call rather than from a field copied at construction.
     */
    public String getUserName() {
        return bindInfo.getUserName();
    }

    public long getStmtQueryTimeout() {
        return stmtQueryTimeout;
    }

    public String getInitSql() {
        return initSql;
    }

    /**
     * The Reference is built once and cached in a transient field, so a deserialized copy builds
     * it again on its first call.
     */
    public Reference getDataSourceReference() throws ConnectionPoolException {
        if (dataSrcReference == null) {
            try {
                // Generates a separate DataSource from bindInfo instead of reusing datasrc, and
                // needs it to be Referenceable. Any failure, including a ClassCastException when
                // it is not, is logged and rethrown as a ConnectionPoolException carrying the data
                // source id. The cache stays empty, so the next call retries.
                dataSrcReference = ((Referenceable) DataSourceGenerator.getDataSource(bindInfo)).getReference();
            } catch (Exception ex) {
                logger.logp(JeusMessage_JDBC._3_LEVEL, "ConnectionPool", "<init>", JeusMessage_JDBC._3, getDataSourceId());
                throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._3, getDataSourceId()), ex);
            }
        }

        return dataSrcReference;
    }

    public boolean isConnectionTraceEnabled() {
        return useConnectionTrace;
    }

    public void setConnectionTraceEnabled(boolean b) {
        useConnectionTrace = b;
    }

    public boolean isKeepConnectionHandleOpen() {
        return keepConnectionHandleOpen;
    }

    public void setKeepConnectionHandleOpen(boolean b) {
        keepConnectionHandleOpen = b;
    }

    public boolean isSqlTraceEnabled() {
        return useSQLTrace;
    }

    /**
     * Changes only the SQL-trace flag. useStatementWrapper was copied from it once in the
     * constructor and is not updated here.
     */
    public void setUseSQLTrace(boolean b) {
        useSQLTrace = b;
    }

    public boolean isUseSetAutoCommitTrace() {
        return useSetAutoCommitTrace;
    }

    public void setUseSetAutoCommitTrace(boolean useSetAutoCommitTrace) {
        this.useSetAutoCommitTrace = useSetAutoCommitTrace;
    }

    /**
     * Starts equal to the SQL-trace setting at construction, and afterwards only
     * setUseStatementWrapper changes it.
     */
    public boolean shouldUseStatementWrapper() {
        return useStatementWrapper;
    }

    public void setUseStatementWrapper(boolean b) {
        useStatementWrapper = b;
    }

    public int getDestoryPolicyOnCheckQuery() {
        return destroyPolicyOnCheckQuery;
    }

    public void setDestoryPolicyOnCheckQuery(int policy) {
        destroyPolicyOnCheckQuery = policy;
    }

    public int getActionOnConnectionLeak() {
        return actionOnConnectionLeak;
    }

    public void setActionOnConnectionLeak(int action) {
        actionOnConnectionLeak = action;
    }

    public long getCheckQueryTimeout() {
        return checkQueryTimeout;
    }

    public void setCheckQueryPeriod(long period) {
        checkQueryPeriod = period;
    }

    public void setCheckQuery(String value) {
        this.checkQuery = value;
    }

    public void setCheckQueryTimeout(long timeout) {
        this.checkQueryTimeout = timeout;
    }

    public void setStatementQueryTimeout(long timeout) {
        this.stmtQueryTimeout = timeout;
    }

    public void setStatementCacheSize(int size) {
        this.stmtCachingSize = size;
    }

    public void setCheckQueryRetrialCount(int count) {
        this.checkQueryRetrialCount = count;
    }

    public void setNonValidationInterval(long nonValidationInterval) {
        this.nonValidationInterval = nonValidationInterval;
    }

    public void setStatementFetchSize(int size) {
        this.stmtFetchSize = size;
    }

    public void setMaxUseCount(int maxUseCount) {
        this.maxUseCount = maxUseCount;
    }

    public void setInitSql(String initSql) {
        this.initSql = initSql;
    }

    public boolean isDbaDataSourceUsed() {
        return isDbaDataSourceUsed;
    }

    public String getDbaDataSourceName() {
        return dbaDataSourceName;
    }
}
