package jeus.jdbc.connectionpool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.connector.pool.PhysicalConnection;
import jeus.connector.pool.PhysicalConnectionGroupInfo;
import jeus.jdbc.common.JeusCacheConnection;
import jeus.jdbc.common.JeusConnectionImpl;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jdbc.stmt.PreparedStatementWrapper;
import jeus.jdbc.util.CacheHashtable;
import jeus.transaction.GTID;
import jeus.transaction.TMCommonService;
import jeus.transaction.TransactionImpl;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JDBC;

/**
 * A pooled JDBC connection: the vendor's PooledConnection or XAConnection and the one vendor
 * connection handle its application handles share. The last application handle closed gives the
 * connection back to the pool; the vendor handle is closed then, unless the pool keeps it open (as
 * it does for a statement cache, whose statements belong to it).
 */
public class JDBCPhysicalConnection extends PhysicalConnection {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connectionpool.jdbc");

	private final PooledConnection pooledConnection;
	private final JDBCConnectionPoolInfo poolInfo;
	private final CacheHashtable statementCache;
	private final boolean keepHandleOpen;
	private Connection actualHandle;
	private boolean initialAutoCommit;
	private int referenceCount;
	private long startToUseTime;

	public JDBCPhysicalConnection(ConnectionPoolImpl pool, PhysicalConnectionGroupInfo groupInfo, boolean disposable,
			String connectionId, PooledConnection pooledConnection) {
		super(pool, groupInfo, disposable, connectionId);
		this.pooledConnection = pooledConnection;
		this.poolInfo = pool.getConnectionPoolInfo();
		int cacheSize = poolInfo.getStatementCacheSize();
		statementCache = cacheSize > 0 ? new StatementCache(cacheSize) : null;
		keepHandleOpen = statementCache != null || poolInfo.isKeepConnectionHandleOpen();
	}

	public JDBCConnectionPoolInfo getConnectionPoolInfo() {
		return poolInfo;
	}

	/** The prepared statements cached on this connection, or null without a statement cache. */
	public CacheHashtable getStatementCache() {
		return statementCache;
	}

	/**
	 * A new application handle. The credentials are those of the connection's group, fixed when
	 * the connection was opened; the arguments are not used again.
	 */
	public synchronized Connection getConnection(String user, String password) throws SQLException {
		Connection handle = getActualHandle();
		JeusConnectionImpl connection = statementCache != null ? new JeusCacheConnection(handle, this)
				: new JeusConnectionImpl(handle, this);
		if (referenceCount++ == 0) {
			startToUseTime = System.currentTimeMillis();
		}
		connection.joinInvocation();
		return connection;
	}

	/**
	 * The vendor handle, opened with the configured isolation level and auto-commit mode when
	 * there is none.
	 */
	public synchronized Connection getActualHandle() throws SQLException {
		if (actualHandle == null) {
			Connection handle = pooledConnection.getConnection();
			if (poolInfo.getTransactionIsolation() != -1) {
				handle.setTransactionIsolation(poolInfo.getTransactionIsolation());
			}
			if (poolInfo.isAutoCommitUsed() && !isAssociatedWithTransaction()) {
				handle.setAutoCommit(poolInfo.getAutoCommitValue());
			}
			initialAutoCommit = handle.getAutoCommit();
			actualHandle = handle;
		}
		return actualHandle;
	}

	/** Taken from the pool: no application handle is open, and it is shared with no one yet. */
	synchronized void activate(boolean raw) {
		referenceCount = 0;
		setShared(false);
		setRawConnection(raw);
		changeToActive();
	}

	/**
	 * One application handle has been closed. After the last one, unless a transaction still
	 * holds the connection, the connection goes back to the pool.
	 */
	public void closeConnectionHandle() throws SQLException {
		synchronized (this) {
			if (--referenceCount > 0 || !isHandleClosable()) {
				return;
			}
			referenceCount = 0;
		}
		releaseHandle();
	}

	@Override
	public void closeConnectionHandleAfterTxCompletion() throws SQLException {
		if (logger.isLoggable(JeusMessage_JDBC._348_LEVEL)) {
			logger.log(JeusMessage_JDBC._348_LEVEL, JeusMessage_JDBC._348, this);
		}
		synchronized (this) {
			setHandleClosable(true);
			if (referenceCount > 0) {
				return;
			}
		}
		releaseHandle();
	}

	@Override
	public void closeConnectionHandleForcibly() throws SQLException {
		if (!isHandleClosable()) {
			throw new SQLException("Connection is not closable; associated transaction is not completed : "
					+ getAssociatedTxId());
		}
		synchronized (this) {
			referenceCount = 0;
		}
		releaseHandle();
	}

	private void releaseHandle() throws SQLException {
		((ConnectionPoolImpl) pool).getConnectionPoolStatistics().addToUseTimeStat(
				System.currentTimeMillis() - startToUseTime);
		Connection handle;
		synchronized (this) {
			handle = actualHandle;
			if (!keepHandleOpen) {
				actualHandle = null;
			}
		}
		try {
			if (handle != null && !keepHandleOpen) {
				handle.close();
			} else if (handle != null && !isAssociatedWithTransaction()) {
				if (!handle.getAutoCommit()) {
					handle.rollback();
				}
				if (handle.getAutoCommit() != initialAutoCommit) {
					handle.setAutoCommit(initialAutoCommit);
				}
			}
		} catch (SQLException e) {
			if (isActive()) {
				pool.connectionErrorOccurred(this);
			}
			throw e;
		}
		if (isActive()) {
			pool.connectionClosed(this);
		}
	}

	/**
	 * Fails when the transaction the connection works in has completed or timed out.
	 */
	public void checkAssociatedTxStatus() throws SQLException {
		GTID txId = getAssociatedTxId();
		if (txId != null) {
			if (!TMCommonService.isTxAlive(txId)) {
				throw new SQLException("the associated transaction is already completed: " + txId);
			} else if (TMCommonService.isTxTimeout(txId)) {
				throw new SQLException("the associated transaction is already timed out: " + txId);
			}
		}
	}

	@Override
	protected XAResource getXAResource() throws SQLException {
		return ((XAConnection) pooledConnection).getXAResource();
	}

	/** XA emulation: the connection's local transaction stands for a branch of the transaction. */
	@Override
	public void enlistLocalTransaction(TransactionImpl tx) throws Exception {
		enlist(tx, new LocalXAResource());
	}

	@Override
	protected void destroyActualConnection() throws SQLException {
		if (statementCache != null) {
			ArrayList<Object> statements;
			synchronized (statementCache) {
				statements = new ArrayList<Object>(statementCache.values());
				statementCache.clear();
			}
			for (Object statement : statements) {
				try {
					((PreparedStatementWrapper) statement).closeActually();
				} catch (SQLException ignored) {
				}
			}
		}
		synchronized (this) {
			actualHandle = null;
		}
		pooledConnection.close();
	}

	/**
	 * Statements dropped from the full cache are closed, or, while an application still uses
	 * one, closed when the application closes it.
	 */
	private static class StatementCache extends CacheHashtable {
		private static final long serialVersionUID = -4702311840623917466L;

		StatementCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
			if (!super.removeEldestEntry(eldest)) {
				return false;
			}
			PreparedStatementWrapper statement = (PreparedStatementWrapper) eldest.getValue();
			try {
				if (statement.isClosed()) {
					statement.closeActually();
				} else {
					statement.setCacheEnabled(false);
				}
			} catch (SQLException ignored) {
			}
			return true;
		}
	}

	/**
	 * The XA resource of a connection without XA: start switches auto-commit off, commit and
	 * rollback end the local transaction and switch it back. Nothing is kept for recovery.
	 */
	private class LocalXAResource implements XAResource {
		private Xid current;

		private Connection handle() throws XAException {
			try {
				return getActualHandle();
			} catch (SQLException e) {
				throw xaError(e);
			}
		}

		private XAException xaError(SQLException e) {
			XAException xae = new XAException(XAException.XAER_RMERR);
			xae.initCause(e);
			return xae;
		}

		private void checkCurrent(Xid xid) throws XAException {
			if (current == null || !current.equals(xid)) {
				throw new XAException(XAException.XAER_NOTA);
			}
		}

		public void start(Xid xid, int flags) throws XAException {
			if (flags == TMJOIN || flags == TMRESUME) {
				checkCurrent(xid);
				return;
			}
			try {
				handle().setAutoCommit(false);
			} catch (SQLException e) {
				throw xaError(e);
			}
			current = xid;
		}

		public void end(Xid xid, int flags) throws XAException {
			checkCurrent(xid);
		}

		public int prepare(Xid xid) throws XAException {
			checkCurrent(xid);
			return XA_OK;
		}

		public void commit(Xid xid, boolean onePhase) throws XAException {
			checkCurrent(xid);
			Connection connection = handle();
			try {
				connection.commit();
				connection.setAutoCommit(initialAutoCommit);
			} catch (SQLException e) {
				throw xaError(e);
			} finally {
				current = null;
			}
		}

		public void rollback(Xid xid) throws XAException {
			checkCurrent(xid);
			Connection connection = handle();
			try {
				connection.rollback();
				connection.setAutoCommit(initialAutoCommit);
			} catch (SQLException e) {
				throw xaError(e);
			} finally {
				current = null;
			}
		}

		public void forget(Xid xid) throws XAException {
			throw new XAException(XAException.XAER_NOTA);
		}

		public Xid[] recover(int flag) {
			return new Xid[0];
		}

		public boolean isSameRM(XAResource other) {
			return other == this;
		}

		public int getTransactionTimeout() {
			return 0;
		}

		public boolean setTransactionTimeout(int seconds) {
			return false;
		}
	}
}
