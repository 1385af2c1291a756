package jeus.connector.metadata;

import jeus.xml.binding.jeusDD.JcaWorkerPoolType;

/**
 * Sizes of the thread pool behind a resource adapter's work manager, read from a worker-pool
 * element. A setting the element leaves out, or a null element, takes the schema's default.
 */
public class WorkerPoolMetadata {
	private final int minSize;
	private final int maxSize;
	private final long keepAliveTime;
	private final int queueSize;
	private final long shutdownTimeout;

	public WorkerPoolMetadata(JcaWorkerPoolType type) {
		if (type == null) {
			type = new JcaWorkerPoolType();
		}
		minSize = type.isSetMin() ? type.getMin() : type.getDefaultMin();
		maxSize = type.isSetMax() ? type.getMax() : type.getDefaultMax();
		keepAliveTime = type.isSetKeepAliveTime() ? type.getKeepAliveTime() : type.getDefaultKeepAliveTime();
		queueSize = type.isSetQueueSize() ? type.getQueueSize() : type.getDefaultQueueSize();
		shutdownTimeout = type.isSetShutdownTimeout() ? type.getShutdownTimeout() : type.getDefaultShutdownTimeout();
	}

	public int getMinSize() {
		return minSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public long getKeepAliveTime() {
		return keepAliveTime;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public long getShutdownTimeout() {
		return shutdownTimeout;
	}
}
