package jeus.ejb.ejbserver;

/**
 * A thread that runs a remote call into a bean container, as the blocked-thread monitor sees it:
 * the thread, the identity hash code of the container and the time the call began. The thread
 * waits for its ticket until it is set active.
 */
public class EJBThread {
	private final Thread thread;
	private final int containerHashCode;
	private final long startTime;
	private volatile boolean active;

	public EJBThread(Thread thread, int containerHashCode, long startTime) {
		this.thread = thread;
		this.containerHashCode = containerHashCode;
		this.startTime = startTime;
	}

	public long getThreadId() {
		return thread.getId();
	}

	public int getContainerHashCode() {
		return containerHashCode;
	}

	public void setThreadStateToActive() {
		active = true;
	}

	public void interrupt() {
		thread.interrupt();
	}

	/**
	 * The thread's current stack, one frame a line.
	 */
	public String getStackTrace() {
		StringBuilder sb = new StringBuilder(thread.toString()).append('\n');
		for (StackTraceElement e : thread.getStackTrace()) {
			sb.append("\tat ").append(e).append('\n');
		}
		return sb.toString();
	}

	public EJBThreadInfo getThreadInfo() {
		return new EJBThreadInfo(thread.getId(), thread.getName(), startTime,
				System.currentTimeMillis() - startTime, active);
	}
}
