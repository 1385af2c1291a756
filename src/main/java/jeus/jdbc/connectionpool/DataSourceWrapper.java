/*
 * Presents one connection pool to callers as a data source: connection requests, the log writer
 * and login timeout calls are forwarded to the wrapped ConnectionPoolImpl, and the wrapper's
 * shareable flag supplies the default sharing mode. Monitoring getters read either live pool
 * statistics or the pool's JDBCConnectionPoolInfo at call time, so they report current settings,
 * not values captured at construction. Serialization goes indirectly through
 * SerializableDataSourceFactory, and unwrap and isWrapperFor test the pool's actual vendor data
 * source instance.
 */
package jeus.jdbc.connectionpool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Resource;
import javax.sql.DataSource;
import javax.sql.XAConnection;

import jeus.connector.pool.ConnectionPoolType;
import jeus.ejb.io.IndirectlySerializable;
import jeus.ejb.io.SerializableObjectFactory;
import jeus.jdbc.JEUSDataSource;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

public class DataSourceWrapper implements JEUSDataSource, IndirectlySerializable {

    /**
     * The wrapper keeps no pool state of its own; the sharing mode and authentication type are its
     * only settings, and none of the fields change after construction.
     */
    private final ConnectionPoolImpl connectionPool;
    private final boolean shareable;
    private final Resource.AuthenticationType resAuthType;

    public DataSourceWrapper(ConnectionPoolImpl cp,
                             boolean shareable, Resource.AuthenticationType resAuthType) {
        connectionPool = cp;
        this.shareable = shareable;
        this.resAuthType = resAuthType;
    }

    public ConnectionPoolImpl getConnectionPool() {
        return connectionPool;
    }

    /**
     * Package-private, so only code in this package reads the sharing and authentication settings.
     */
    boolean isShareable() {
        return this.shareable;
    }

    Resource.AuthenticationType getAuthenticationType() {
        return this.resAuthType;
    }

    // Connection pool's methods 

    public Connection getConnection() throws SQLException {
        // Null user and password are passed on, leaving the choice of credentials to the pool.
        return connectionPool.getConnection(null, null, shareable);
    }

    public Connection getConnection(String username, String password)
            throws SQLException {
        return connectionPool.getConnection(username, password, shareable);
    }

    /**
     * The parameter shadows the field, so this overload lets a caller override the wrapper's
     * sharing mode for one request.
     */
    public Connection getConnection(boolean shareable) throws SQLException {
        return connectionPool.getConnection(null, null, shareable);

    }

    public Connection getConnection(String username, String password,
                                    boolean shareable) throws SQLException {
        return connectionPool.getConnection(username, password, shareable);
    }

    public PrintWriter getLogWriter() throws SQLException {
        return connectionPool.getLogWriter();
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        connectionPool.setLogWriter(out);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        connectionPool.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() throws SQLException {
        return connectionPool.getLoginTimeout();
    }


    // Methods not in CP

    public boolean isFailed() {
        return connectionPool.isFailed();
    }

    public boolean supportXAEmulation() {
        return connectionPool.isEmulatedXAPool();
    }

    public ConnectionPoolType getType() {
        return connectionPool.getType();
    }

    public String getDriverVendorName() {
        return connectionPool.getDriverVendorName();
    }

    public XAConnection getRawXAConnection() throws SQLException {
        return connectionPool.getRawXAConnection();
    }

    public void closeRawXAConnection(XAConnection con, boolean abnormalClose)
            throws SQLException {
        connectionPool.closeRawXAConnection(con, abnormalClose);
    }

    public DataSource getDelegateDataSource() {
        return connectionPool.getNonTxDelegatedDataSource();
    }

    public boolean isHandleNullTransaction() {
        return connectionPool.isHandleNullTransaction();
    }

    /**
     * Each call returns a new factory bound to this wrapper, used when the wrapper is serialized
     * indirectly.
     */
    public SerializableObjectFactory getSerializableObjectFactory() {
        return new SerializableDataSourceFactory(this);
    }

    /**
     * Example: a pool with id ds1 and shareable true prints ds1;shareable=true.
     */
    public String toString() {
        StringBuffer strBuf = new StringBuffer(32);
        strBuf.append(connectionPool.getDataSourceId());
        strBuf.append(";shareable=");
        strBuf.append(shareable);

        return strBuf.toString();
    }

    /**
     * The export name is the pool's data source id, so wrappers over the same pool export the same
     * name.
     */
    public String getExportName() {
        return connectionPool.getDataSourceId();
    }

    public boolean isXADataSource() {
        return connectionPool.getType() == ConnectionPoolType.JDBC_XADS_TYPE;
    }

    /**
     * Answers from the pool info's local-transaction flag, a different source from
     * supportXAEmulation, which asks the pool itself.
     */
    public boolean isXaEmulated() {
        return connectionPool.getConnectionPoolInfo().isLocalTxSupported();
    }

    public int getCurrentPoolSize() {
        return connectionPool.getCurrentPoolSize();
    }

    //Management - Start 
    public int getNumOfIdleConnections() {
        // Idle count comes from the live free-pool statistic, not from configuration.
        return connectionPool.getFreePoolSizeStatistic().getCurrent();
    }

    public int getMinimumPoolSize() {
        return connectionPool.getConnectionPoolInfo().getMinPoolSize();
    }

    public int getMaximumPoolSize() {
        return connectionPool.getConnectionPoolInfo().getMaxPoolSize();
    }

    public int getIncrementStep() {
        return connectionPool.getConnectionPoolInfo().getPoolSizeStep();
    }

    public int getMaxUseCountOfConnection() {
        return connectionPool.getConnectionPoolInfo().getMaxUseCount();
    }

    public String getCheckQuery() {
        return connectionPool.getConnectionPoolInfo().getCheckQuery();
    }

    public long getResizingPeriod() {
        return connectionPool.getConnectionPoolInfo().getPoolPeriod();
    }

    public long getCheckQueryPeriod() {
        return connectionPool.getConnectionPoolInfo().getConnectionValidationPeriod();
    }

    public int getStmtCachingSize() {
        return connectionPool.getConnectionPoolInfo().getStatementCacheSize();
    }
    //Management - End

    //JDBC 4.0
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // A null interface yields null instead of an exception. Only the vendor instance is ever
        // returned, never the wrapper, and only when it is of the requested type; otherwise
        // SQLException is thrown.
        if (iface == null) return null;

        Object dsInstance = connectionPool.getActualDataSourceInstance();
        if (iface.isAssignableFrom(dsInstance.getClass())) {
            return (T) dsInstance;
        } else {
            throw new SQLException(
                    ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._414));
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Unlike unwrap, a null or non-interface class gives false, and only the vendor instance
        // is tested: asking for DataSource answers true only when that instance implements it.
        if (iface == null || !iface.isInterface()) return false;

        Object dsInstance = connectionPool.getActualDataSourceInstance();
        if (iface.isAssignableFrom(dsInstance.getClass())) {
            return true;
        } else {
            return false;
        }
    }


}
