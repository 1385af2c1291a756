package jeus.management.j2ee.statistics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

/**
 * The statistics of one managed object, by name. Reading them first tells the listener, then
 * copies every statistic.
 */
public class StatsHolder {
	private final Map<String, StatisticHolder> statistics = new LinkedHashMap<String, StatisticHolder>();
	private volatile StatisticListener listener;

	public synchronized void setStatistic(StatisticHolder holder) {
		statistics.put(holder.getStatisticName(), holder);
	}

	public void setStatisticListener(StatisticListener listener) {
		this.listener = listener;
	}

	public Stats toValueObject() {
		StatisticListener current = listener;
		if (current != null) {
			current.beforeStatistic();
		}
		Map<String, Statistic> values = new LinkedHashMap<String, Statistic>();
		synchronized (this) {
			for (StatisticHolder holder : statistics.values()) {
				values.put(holder.getStatisticName(), holder.toValueObject());
			}
		}
		return new Values(values);
	}

	/**
	 * The statistics as read at one time.
	 */
	public static class Values implements Stats, Serializable {
		private final Map<String, Statistic> statistics;

		Values(Map<String, Statistic> statistics) {
			this.statistics = statistics;
		}

		/** The same statistics, for a subclass that reads them under a narrower interface. */
		Values(Stats values) {
			this(((Values) values).statistics);
		}

		public Statistic getStatistic(String name) {
			return statistics.get(name);
		}

		public String[] getStatisticNames() {
			return statistics.keySet().toArray(new String[statistics.size()]);
		}

		public Statistic[] getStatistics() {
			return statistics.values().toArray(new Statistic[statistics.size()]);
		}
	}
}
