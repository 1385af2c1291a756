package jeus.util;

/**
 * Handles a command that a jeus.util.ThreadPoolExecutor does not take.
 */
public interface RejectedExecutionHandler {
    void rejectedExecution(Runnable r, ThreadPoolExecutor executor);
}
