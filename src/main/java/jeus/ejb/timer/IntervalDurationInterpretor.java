package jeus.ejb.timer;

import java.util.Date;

/**
 * The times an interval timer fires: every intervalDuration ms after the last one. A duration of
 * 0 is a single-action timer, which fires once.
 */
public class IntervalDurationInterpretor {
	private final long intervalDuration;

	public IntervalDurationInterpretor(long intervalDuration) {
		this.intervalDuration = intervalDuration;
	}

	public long getIntervalDuration() {
		return intervalDuration;
	}

	/**
	 * The first firing after now that follows the last one, or null for a single-action timer.
	 * Firings missed while the server was down are not made up one by one.
	 */
	public Date getNextTimeout(Date lastTimeout) {
		if (intervalDuration <= 0) {
			return null;
		}
		long next = lastTimeout.getTime() + intervalDuration;
		long now = System.currentTimeMillis();
		if (next < now) {
			next += ((now - next) / intervalDuration + 1) * intervalDuration;
		}
		return new Date(next);
	}
}
