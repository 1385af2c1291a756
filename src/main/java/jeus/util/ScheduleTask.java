package jeus.util;

import java.util.concurrent.ScheduledFuture;

/**
 * A task body for ScheduledExecutor. When it schedules the task, the executor hands it the future
 * it returns, so the task can be stopped, also from inside its own run, with cancel().
 */
public abstract class ScheduleTask implements Runnable {
    private volatile ScheduledExecutor schedulerExecutor;
    private volatile ScheduledFuture<?> future;

    void setSchedulerExecutor(ScheduledExecutor schedulerExecutor) {
        this.schedulerExecutor = schedulerExecutor;
    }

    void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    /**
     * Stops further runs. A run in progress is not interrupted. Does nothing before the task is
     * scheduled.
     */
    public void cancel() {
        ScheduledFuture<?> future = this.future;
        if (future != null) {
            future.cancel(false);
        }
    }
}
