package jeus.ejb.ejbserver;

import java.io.Serializable;

/**
 * A snapshot of an EJB thread for management: id, name, when its call began, how long it has run
 * and whether it holds its ticket yet.
 */
public class EJBThreadInfo implements Serializable {
	private final long threadId;
	private final String threadName;
	private final long startTime;
	private final long elapsedTime;
	private final boolean active;

	public EJBThreadInfo(long threadId, String threadName, long startTime, long elapsedTime, boolean active) {
		this.threadId = threadId;
		this.threadName = threadName;
		this.startTime = startTime;
		this.elapsedTime = elapsedTime;
		this.active = active;
	}

	public String toString() {
		return "EJBThread[id=" + threadId + ",name=" + threadName + ",start=" + startTime + ",elapsed="
				+ elapsedTime + ",active=" + active + "]";
	}
}
