package jeus.util;

/**
 * A time budget in milliseconds that several waits draw on in turn. check() takes off the time
 * passed since the budget was made or last checked and returns what is left, which may be zero or
 * less; leftTime() returns that remainder without looking at the clock.
 */
public class LeftTime {
	private long leftTime;
	private long lastCheckNanos = System.nanoTime();

	public LeftTime(long leftTimeMillis) {
		this.leftTime = leftTimeMillis;
	}

	/**
	 * A budget of 0 means no limit.
	 */
	public static LeftTime getInfiniteLeftTimeIfLeftTimeIsZero(long leftTimeMillis) {
		return new LeftTime(leftTimeMillis == 0 ? Long.MAX_VALUE : leftTimeMillis);
	}

	public synchronized long leftTime() {
		return leftTime;
	}

	public synchronized long check() {
		long now = System.nanoTime();
		leftTime -= (now - lastCheckNanos) / 1000000;
		// the part of a millisecond not taken off is kept for the next check
		lastCheckNanos = now - (now - lastCheckNanos) % 1000000;
		return leftTime;
	}
}
