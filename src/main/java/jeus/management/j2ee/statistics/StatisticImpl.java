package jeus.management.j2ee.statistics;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;

/**
 * A statistic as clients read it: its name, unit and description, when it started and when it
 * last changed. The subclasses add the values and the calls that change them.
 */
public class StatisticImpl implements Statistic, Serializable, Cloneable {
	private final String name;
	private final String unit;
	private final String description;
	private final long startTime;
	private long lastSampleTime;

	public StatisticImpl(String name, String unit, String description) {
		this.name = name;
		this.unit = unit;
		this.description = description;
		startTime = System.currentTimeMillis();
		lastSampleTime = startTime;
	}

	protected void sampled() {
		lastSampleTime = System.currentTimeMillis();
	}

	/**
	 * A copy that later changes of this statistic do not reach.
	 */
	public StatisticImpl copy() {
		try {
			return (StatisticImpl) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}

	public String getDescription() {
		return description;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getLastSampleTime() {
		return lastSampleTime;
	}
}
