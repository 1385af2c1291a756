package jeus.server.work;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * A named thread pool that runs Work and reports each one's progress to a WorkListener.
 */
public interface ManagedThreadPool extends ExecutorService {

	WorkItem schedule(Work work);

	/**
	 * The listener, which may be null, hears accepted, rejected, started and completed.
	 */
	WorkItem schedule(Work work, WorkListener workListener);

	boolean waitForAll(Collection<WorkItem> workItems, long timeout_ms);

	Collection<WorkItem> waitForAny(Collection<WorkItem> workItems, long timeout_ms);
}
