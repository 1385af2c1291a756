/*
 * A serializable snapshot of one pool worker, built by ThreadPoolExecutor.getThreadInfoList from
 * the worker thread and its running task. toString renders it as one status line, optionally
 * followed by the thread's stack.
 */
package jeus.util;

import java.io.Serializable;

/**
 * A view of one worker thread of a thread pool, as handed to management clients.
 */
public class ThreadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long threadId;
    private final String threadName;
    private final String state;
    private final String task;
    private final long runningTime;
    /**
     * Set by getThreadInfoList when the stuck-thread checker has already handled the task, whether
     * it marked it stuck or replaced it.
     */
    private final boolean stuck;
    private final StackTraceElement[] stackTrace;

    /**
     * task is null and runningTime -1 for an idle thread; stackTrace may be null.
     */
    public ThreadInfo(long threadId, String threadName, String state, String task, long runningTime,
                      boolean stuck, StackTraceElement[] stackTrace) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.state = state;
        this.task = task;
        this.runningTime = runningTime;
        this.stuck = stuck;
        this.stackTrace = stackTrace;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(threadId).append("] ").append(threadName).append(' ').append(state);
        // For an idle thread the running time and stuck flag are not printed; a busy one reads
        // like "[12] w-3 RUNNABLE running job for 5000 ms (stuck)".
        if (task == null) {
            sb.append(" idle");
        } else {
            sb.append(" running ").append(task).append(" for ").append(runningTime).append(" ms");
            if (stuck) {
                sb.append(" (stuck)");
            }
        }
        // Each stack frame goes on its own tab-indented line.
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                sb.append("\n\tat ").append(element);
            }
        }
        return sb.toString();
    }
}
