package jeus.server.work;

/**
 * What a WorkListener receives: the event type (1 accepted, 2 rejected, 3 started, 4 completed),
 * the work item and, for a work that failed, the exception.
 */
public class WorkEvent {

	private final int type;

	private final WorkItem workItem;

	private final WorkException exception;

	public WorkEvent(int type, WorkItem workItem) {
		this(type, workItem, null);
	}

	public WorkEvent(int type, WorkItem workItem, WorkException exception) {
		this.type = type;
		this.workItem = workItem;
		this.exception = exception;
	}

	/**
	 * Null unless the work failed; the cause is what the work threw.
	 */
	public WorkException getException() {
		return exception;
	}

	public String toString() {
		return "WorkEvent[" + type + ", " + workItem + "]";
	}
}
