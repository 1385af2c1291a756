/*
 * Hands out component ids in turn from a shared counter, so callers on several threads need no
 * lock. The setter replaces the list with a copy rather than changing it in place, so each
 * selection reads one whole list.
 */
package jeus.jdbc.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The selector of a load-balancing cluster data source: the components in turn.
 */
public class DefaultRoundRobinDataSourceSelector implements DataSourceSelector {
	private volatile List<String> dataSourceIdList = new ArrayList<String>();
	private final AtomicInteger next = new AtomicInteger();

	public void setComponentDataSourceList(List<String> dataSourceIdList) {
		this.dataSourceIdList = new ArrayList<String>(dataSourceIdList);
	}

	public String selectDataSource() {
		List<String> list = dataSourceIdList;
		// The mask clears the sign bit after the counter wraps past Integer.MAX_VALUE, keeping the
		// index non-negative. With three ids, a counter value of 4 gives index 1. An empty list
		// makes the modulo throw ArithmeticException.
		return list.get((next.getAndIncrement() & Integer.MAX_VALUE) % list.size());
	}
}
