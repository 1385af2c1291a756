package jeus.server.work;

import java.util.concurrent.TimeUnit;

/**
 * The handle of a scheduled Work, to wait for it or cancel it.
 */
public interface WorkItem extends Comparable {

	/**
	 * Waits until the work has run or is cancelled.
	 */
	Work getResult() throws WorkException;

	/**
	 * As getResult(), but fails with WorkException when the timeout passes first.
	 */
	Work getResult(long timeout, TimeUnit unit) throws WorkException;

	int getStatus();

	void cancel();
}
