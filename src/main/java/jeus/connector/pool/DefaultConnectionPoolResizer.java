package jeus.connector.pool;

/**
 * Shrinks a pool only by the connections that stayed idle over a whole pooling period: the smaller
 * of the idle counts seen at this and at the previous period.
 */
public class DefaultConnectionPoolResizer implements ConnectionPoolResizer {
	private PhysicalConnectionPool pool;
	private int idleAtLastCheck;

	public DefaultConnectionPoolResizer() {
	}

	public DefaultConnectionPoolResizer(PhysicalConnectionPool pool) {
		this.pool = pool;
	}

	public void setConnectionQueue(PhysicalConnectionPool pool) {
		this.pool = pool;
	}

	public void initialize(String connectionPoolId) {
		idleAtLastCheck = pool.getNumberOfIdleConnections();
	}

	public int getSizeToBeShrinked(int minPoolSize, int maxPoolSize, int currentPoolSize) {
		int idle = pool.getNumberOfIdleConnections();
		int size = Math.max(0, Math.min(Math.min(idle, idleAtLastCheck), currentPoolSize - minPoolSize));
		idleAtLastCheck = idle - size;
		return size;
	}

	public void refresh() {
		idleAtLastCheck = 0;
	}

	public void destroy() {
		idleAtLastCheck = 0;
		pool = null;
	}
}
