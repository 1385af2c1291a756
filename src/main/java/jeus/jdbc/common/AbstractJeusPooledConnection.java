/*
 * Wraps a driver PooledConnection so that one lazily opened physical Connection is shared by every
 * logical connection that subclasses hand out, with a reference count tracking how many are still
 * open. Each logical close lowers the count; at zero, and only while the handle is closable (not
 * held by an unfinished transaction), closeActualHandle records use time, either resets
 * auto-commit or really closes the handle, and reports the close to the pool. Per-connection
 * details live in a JDBCPooledConnectionInfo registered with the pool statistics at construction
 * and removed by close. A scheduled trigger can kill the database session of a connection left
 * active past a timeout.
 */
package jeus.jdbc.common;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.jdbc.connectionpool.JeusSQLException;
import jeus.jdbc.helper.ConnectionPoolDBAHelper;
import jeus.jdbc.info.DynamicPoolStatsAndInfo;
import jeus.jdbc.info.JDBCPooledConnectionInfo;
import jeus.transaction.GTID;
import jeus.transaction.TMCommonService;
import jeus.transaction.resources.XAResourceWrapper;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JDBC;

public abstract class AbstractJeusPooledConnection implements JeusPooledConnection {
	protected final ConnectionPoolImpl connectionPool;
	protected final PooledConnection actualPooledConn;
	/**
	 * Null until getActualHandle opens it; set back to null when the handle is really closed, but
	 * left open across logical closes while handle reuse is on.
	 */
	protected Connection connectionHandle; // actual connection in the underlying connection pool

	protected volatile boolean isShared;
	protected boolean isRawConnection;

	/**
	 * Number of logical connections handed out and not yet closed; reaching zero is what lets the
	 * physical handle be closed.
	 */
	private volatile int referenceCount = 0;
	/**
	 * When false, dropping the count to zero leaves the handle open and forced closing throws;
	 * closeConnectionHandleAfterTxCompletion sets it back to true.
	 */
	private volatile boolean closable = true;
	/**
	 * When true, closeActualHandle only restores auto-commit instead of closing; set from the pool
	 * option in the constructor or unconditionally by the caching subclass.
	 */
	private boolean reuseConnectionHandle;
	private volatile boolean shouldForciblyClosed;
	private volatile boolean closed;

	private final JDBCPooledConnectionInfo info;

	protected final long stmtQueryTimeout;

	// Status time tracking: The time for which a Connection has been used
	// 실제 connection은 전혀 사용되지 않은 상태이고 단지 application이 이에 대하여 getConnection 하고
	// close한 경우, 정확하게 useTime을 기록하기 위해서 referenceCount 가 0 일때에 useTime이 증가되도록 한다.
	private long startToUseTime;
	private long lastValidatedTime;

	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jdbc");

	private final DynamicPoolStatsAndInfo stats;

	private volatile ConnectionEventListener connectionEventListener;
	private volatile boolean useForValidationOnly;
	private volatile boolean isAssociatedWithTx;
	private volatile GTID associatedTxId;
	private String dbSessionId;
	private volatile SessionKillTrigger sessionKillTrigger;

	private volatile String connName;
	private boolean initialAutoCommit;

	/**
	 * The info record is added to the stats holder right here, so pool statistics see this
	 * connection from construction until close removes it.
	 */
	AbstractJeusPooledConnection(PooledConnection delegated, String connectionId, ConnectionPoolImpl cp, DynamicPoolStatsAndInfo statHolder, boolean disposable) throws SQLException {
		connectionPool = cp;
		actualPooledConn = delegated;
		stmtQueryTimeout = cp.getConnectionPoolInfo().getStmtQueryTimeout();

		info = new JDBCPooledConnectionInfo(this, connectionId, false, 0, System.currentTimeMillis(), -1, disposable, shouldUseSQLTrace());
		// stat Holder registration
		stats = statHolder;
		stats.addPooledConnectionInfo(info);
		if (cp.getConnectionPoolInfo().isKeepConnectionHandleOpen()) {
			setReuseConnectionHandle(true);
		}
	}

	/* implementation of javax.sql.PooledConnection */
	public Connection getConnection() throws SQLException {
		// DONOT return the actual physical connection handle
		return getJeusConnection();
	}

	/* jeus pooled connection methods */
	public Connection getActualHandle() throws SQLException {
		// The driver's auto-commit mode at first open is kept so that a reused handle can be put
		// back into that mode when it is released.
		if (connectionHandle == null) {
			connectionHandle = actualPooledConn.getConnection();
			initialAutoCommit = connectionHandle.getAutoCommit();
			if (!initialAutoCommit && logger.isLoggable(JeusMessage_JDBC._382_LEVEL)) {
				logger.log(JeusMessage_JDBC._382_LEVEL, JeusMessage_JDBC._382, new Object[]{getDataSourceId()});
			}
		}
		return connectionHandle;
	}

	/**
	 * Example: two logical connections open gives a count of 2; the first close leaves 1 and keeps
	 * the handle, the second leaves 0 and closes it, unless a transaction has made it
	 * non-closable, in which case the close waits for transaction completion.
	 */
	public void closeConnectionHandle(JeusConnection connection) throws SQLException {
		connectionPool.removeConnectionResource(this, connection);
		if (decrementReferenceAndGet() <= 0) {
			if (closable) {
				closeActualHandle();
			}
		}
	}

	/**
	 * Closes only while logical connections are still outstanding; with none, there is nothing to
	 * close and it just logs, and a transaction-bound handle makes it throw.
	 */
	public void closeConnectionHandleForcibly() throws SQLException {
		if (closable) {
			if (getReferenceCount() > 0) {
				closeActualHandle();
			} else {
				logger.log(JeusMessage_JDBC._366_LEVEL, JeusMessage_JDBC._366, this);
			}
		} else {
			throw new SQLException("Connection is not closable; associated transaction is not completed : " + associatedTxId);
		}
	}

	/*
	 * Directly close actual connection handle without any customization
	 */
	public void closeActualHandleDirectly() throws SQLException {
		if (connectionHandle != null) {
			connectionHandle.close();
			connectionHandle = null;
		}
	}

	/**
	 * If logical connections are still open, the handle is left alone and the last
	 * closeConnectionHandle call closes it, now that closable is true again.
	 */
	public void closeConnectionHandleAfterTxCompletion() throws SQLException {
		if (logger.isLoggable(JeusMessage_JDBC._348_LEVEL)) {
			logger.log(JeusMessage_JDBC._348_LEVEL, JeusMessage_JDBC._348, toString());
		}
		setClosable(true);
		if (getReferenceCount() <= 0) {
			closeActualHandle();
		}
	}

	/* assertion: connectionHandle !=null */
	protected void closeActualHandle() throws SQLException {
		assert connectionHandle != null;
		// The count is forced to zero first, so a forced close with outstanding logical
		// connections still leaves a consistent count.
		setReferenceCount(0);

		stats.addToUseTimeStat(startToUseTime);

		// A pooled connection already closed through close() is neither touched nor returned to
		// the pool, though its use time is still recorded.
		if (isClosed()) {
			return;
		}

		try {
			if (reuseConnectionHandle) {
				/*
				 * If reuseConnectionHandle option is enabled, keep the handle open and restore its initial auto-commit mode.
				 */
				if (initialAutoCommit != connectionHandle.getAutoCommit()) {
					connectionHandle.setAutoCommit(initialAutoCommit);
				}
			} else {
				connectionHandle.close();
			}
		} catch (Throwable th) {
			if (!isRawConnection) {
				connectionPool.connectionErrorOccurred(this);
			}
			if (th instanceof SQLException) {
				throw (SQLException) th;
			}
			throw new JeusSQLException(th);
		} finally {
			if (!reuseConnectionHandle) {
				connectionHandle = null;
			}
		}

		// Checked again after the handle work so a pooled connection closed in the meantime is not
		// reported back to the pool.
		if (isClosed()) {
			return;
		}

		// Raw connections are never reported back to the pool.
		if (isRawConnection) {
			return;
		}

		isShared = false;
		connectionPool.connectionClosed(this);
	}

	/**
	 * A no-op when no physical handle is open; rollbackConnectionHandle behaves the same way.
	 */
	public void commitConnectionHandle() throws SQLException {
		if (connectionHandle != null) {
			connectionHandle.commit();
		}
	}

	public void rollbackConnectionHandle() throws SQLException {
		if (connectionHandle != null) {
			connectionHandle.rollback();
		}
	}

	public void setShared(boolean shared) {
		isShared = shared;
	}

	public boolean isShared() {
		return isShared;
	}

	/**
	 * The closed flag is set before closing the driver connection, so repeated calls return early;
	 * the finally block drops the XA wrapper and the statistics entry even if the driver close
	 * throws.
	 */
	public void close() throws SQLException {
		if (isClosed()) {
			return;
		}

		setClosed(true);
		try {
			actualPooledConn.close();
		} finally {
			xaResourceWrapper = null;
			stats.removePooledConnectionInfo(info);
		}
	}

	/**
	 * Only the most recently added listener is remembered, for the no-argument removal below.
	 */
	public void addConnectionEventListener(ConnectionEventListener listener) {
		actualPooledConn.addConnectionEventListener(listener);
		connectionEventListener = listener;
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		actualPooledConn.removeConnectionEventListener(listener);
		connectionEventListener = null;
	}

	public void removeConnectionEventListener() {
		if (connectionEventListener != null) {
			removeConnectionEventListener(connectionEventListener);
		}
	}

	public XAResource getXAResource() throws SQLException {
		// Throws ClassCastException when the wrapped PooledConnection is not an XAConnection.
		return ((XAConnection)actualPooledConn).getXAResource();
	}

	/* XAResourceWrapper and related option methods */

	protected XAResourceWrapper xaResourceWrapper;

	public XAResourceWrapper getXaResourceWrapper() {
		return xaResourceWrapper;
	}

	public void setXaResourceWrapper(XAResourceWrapper wrapper) {
		xaResourceWrapper = wrapper;
	}

	public boolean isDisposable() {
		return info.isDisposable();
	}

	public void changeToActive() {
		info.compareAndSetIsActive(true);
	}

	public boolean isActive() {
		return info.isActive();
	}

	/**
	 * The boolean from the info record gates destroyPhysicalConnectionForcibly, so the destroy
	 * steps run only when this call reports a successful change.
	 */
	public boolean changeToIdle() {
		return info.compareAndSetIsActive(false);
	}

	public void setLastValidTime(long lastValidatedTime) {
		this.lastValidatedTime = lastValidatedTime;
	}

	public long getLastValidTime() {
		return lastValidatedTime;
	}

	public void incUseCount() {
		info.incUseCount();
	}

	public int getUseCount() {
		return info.getUseCount();
	}

	public long getStateChangedTime() {
		return info.getStateChangedTime();
	}

	public void setStateChangedTime(long time) {
		info.setStateChangedTime(time);
	}

	public void setConnectionId(String id) {
		info.setConnectionId(id);
	}

	public String getConnectionId() {
		return info.getConnectionId();
	}

	public int getGeneration() {
		return info.getGeneration();
	}

	public void setGeneration(int generation) {
		info.setGeneration(generation);
	}

	protected void incrementReferenceCount() {
		// The start time is taken only on the 0 to 1 step, so three overlapping logical
		// connections count as one usage span ending when closeActualHandle runs.
		if (referenceCount == 0) {
			startToUseTime = System.currentTimeMillis();
		}
		referenceCount++;
	}

	protected int decrementReferenceAndGet() {
		return --referenceCount;
	}

	protected void setReferenceCount(int count) {
		referenceCount = count;
	}

	protected int getReferenceCount() {
		return referenceCount;
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	protected boolean isReuseConnectionHandle() {
		return reuseConnectionHandle;
	}

	protected void setReuseConnectionHandle(boolean reuseConnectionHandle) {
		this.reuseConnectionHandle = reuseConnectionHandle;
	}

	public boolean isRawConnection() {
		return isRawConnection;
	}

	public void setRawConnection(boolean rawConnection) {
		this.isRawConnection = rawConnection;
	}

	public boolean shouldForciblyClosed() {
		return shouldForciblyClosed;
	}

	public void setShouldForciblyClosed(boolean shouldForciblyClosed) {
		this.shouldForciblyClosed = shouldForciblyClosed;
	}

	public boolean isClosed() {
		return closed;
	}

	private void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void setConnectionTrace(JeusConnectionImpl jeusConn) {
		info.setConnectionTrace(jeusConn);
	}

	public void unsetConnectionTrace(JeusConnectionImpl jeusConn) {
		info.unsetConnectionTrace(jeusConn);
	}

	public void clearAllConnectionTraces() {
		info.clearAllConnectionTraces();
	}

	@Override
	public String toString() {
		// Built once and cached; a concurrent first call at worst builds the same string twice.
		String name = connName;
		if (name == null) {
			name = "JeusPooledConnection[ID=" + info.getConnectionId() + (info.isDisposable() ? ",disposable" : "") + ",actual=" + actualPooledConn + "]";
			connName = name;
		}

		return name;
	}

	public String getDataSourceId() {
		return connectionPool.getDataSourceId();
	}

	public String getPoolExportName() {
		return connectionPool.getConnectionPoolInfo().getJndiExportName();
	}

	public void setSQLStatement(String sql, long startingTime) {
		info.setSQLStatement(sql, startingTime);
	}

	/* option methods that will be used to determine whether to use a statement wrapper or not */
	public boolean shouldUseStatementWrapper() {
		return connectionPool.getConnectionPoolInfo().shouldUseStatementWrapper();
	}

	public boolean shouldUseSQLTrace() {
		return connectionPool.getConnectionPoolInfo().isSqlTraceEnabled();
	}

	public boolean shouldUseSetAutoCommitTrace() {
		return connectionPool.getConnectionPoolInfo().isUseSetAutoCommitTrace();
	}

	public void setUseForValidationOnly(boolean useForValidationOnly) {
		this.useForValidationOnly = useForValidationOnly;
	}

	public boolean getUseForValidationOnly() {
		return useForValidationOnly;
	}

	public boolean isAssociatedWithTransaction() {
		return isAssociatedWithTx;
	}

	public void setAssociatedTransaction(boolean associated, GTID assosiatedTxId) {
		this.isAssociatedWithTx = associated;
		this.associatedTxId = assosiatedTxId;
	}

	/**
	 * Does nothing when no transaction is associated; otherwise throws if the transaction manager
	 * reports it finished or timed out.
	 */
	public void checkAssociatedTxStatus() throws SQLException {

		if (associatedTxId != null) {
			if (!TMCommonService.isTxAlive(associatedTxId)) {
				throw new SQLException("the associated transaction is already completed: " + associatedTxId);
			} else if (TMCommonService.isTxTimeout(associatedTxId)) {
				throw new SQLException("the associated transaction is already timed out: " + associatedTxId);
			}
		}
	}

	public GTID getAssociatedTxId() {
		return associatedTxId;
	}

	public int getActionOnConnectionLeak() {
		return connectionPool.getConnectionPoolInfo().getActionOnConnectionLeak();
	}

	public void setThreadNameInUse(String name) {
		info.setThreadNameInUse(name);
	}

	@Override
	public void setDatabaseSessionId(String sid) {
		this.dbSessionId = sid;
	}

	@Override
	public void scheduleSessionKillTrigger(long sessionKillTimeout) {
		// Schedules at most one trigger, and only with a known non-empty session id and a positive
		// timeout; a timeout of 0 schedules nothing.
		if (sessionKillTrigger == null && dbSessionId != null && !dbSessionId.equals("") && sessionKillTimeout > 0L) {
			sessionKillTrigger = new SessionKillTrigger();
			ScheduledExecutor.getInstance().schedule(sessionKillTrigger, sessionKillTimeout);
		}
	}

	@Override
	public void cancelSessionKillTrigger() {
		if (sessionKillTrigger != null) {
			sessionKillTrigger.cancel();
			sessionKillTrigger = null;
		}
	}

	public String getThreadNameInUse() {
		return info.getThreadNameInUse();
	}

	/**
	 * A failure to kill the session is only logged so the pool still destroys the connection.
	 */
	public void destroyPhysicalConnectionForcibly() {
		if (changeToIdle()) {
			try {
				killAssociatedDatabaseSession();
			} catch (Throwable th) {
				logger.log(JeusMessage_JDBC._307_LEVEL, JeusMessage_JDBC._307,
						getConnectionId(), th);
			}

			connectionPool.destroyConnectionDirectly(this);
			logger.log(JeusMessage_JDBC._374_LEVEL, JeusMessage_JDBC._374, getConnectionId());
		}
	}

	private void killAssociatedDatabaseSession() throws SQLException {
		// Kills only when the pool uses a DBA data source and a session id is known; the id is
		// cleared afterwards, even without a helper, so a later call does nothing.
		if (!connectionPool.getConnectionPoolInfo().isDbaDataSourceUsed() || dbSessionId == null) {
			return;
		}
		final ConnectionPoolDBAHelper dbaHelper = connectionPool.getDbaHelper();
		if (dbaHelper != null) {
			dbaHelper.killDatabaseSession(dbSessionId);
		}
		dbSessionId = null;
	}

	private class SessionKillTrigger extends ScheduleTask {
		@Override
		public void run() {
			// If the connection has already gone idle before the timeout, the trigger does
			// nothing.
			if (isActive()) {
				// even though the database session killing operation success, the corresponding connection HAS to be destroyed
				setShouldForciblyClosed(true);

				try {
					// Kill errors are logged rather than thrown, so they do not escape into the
					// scheduler thread.
					killAssociatedDatabaseSession();
				} catch (Throwable th) {
					logger.log(JeusMessage_JDBC._307_LEVEL, JeusMessage_JDBC._307,
							getConnectionId(), th);
				}
			}
		}

	}
}
