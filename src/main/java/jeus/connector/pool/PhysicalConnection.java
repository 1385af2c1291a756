package jeus.connector.pool;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

import jeus.transaction.GTID;
import jeus.transaction.TransactionImpl;
import jeus.transaction.resources.XAResourceWrapper;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_ConnectionPool;

/**
 * One pooled connection to a resource manager and its pool state: idle or active, generation, use
 * count, sharing and transaction association. It registers its monitoring info with the pool when
 * made and removes it when destroyed. Subclasses open handles on the actual connection and close
 * it.
 */
public abstract class PhysicalConnection {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connectionpool");

	protected final PhysicalConnectionPool pool;
	private final PhysicalConnectionGroupInfo groupInfo;
	private final PhysicalConnectionInfo info;
	private final AtomicBoolean closed = new AtomicBoolean(false);

	private volatile int generation = -1;
	private volatile long lastValidTime = System.currentTimeMillis();
	private volatile boolean shared;
	private volatile boolean rawConnection;
	private volatile boolean handleClosable = true;
	private volatile boolean shouldForciblyClosed;
	private volatile boolean usedForValidationOnly;
	private volatile boolean associatedWithTransaction;
	private volatile GTID associatedTxId;
	private volatile TransactionImpl enlistedTransaction;
	private volatile XAResource enlistedXAResource;

	protected PhysicalConnection(PhysicalConnectionPool pool, PhysicalConnectionGroupInfo groupInfo,
			boolean disposable, String connectionId) {
		this.pool = pool;
		this.groupInfo = groupInfo;
		this.info = new PhysicalConnectionInfo(this, connectionId, disposable);
		pool.addPhysicalConnectionInfo(info);
	}

	/** The resource manager's XAResource of this connection. */
	protected abstract XAResource getXAResource() throws Exception;

	/** Enlists a local transaction of this connection in the given JTA transaction. */
	public abstract void enlistLocalTransaction(TransactionImpl tx) throws Exception;

	/** Closes the handle kept open for a transaction, once the transaction has completed. */
	public abstract void closeConnectionHandleAfterTxCompletion() throws Exception;

	/** Closes the open handles at once, so the connection goes back to the pool. */
	public abstract void closeConnectionHandleForcibly() throws Exception;

	/** Closes the actual connection. */
	protected abstract void destroyActualConnection() throws Exception;

	/**
	 * Enlists the resource manager under the pool's id, the name its in-doubt branches are
	 * recovered by.
	 */
	public void enlistXAResource(TransactionImpl tx) throws Exception {
		enlist(tx, new XAResourceWrapper(getXAResource(), pool.getPoolInfo().getConnectionPoolId()));
	}

	protected void enlist(TransactionImpl tx, XAResource xaRes) throws Exception {
		if (!tx.enlistResource(xaRes)) {
			throw new SystemException(tx + " did not enlist " + this);
		}
		enlistedTransaction = tx;
		enlistedXAResource = xaRes;
		if (logger.isLoggable(JeusMessage_ConnectionPool._4_LEVEL)) {
			logger.log(JeusMessage_ConnectionPool._4_LEVEL, JeusMessage_ConnectionPool._4, xaRes, tx);
		}
	}

	/**
	 * Ends the connection's work in a transaction still running and clears its transaction
	 * state, before it goes back to the pool or is destroyed. Whether it is shared is kept: the
	 * pool reads it next.
	 */
	public void cleanup() {
		TransactionImpl tx = enlistedTransaction;
		XAResource xaRes = enlistedXAResource;
		enlistedTransaction = null;
		enlistedXAResource = null;
		if (tx != null) {
			int status = tx.getStatus();
			if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK) {
				try {
					tx.delistResource(xaRes, XAResource.TMSUCCESS);
				} catch (Exception e) {
					logger.log(JeusMessage_ConnectionPool._5_LEVEL, JeusMessage_ConnectionPool._5, this, e);
				}
			}
		}
		setAssociatedWithTransaction(false, null);
		handleClosable = true;
	}

	/**
	 * Closes the actual connection and drops the connection from the pool's monitoring list.
	 */
	public void destroy() throws Exception {
		try {
			destroyActualConnection();
		} finally {
			pool.removePhysicalConnectionInfo(info);
		}
	}

	/**
	 * Destroys a connection in use, whoever holds it; an idle one is left alone.
	 */
	public void destroyPhysicalConnectionForcibly() {
		if (changeToIdle()) {
			pool.destroyConnectionDirectly(this);
		}
	}

	public PhysicalConnectionPool getPool() {
		return pool;
	}

	public PhysicalConnectionGroupInfo getPhysicalConnectionGroupInfo() {
		return groupInfo;
	}

	public PhysicalConnectionInfo getPhysicalConnectionInfo() {
		return info;
	}

	public String getConnectionId() {
		return info.getConnectionId();
	}

	public boolean isDisposable() {
		return info.isDisposable();
	}

	/** @return false when the connection was active already */
	public boolean changeToActive() {
		return info.compareAndSetActive(true);
	}

	/** @return false when the connection was idle or destroyed already */
	public boolean changeToIdle() {
		return info.compareAndSetActive(false);
	}

	public boolean isActive() {
		return info.isActive();
	}

	public boolean isClosed() {
		return closed.get();
	}

	public boolean compareAndSetClosed(boolean expect, boolean update) {
		return closed.compareAndSet(expect, update);
	}

	public int getGeneration() {
		return generation;
	}

	public void setGeneration(int generation) {
		this.generation = generation;
	}

	public int getUseCount() {
		return info.getUseCount();
	}

	public void incrementUseCount() {
		info.incrementUseCount();
	}

	public void setStateChangedTime(long time) {
		info.setStateChangedTime(time);
	}

	public long getLastValidTime() {
		return lastValidTime;
	}

	public void setLastValidTime(long lastValidTime) {
		this.lastValidTime = lastValidTime;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isRawConnection() {
		return rawConnection;
	}

	public void setRawConnection(boolean rawConnection) {
		this.rawConnection = rawConnection;
	}

	public boolean isHandleClosable() {
		return handleClosable;
	}

	public void setHandleClosable(boolean handleClosable) {
		this.handleClosable = handleClosable;
	}

	public boolean shouldForciblyClosed() {
		return shouldForciblyClosed;
	}

	public void setShouldForciblyClosed(boolean shouldForciblyClosed) {
		this.shouldForciblyClosed = shouldForciblyClosed;
	}

	public boolean isUsedForValidationOnly() {
		return usedForValidationOnly;
	}

	public void setUseForValidationOnly(boolean usedForValidationOnly) {
		this.usedForValidationOnly = usedForValidationOnly;
	}

	public boolean isAssociatedWithTransaction() {
		return associatedWithTransaction;
	}

	public GTID getAssociatedTxId() {
		return associatedTxId;
	}

	public void setAssociatedWithTransaction(boolean associated, GTID txId) {
		this.associatedWithTransaction = associated;
		this.associatedTxId = txId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + pool.getPoolInfo().getConnectionPoolId() + ":" + getConnectionId()
				+ (isDisposable() ? ",disposable]" : "]");
	}
}
