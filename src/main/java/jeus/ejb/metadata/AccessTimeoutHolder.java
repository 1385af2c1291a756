package jeus.ejb.metadata;

import java.util.concurrent.TimeUnit;

/**
 * The access timeout of a method: -1 waits as long as it takes, 0 refuses concurrent access.
 */
public class AccessTimeoutHolder {
	private final long timeout;
	private final TimeUnit timeUnit;

	/**
	 * A null unit means milliseconds.
	 */
	public AccessTimeoutHolder(long timeout, TimeUnit timeUnit) {
		this.timeout = timeout;
		this.timeUnit = timeUnit == null ? TimeUnit.MILLISECONDS : timeUnit;
	}

	public long getTimeout() {
		return timeout;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}
}
