/*
 * Checks that turning a StatsHolder into a value object calls the listener once before reading and
 * takes a snapshot, so later changes to the holders do not show in the returned Stats.
 */
package jeus.management.j2ee.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

import org.junit.jupiter.api.Test;

class StatsHolderTest {
	@Test
	void readingTellsTheListenerAndCopiesTheValues() {
		final TimeStatisticHolder time = new TimeStatisticHolder("UseTime", "millisecond", "use");
		final RangeStatisticHolder active = new RangeStatisticHolder("ActiveCount", "thread", "active");
		final AtomicInteger reads = new AtomicInteger();
		StatsHolder holder = new StatsHolder();
		holder.setStatistic(time);
		holder.setStatistic(active);
		holder.setStatisticListener(new StatisticListener() {
			public void beforeStatistic() {
				reads.incrementAndGet();
				active.set(3);
			}
		});
		time.addData(40);
		time.addData(10);

		// The listener runs here, setting ActiveCount to 3 before the values are copied.
		Stats stats = holder.toValueObject();
		time.addData(5);
		active.set(1);

		TimeStatistic t = (TimeStatistic) stats.getStatistic("UseTime");
		assertEquals(2, t.getCount());
		// The two samples, 40 and 10, give count 2, min 10, max 40 and total 50; the later 5 is
		// absent.
		assertEquals(10, t.getMinTime());
		assertEquals(40, t.getMaxTime());
		assertEquals(50, t.getTotalTime());
		assertEquals(3, ((RangeStatistic) stats.getStatistic("ActiveCount")).getHighWaterMark());
		assertEquals(1, reads.get());
	}
}
