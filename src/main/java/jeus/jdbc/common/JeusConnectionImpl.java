/*
 * Wraps a vendor connection from a pooled physical connection so that each call first checks that
 * this handle and the physical connection are still usable. Statement creation, commit,
 * setAutoCommit and savepoints also require the physical connection's transaction to be live.
 * Statements get the pool's fetch size and a query timeout capped by the transaction's remaining
 * time, and may be wrapped together with this handle. Commit, rollback and setAutoCommit(true) are
 * refused while the physical connection is in a global transaction. close and abort each mark the
 * handle closed once and take it off the invocation stack; close then returns the physical
 * connection, and abort destroys it.
 */
package jeus.jdbc.common;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import jeus.connector.pool.PhysicalConnectionInfo;
import jeus.connector.pool.PhysicalConnectionPool;
import jeus.jdbc.connectionpool.JDBCPhysicalConnection;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jdbc.stmt.StatementWrapper;
import jeus.server.InvocationStack;
import jeus.server.ResourceLeakManager;
import jeus.transaction.TransactionImpl;
import jeus.transaction.TxHelper;
import jeus.util.trace.ManagedResource;

/**
 * The connection handle an application gets from a pooled data source. It works on the vendor
 * connection of a physical connection, which it gives back to the pool when closed; while the
 * physical connection is in a global transaction, the application cannot commit, roll back or
 * switch on auto-commit itself, and statements run no longer than the transaction has left.
 * Until it is closed, the handle is one of the resources of the invocation it was handed out in,
 * which the pool's action on a connection leak (else the server's) handles when that invocation
 * ends.
 */
public class JeusConnectionImpl implements Connection, ManagedResource {
	/**
	 * The vendor connection that every delegating method calls; this class never calls its close.
	 */
	protected final Connection actualConn;
	/**
	 * Source of the connection id and of the closed and transaction state, and the target of close
	 * and abort.
	 */
	protected final JDBCPhysicalConnection pc;
	/**
	 * Pool settings read on each call, such as fetch size, statement timeout and the trace flags,
	 * so changes made at run time reach handles already handed out.
	 */
	protected final JDBCConnectionPoolInfo poolInfo;
	/** Statements are handed out as StatementWrapper proxies. */
	protected boolean shouldUseStatementWrapper;
	/**
	 * Built once in the constructor and used in every error message and in toString.
	 */
	protected String handleName;
	/**
	 * Volatile so that a close on one thread is seen by checkStatus on another; once true, it is
	 * never reset.
	 */
	private volatile boolean closed;
	/** The invocations of the thread the handle was handed out on. */
	private final InvocationStack invocationStack = ResourceLeakManager.getCurrentStack();

	/**
	 * The invocation stack is captured from the constructing thread, but the handle is not yet
	 * among that invocation's resources; joinInvocation adds it.
	 */
	public JeusConnectionImpl(Connection c, JDBCPhysicalConnection pc) throws SQLException {
		this.actualConn = c;
		this.pc = pc;
		this.poolInfo = pc.getConnectionPoolInfo();
		shouldUseStatementWrapper = poolInfo.shouldUseStatementWrapper();
		// Example: hash 1a2b and connection id 7 give "JeusConnection@1a2b[PHY_ID=7,actual=...]",
		// where the last part is the vendor connection's toString.
		handleName = "JeusConnection@" + Integer.toHexString(hashCode()) + "[PHY_ID=" + getConnectionId() + ",actual="
				+ actualConn + "]";
	}

	public String getConnectionId() {
		return pc.getConnectionId();
	}

	public JDBCPhysicalConnection getPhysicalConnection() {
		return pc;
	}

	/**
	 * @param checkClosed fail when this handle is closed
	 * @param checkTransaction fail when the transaction of the physical connection has completed
	 *            or timed out
	 */
	public void checkStatus(boolean checkClosed, boolean checkTransaction) throws SQLException {
		// Whether this handle is closed is tested only when asked, but a destroyed physical
		// connection fails every call that comes through here.
		if (checkClosed && closed) {
			throw new SQLException(handleName + " has been closed.");
		}
		if (pc.isClosed()) {
			throw new SQLException("The physical connection of " + handleName + " has been destroyed.");
		}
		if (checkTransaction) {
			// Left to the physical connection, which throws when its transaction has completed or
			// timed out.
			pc.checkAssociatedTxStatus();
		}
	}

	/**
	 * Gives the statement the smaller of the configured statement timeout and what the
	 * transaction of the physical connection has left.
	 */
	protected void checkAndApplyRemainingTXTimeout(Statement statement) throws SQLException {
		// Rounds the configured milliseconds up to whole seconds: 1500 ms gives 2, 1 ms gives 1,
		// and 0 stays 0, which JDBC reads as no limit.
		int timeout = (int) ((poolInfo.getStmtQueryTimeout() + 999) / 1000);
		TransactionImpl tx = TxHelper.getTransactionManager().getTransaction();
		// The cap applies only when the physical connection is itself tied to a transaction; a
		// thread transaction it is not in leaves the configured timeout alone.
		if (tx != null && pc.isAssociatedWithTransaction()) {
			long left = tx.getRemainingTime();
			// A transaction already out of time fails statement creation instead of giving a
			// timeout of 0, which would mean no limit.
			if (left <= 0) {
				throw new SQLException("The transaction " + tx + " of " + handleName + " has timed out.");
			}
			// Example: 2500 ms left gives 3 s; with a configured 10 s the statement gets 3, and
			// with a configured 0 it also gets 3, since 0 is replaced.
			int txTimeout = (int) ((left + 999) / 1000);
			if (timeout == 0 || txTimeout < timeout) {
				timeout = txTimeout;
			}
		}
		// Always set, even when it is 0.
		statement.setQueryTimeout(timeout);
	}

	/** With SQL trace on, records the SQL on the physical connection's monitoring info. */
	public void traceSQL(String sql) {
		if (poolInfo.isSqlTraceEnabled()) {
			pc.getPhysicalConnectionInfo().setSqlStatement(sql);
		}
	}

	private <T extends Statement> T prepare(T statement) throws SQLException {
		// A fetch size that is not positive leaves the driver's default.
		if (poolInfo.getStatementFetchSize() > 0) {
			statement.setFetchSize(poolInfo.getStatementFetchSize());
		}
		// The transaction's remaining time is read when the statement is created, not when it
		// runs.
		checkAndApplyRemainingTXTimeout(statement);
		return statement;
	}

	private Statement wrap(Statement statement) throws SQLException {
		prepare(statement);
		// The settings go on the vendor statement before any wrapping, and the caller gets the
		// wrapper or the bare statement.
		return shouldUseStatementWrapper ? StatementWrapper.wrap(statement, this) : statement;
	}

	private PreparedStatement wrap(PreparedStatement statement, String sql) throws SQLException {
		prepare(statement);
		// The SQL is handed to the wrapper along with the statement.
		return shouldUseStatementWrapper ? StatementWrapper.wrap(statement, this, sql) : statement;
	}

	private void checkNotInGlobalTransaction(String operation) throws SQLException {
		// Decided by the physical connection's association, not by the calling thread's
		// transaction.
		if (pc.isAssociatedWithTransaction()) {
			throw new SQLException(operation + " is not allowed on " + handleName + " in a global transaction.");
		}
	}

	public Statement createStatement() throws SQLException {
		// Checking the transaction here means a handle whose transaction has completed or timed
		// out cannot start new statements.
		checkStatus(true, true);
		return wrap(actualConn.createStatement());
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		checkStatus(true, true);
		return wrap(actualConn.createStatement(resultSetType, resultSetConcurrency));
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		checkStatus(true, true);
		return wrap(actualConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		checkStatus(true, true);
		return wrap(actualConn.prepareStatement(sql), sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		checkStatus(true, true);
		return wrap(actualConn.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		checkStatus(true, true);
		return wrap(actualConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		checkStatus(true, true);
		return wrap(actualConn.prepareStatement(sql, autoGeneratedKeys), sql);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		checkStatus(true, true);
		return wrap(actualConn.prepareStatement(sql, columnIndexes), sql);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		checkStatus(true, true);
		return wrap(actualConn.prepareStatement(sql, columnNames), sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		checkStatus(true, true);
		// Goes through the PreparedStatement overload of wrap and casts its result back to
		// CallableStatement.
		return (CallableStatement) wrap(actualConn.prepareCall(sql), sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		checkStatus(true, true);
		return (CallableStatement) wrap(actualConn.prepareCall(sql, resultSetType, resultSetConcurrency), sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		checkStatus(true, true);
		return (CallableStatement) wrap(actualConn.prepareCall(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability), sql);
	}

	public String nativeSQL(String sql) throws SQLException {
		// Translating SQL touches no transaction state, so only the handle and the physical
		// connection are checked.
		checkStatus(true, false);
		return actualConn.nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkStatus(true, true);
		// Turning auto-commit off is allowed at any time; only turning it on is refused in a
		// global transaction, because in JDBC that commits the work in progress.
		if (autoCommit) {
			checkNotInGlobalTransaction("setAutoCommit(true)");
		}
		// Appends rather than replaces: each call adds a line with the new value and the calling
		// stack to the connection trace.
		if (poolInfo.isConnectionTraceEnabled() && poolInfo.isUseSetAutoCommitTrace()) {
			PhysicalConnectionInfo info = pc.getPhysicalConnectionInfo();
			String trace = info.getConnectionTrace();
			// A null trace counts as empty, so the first entry starts with a line break.
			info.setConnectionTrace((trace == null ? "" : trace) + "\nsetAutoCommit(" + autoCommit + ")"
					+ PhysicalConnectionPool.getConnectionTraceAsString(new Throwable(), 1));
		}
		actualConn.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException {
		checkStatus(true, false);
		return actualConn.getAutoCommit();
	}

	public void commit() throws SQLException {
		checkStatus(true, true);
		// Runs after checkStatus, so a closed handle is reported as closed rather than as being in
		// a transaction.
		checkNotInGlobalTransaction("commit");
		actualConn.commit();
	}

	public void rollback() throws SQLException {
		// Unlike commit, rollback does not fail merely because the transaction has completed or
		// timed out; only the association with a global transaction blocks it.
		checkStatus(true, false);
		checkNotInGlobalTransaction("rollback");
		actualConn.rollback();
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		checkStatus(true, false);
		checkNotInGlobalTransaction("rollback");
		actualConn.rollback(savepoint);
	}

	/**
	 * Gives the handle back; the physical connection goes back to the pool with its last handle.
	 */
	public void close() throws SQLException {
		// A repeated close, or a close after abort, returns at once, so the physical connection is
		// not given back again.
		if (closed) {
			return;
		}
		closed = true;
		// Leaves the invocation first, so the leak handling at the end of the invocation no longer
		// sees this handle.
		invocationStack.removeResource(this);
		pc.closeConnectionHandle();
	}

	/** The invocation has ended with the handle open. */
	public void forceClose() throws SQLException {
		// Takes the same path as close, so a leaked handle gives its physical connection back to
		// the pool instead of destroying it.
		close();
	}

	public int getActionOnLeak() {
		// Read from the pool info on each call, so a changed setting applies to handles already
		// handed out.
		return poolInfo.getActionOnConnectionLeak();
	}

	/** Joins the resources of the current invocation, which it leaves when it is closed. */
	public void joinInvocation() {
		// The constructor does not do this; without it, the invocation's leak handling does not
		// see the handle.
		invocationStack.addResource(this);
	}

	public boolean isClosed() throws SQLException {
		// True after close or abort, and also once the physical connection is closed, even if this
		// handle was never closed.
		return closed || pc.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		checkStatus(true, false);
		return actualConn.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		checkStatus(true, false);
		actualConn.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException {
		checkStatus(true, false);
		return actualConn.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException {
		checkStatus(true, false);
		actualConn.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException {
		checkStatus(true, false);
		return actualConn.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		checkStatus(true, false);
		actualConn.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException {
		checkStatus(true, false);
		return actualConn.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		checkStatus(true, false);
		return actualConn.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		checkStatus(true, false);
		actualConn.clearWarnings();
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		checkStatus(true, false);
		return actualConn.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		checkStatus(true, false);
		actualConn.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException {
		checkStatus(true, false);
		actualConn.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException {
		checkStatus(true, false);
		return actualConn.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException {
		checkStatus(true, true);
		return actualConn.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		checkStatus(true, true);
		return actualConn.setSavepoint(name);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		checkStatus(true, false);
		actualConn.releaseSavepoint(savepoint);
	}

	public Clob createClob() throws SQLException {
		checkStatus(true, false);
		return actualConn.createClob();
	}

	public Blob createBlob() throws SQLException {
		checkStatus(true, false);
		return actualConn.createBlob();
	}

	public NClob createNClob() throws SQLException {
		checkStatus(true, false);
		return actualConn.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		checkStatus(true, false);
		return actualConn.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException {
		// A closed handle is reported invalid without asking the driver.
		return !isClosed() && actualConn.isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// There is no status check here: checkStatus throws a plain SQLException, which this
		// signature cannot pass on, so the vendor connection alone decides.
		actualConn.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		actualConn.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException {
		checkStatus(true, false);
		return actualConn.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException {
		checkStatus(true, false);
		return actualConn.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		checkStatus(true, false);
		return actualConn.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		checkStatus(true, false);
		return actualConn.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException {
		checkStatus(true, false);
		actualConn.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		checkStatus(true, false);
		return actualConn.getSchema();
	}

	/**
	 * Ends the physical connection itself: it is destroyed instead of going back to the pool.
	 */
	public void abort(Executor executor) throws SQLException {
		// Like close, this does nothing on a closed handle, so an abort after close cannot destroy
		// a physical connection that has already gone back to the pool.
		if (closed) {
			return;
		}
		closed = true;
		invocationStack.removeResource(this);
		// The executor argument is not used here.
		pc.destroyPhysicalConnectionForcibly();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		checkStatus(true, false);
		actualConn.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		checkStatus(true, false);
		return actualConn.getNetworkTimeout();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// The handle answers for its own types first, such as Connection or ManagedResource; any
		// other interface is passed on to the vendor connection.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return actualConn.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || actualConn.isWrapperFor(iface);
	}

	@Override
	public String toString() {
		// The name fixed at construction, including the hash code of that moment.
		return handleName;
	}
}
