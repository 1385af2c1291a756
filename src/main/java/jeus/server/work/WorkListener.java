package jeus.server.work;

/**
 * Hears how a scheduled Work goes. The calls come on the scheduling thread (accepted, rejected)
 * or on the thread that runs the work (started, completed).
 */
public interface WorkListener {

	void workAccepted(WorkEvent event);

	void workRejected(WorkEvent event);

	void workStarted(WorkEvent event);

	void workCompleted(WorkEvent event);
}
