package jeus.connector.pool;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Monitoring state of one physical connection: id, idle or active, use count, when its state last
 * changed and, with connection trace on, where it was last taken. A copy travels to JMX clients
 * without the connection itself.
 */
public class PhysicalConnectionInfo implements Serializable {
	private static final long serialVersionUID = 2310846027409721563L;

	private transient PhysicalConnection physicalConnection;
	private final String connectionId;
	private final boolean disposable;
	private final AtomicBoolean active = new AtomicBoolean(false);
	private volatile int useCount;
	private volatile long stateChangedTime = System.currentTimeMillis();
	private long stateTime;
	private volatile String connectionTrace;
	private volatile String sqlStatement;

	public PhysicalConnectionInfo(PhysicalConnection physicalConnection, String connectionId, boolean disposable) {
		this.physicalConnection = physicalConnection;
		this.connectionId = connectionId;
		this.disposable = disposable;
	}

	public PhysicalConnection getPhysicalConnection() {
		return physicalConnection;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public boolean isDisposable() {
		return disposable;
	}

	public boolean isActive() {
		return active.get();
	}

	/**
	 * Sets the state and stamps the change time.
	 *
	 * @return false when the connection already was in that state
	 */
	public boolean compareAndSetActive(boolean toBeActive) {
		if (!active.compareAndSet(!toBeActive, toBeActive)) {
			return false;
		}
		stateChangedTime = System.currentTimeMillis();
		return true;
	}

	public int getUseCount() {
		return useCount;
	}

	public void incrementUseCount() {
		useCount++;
	}

	public long getStateChangedTime() {
		return stateChangedTime;
	}

	public void setStateChangedTime(long stateChangedTime) {
		this.stateChangedTime = stateChangedTime;
	}

	/** Milliseconds in the current state, as of the last monitoring call. */
	public long getStateTime() {
		return stateTime;
	}

	public void setStateTime(long stateTime) {
		this.stateTime = stateTime;
	}

	public String getConnectionTrace() {
		return connectionTrace;
	}

	public void setConnectionTrace(String connectionTrace) {
		this.connectionTrace = connectionTrace;
	}

	/** JDBC with SQL trace on: the SQL the connection ran last. */
	public String getSqlStatement() {
		return sqlStatement;
	}

	public void setSqlStatement(String sqlStatement) {
		this.sqlStatement = sqlStatement;
	}

	@Override
	public String toString() {
		return connectionId + (isActive() ? "[active " : "[idle ") + stateTime + "ms, used " + useCount + "]";
	}
}
