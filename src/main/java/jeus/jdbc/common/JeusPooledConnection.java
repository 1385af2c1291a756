package jeus.jdbc.common;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;

import jeus.transaction.GTID;
import jeus.transaction.resources.XAResourceWrapper;

/**
 * A pooled XA connection that tracks its open handles, pool state, transaction association and
 * database session.
 */
public interface JeusPooledConnection extends XAConnection {
	int NEWLY_CREATED_CONNECTION = -1;
	
	XAResourceWrapper getXaResourceWrapper();

	/* config */
	void setXaResourceWrapper(XAResourceWrapper wrapper);

	// attributes of each polled connection

	void changeToActive();

	/**
	 * Returns whether the active flag was changed to idle by this call.
	 */
	boolean changeToIdle();

	/**
	 * whether to be a disposable one which must be destroyed after being closed
	 * if this is true, when closing the connection, the pooled connection should be destroyed instead of returned back
	 * <p>
	 * e.g.) the lifetime connection, the connection which has not been returned to the pool for a long time
	 *
	 * @return true if maintained temporarily. false otherwise.
	 */
	boolean isDisposable();

	void setGeneration(int generation);

	boolean isActive();

	/* getting the number of times this connection is used */
	int getUseCount();

	void incUseCount();

	/* getting the time at which allocated or deallocated */
	long getStateChangedTime();

	void setStateChangedTime(long time);

	/* connectionId: primary key */
	void setConnectionId(String id);

	String getConnectionId();

	int getGeneration();

	/*
	 * whether or not the pooled connection is shared by multiple connection group instances
	 */
	void setShared(boolean shared);

	boolean isShared();

	/**
	 * When false, releasing the last handle keeps the physical handle open until
	 * closeConnectionHandleAfterTxCompletion.
	 */
	void setClosable(boolean closable);

	/**
	 * Called once per logical handle. Only the last one releases the physical handle.
	 */
	void closeConnectionHandle(JeusConnection connection) throws SQLException;

	void closeConnectionHandleAfterTxCompletion() throws SQLException;

	/**
	 * Closes the physical handle without touching reference counts or returning to the pool.
	 */
	void closeActualHandleDirectly() throws SQLException;

	void commitConnectionHandle() throws SQLException;

	void rollbackConnectionHandle() throws SQLException;

	JeusConnectionImpl getJeusConnection() throws SQLException;

	Connection getActualHandle() throws SQLException;

	boolean isRawConnection();

	void setRawConnection(boolean rawConnection);

	boolean shouldForciblyClosed();

	void setShouldForciblyClosed(boolean shouldForciblyClosed);

	boolean isClosed();

	void setConnectionTrace(JeusConnectionImpl jeusConn);

	void unsetConnectionTrace(JeusConnectionImpl jeusConn);

	void clearAllConnectionTraces();

	// connection validation(health check)

	void setLastValidTime(long lastValidatedTime);

	long getLastValidTime();

	void removeConnectionEventListener();

	boolean getUseForValidationOnly();

	void setUseForValidationOnly(boolean useForValidationOnly);

	void setAssociatedTransaction(boolean associated, GTID assosiatedTxId);

	/* set the thread name that has allocated this to track leaks */
	void setThreadNameInUse(String name);

	// for a connection from a DBaware connection pool
	void setDatabaseSessionId(String sid);

	/**
	 * Does nothing without a non-empty session id or with a timeout of 0 or less. At most one
	 * trigger is pending at a time.
	 */
	void scheduleSessionKillTrigger(long sessionKillTimeout);

	public void cancelSessionKillTrigger();

}
