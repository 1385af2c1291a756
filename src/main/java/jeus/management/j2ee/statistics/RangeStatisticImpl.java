/*
 * Tracks a current value with water marks that set updates on every change, with no lock of its
 * own; RangeStatisticHolder serializes the calls.
 */
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.RangeStatistic;

/**
 * A current value with the highest and lowest values it has had.
 */
public class RangeStatisticImpl extends StatisticImpl implements RangeStatistic {
	private long current;
	private long highWaterMark;
	private long lowWaterMark;

	public RangeStatisticImpl(String name, String unit, String description) {
		super(name, unit, description);
	}

	public void set(long value) {
		current = value;
		highWaterMark = Math.max(highWaterMark, value);
		lowWaterMark = Math.min(lowWaterMark, value);
		sampled();
	}

	/**
	 * Goes through set so the marks and sample time follow: current 4 becomes 5 and the high mark
	 * becomes at least 5.
	 */
	public void increase() {
		set(current + 1);
	}

	public void decrease() {
		set(current - 1);
	}

	public long getCurrent() {
		return current;
	}

	public long getHighWaterMark() {
		return highWaterMark;
	}

	public long getLowWaterMark() {
		return lowWaterMark;
	}
}
