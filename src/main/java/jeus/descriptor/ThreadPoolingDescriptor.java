/*
 * Immutable thread-pool settings for a server, assembled through the nested Builder and checked by
 * validate. The Builder leaves every numeric value at zero and the action type at null until set,
 * and build copies them without any check. validate applies range rules only when the pool is not
 * shared.
 */
package jeus.descriptor;

import java.io.Serializable;

import jeus.util.JeusException;
import jeus.util.StuckThreadHandlingActionType;

/**
 * {@code ThreadPoolingDescriptor} holds attribute of thread-pooling of server
 */
public class ThreadPoolingDescriptor implements Serializable {

	private static final long serialVersionUID = 8019998968900546647L;

	/**
	 * Fixed when the Builder is constructed; the no-argument Builder makes it true.
	 */
	private final boolean useShared;
	private final int reservedThreadNum;
	private final int minSize;
	private final int maxSize;
	private final int queueSize;
	private final long keepAliveTime;
	private final long maxStuckThreadTime;
	private final long stuckThreadCheckPeriod;
	private final StuckThreadHandlingActionType stuckActionType;

	private ThreadPoolingDescriptor(Builder builder) {
		this.useShared = builder.useShared;
		this.reservedThreadNum = builder.reservedThreadNum;
		this.minSize = builder.minSize;
		this.maxSize = builder.maxSize;
		this.queueSize = builder.queueSize;
		this.keepAliveTime = builder.keepAliveTime;
		this.maxStuckThreadTime = builder.maxStuckThreadTime;
		this.stuckThreadCheckPeriod = builder.stuckThreadCheckPeriod;
		this.stuckActionType = builder.stuckActionType;
	}

	/**
	 * Each build call copies the builder's current values into a new descriptor, so one builder
	 * can produce several descriptors.
	 */
	public static class Builder {
		private final boolean useShared;
		private int reservedThreadNum;
		private int minSize;
		private int maxSize;
		private int queueSize;
		private long keepAliveTime;
		private long maxStuckThreadTime;
		private long stuckThreadCheckPeriod;
		private StuckThreadHandlingActionType stuckActionType;

		public Builder() {
			this(true);
		}

		public Builder(boolean useShared) {
			this.useShared = useShared;
		}

		public Builder reservedThreadNum(int val) {
			this.reservedThreadNum = val;
			return this;
		}

		public Builder minSize(int val) {
			this.minSize = val;
			return this;
		}

		public Builder maxSize(int val) {
			this.maxSize = val;
			return this;
		}

		public Builder queueSize(int val) {
			this.queueSize = val;
			return this;
		}

		public Builder keepAliveTime(long val) {
			this.keepAliveTime = val;
			return this;
		}

		public Builder maxStuckThreadTime(long val) {
			this.maxStuckThreadTime = val;
			return this;
		}

		/**
		 * This period is copied as given; validate never checks it.
		 */
		public Builder setStuckThreadCheckPeriod(long val) {
			this.stuckThreadCheckPeriod = val;
			return this;
		}

		public Builder stuckActionType(StuckThreadHandlingActionType val) {
			this.stuckActionType = val;
			return this;
		}

		public ThreadPoolingDescriptor build() {
			return new ThreadPoolingDescriptor(this);
		}
	}

	public boolean isUseShared() {
		return useShared;
	}

	public int getReservedThreadNum() {
		return reservedThreadNum;
	}

	public int getMinSize() {
		return minSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public long getKeepAliveTime() {
		return keepAliveTime;
	}

	public long getMaxStuckThreadTime() {
		return maxStuckThreadTime;
	}

	public long getStuckThreadCheckPeriod() {
		return stuckThreadCheckPeriod;
	}

	public StuckThreadHandlingActionType getStuckActionType() {
		return stuckActionType;
	}

	/**
	 * A shared pool is not checked at all. Otherwise a builder made with false and no maxSize call
	 * fails the first check, because maxSize is still 0; with minSize 10 and maxSize 5 the first
	 * check passes and the second throws. stuckThreadCheckPeriod and stuckActionType are never
	 * checked.
	 */
	public void validate() throws JeusException {
		if (!useShared) {
			if (minSize < 0 || maxSize < 1 || maxStuckThreadTime < 0 || keepAliveTime < 0 || reservedThreadNum < 0 ||
					queueSize < 0) {
				throw new JeusException("Negative integer or zero (max-size) is not allowed in thread-pool " +
						"configuration.");
			}

			// Equal sizes pass, so minSize 4 with maxSize 4 is accepted.
			if (minSize > maxSize) {
				throw new JeusException("min-size (" + minSize + ") of thread-pool cannot exceed" +
						" max-size (" + maxSize + ")");
			}
		}
	}
}
