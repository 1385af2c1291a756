package jeus.io.impl.nio.handler;

import java.io.IOException;

/**
 * Outcome of a non-blocking write: done once its bytes are on the wire, or cancelled with the
 * cause (a timeout or the close of the connection). The timeout counts from creation.
 */
public abstract class FutureWrite {
	protected final Object lock = new Object();
	protected boolean cancelled;
	protected IOException cause;
	protected final long timeout;
	protected final long startTime;

	protected FutureWrite(long timeout) {
		this.timeout = timeout;
		this.startTime = System.currentTimeMillis();
	}

	public abstract FutureWrite done();

	public abstract boolean isDone();

	/**
	 * Returns once the write is done; throws the cause if it was cancelled or timed out.
	 */
	public abstract void waitDone() throws IOException;

	/**
	 * Has no effect on a write that is already done or cancelled.
	 */
	public void cancel(IOException cause) {
		synchronized (lock) {
			if (cancelled || isDone()) {
				return;
			}
			cancelled = true;
			this.cause = cause;
			lock.notifyAll();
		}
	}

	public boolean isCancelled() {
		synchronized (lock) {
			return cancelled;
		}
	}

	public long getTimeout() {
		return timeout;
	}
}
