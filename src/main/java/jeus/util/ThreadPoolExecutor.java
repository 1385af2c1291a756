package jeus.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.util.logging.JeusLogger;

/**
 * The server's thread pool. The workers run on a java.util.concurrent.ThreadPoolExecutor; this
 * class adds the hooks its subclasses use (wrapCommandBeforeExecution, beforeGettingTask, reject),
 * a rejection handler typed on this class, per-thread information for management, and a checker
 * that finds threads running one task longer than the max stuck thread time and handles them as
 * the StuckThreadHandlingActionType says.
 */
public class ThreadPoolExecutor extends AbstractExecutorService {
    private static final Logger logger = JeusLogger.getLogger("jeus.threadpool");

    /**
     * One daemon thread runs the stuck-thread checks of every pool, so a pool whose own threads
     * are all stuck is still checked.
     */
    private static final ScheduledThreadPoolExecutor stuckThreadCheckers =
            new ScheduledThreadPoolExecutor(1, new ThreadPoolThreadFactory("StuckThreadChecker", true));

    static {
        stuckThreadCheckers.setRemoveOnCancelPolicy(true);
    }

    private static final int RUNNING = 0, STUCK = 1, REPLACED = 2, FINISHED = 3;

    private final Pool pool;
    private final RejectedExecutionHandler handler;
    private final Set<Thread> workers = ConcurrentHashMap.newKeySet();
    private final Map<Thread, RunningTask> runningTasks = new ConcurrentHashMap<Thread, RunningTask>();

    /**
     * Stuck threads the pool no longer counts: core and max of the inner pool are raised by this
     * many, and the getters and setters hide it.
     */
    private int replacedThreads;
    private ScheduledFuture<?> stuckThreadChecker;

    public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                              RejectedExecutionHandler handler) {
        this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler,
                0, StuckThreadHandlingActionType.ACTION_NONE, 0);
    }

    public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue, final ThreadFactory threadFactory,
                              RejectedExecutionHandler handler, long maxStuckThreadTime,
                              StuckThreadHandlingActionType stuckThreadHandlingAction, long stuckThreadCheckPeriod) {
        if (threadFactory == null || handler == null) {
            throw new NullPointerException();
        }
        this.handler = handler;
        this.pool = new Pool(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                r -> threadFactory.newThread(() -> runWorker(r)),
                (r, executor) -> reject(r));
        startStuckThreadChecker(maxStuckThreadTime, stuckThreadHandlingAction, stuckThreadCheckPeriod);
    }

    public void execute(Runnable command) {
        if (command == null) {
            throw new NullPointerException();
        }
        pool.execute(wrapCommandBeforeExecution(command));
    }

    /**
     * Hook run in the submitting thread. The returned command is what is queued and what
     * beforeExecute, afterExecute and reject receive. Returns the command itself here.
     */
    protected Runnable wrapCommandBeforeExecution(Runnable command) {
        return command;
    }

    /**
     * Hook run in a worker thread when it starts and each time it is about to take its next task.
     * Does nothing here.
     */
    protected void beforeGettingTask(Thread t) {
    }

    /**
     * Hook run in worker thread t before it runs r. Does nothing here.
     */
    protected void beforeExecute(Thread t, Runnable r) {
    }

    /**
     * Hook run in the worker thread after r, with what r threw or null. Does nothing here.
     */
    protected void afterExecute(Runnable r, Throwable t) {
    }

    /**
     * Called for a command the pool does not take (full or shut down). Hands it to the handler.
     */
    protected void reject(Runnable command) {
        handler.rejectedExecution(command, this);
    }

    /**
     * Restarts the checker with new settings. A time or period of zero or less stops it.
     */
    public synchronized void startStuckThreadChecker(final long maxStuckThreadTime,
                                                     final StuckThreadHandlingActionType action, long checkPeriod) {
        if (stuckThreadChecker != null) {
            stuckThreadChecker.cancel(false);
            stuckThreadChecker = null;
        }
        if (maxStuckThreadTime > 0 && checkPeriod > 0 && action != null && !pool.isShutdown()) {
            stuckThreadChecker = stuckThreadCheckers.scheduleWithFixedDelay(
                    () -> checkStuckThreads(maxStuckThreadTime, action), checkPeriod, checkPeriod, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Each task is handled once, on the first check that finds it past maxStuckThreadTime.
     */
    private void checkStuckThreads(long maxStuckThreadTime, StuckThreadHandlingActionType action) {
        long now = System.currentTimeMillis();
        for (Map.Entry<Thread, RunningTask> entry : runningTasks.entrySet()) {
            RunningTask task = entry.getValue();
            long runningTime = now - task.startTime;
            if (runningTime <= maxStuckThreadTime) {
                continue;
            }
            if (action == StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE) {
                // Under the lock, so the worker's finishTask undoes the raise only after it is made.
                synchronized (this) {
                    if (!task.state.compareAndSet(RUNNING, REPLACED)) {
                        continue;
                    }
                    replaceThreads(1);
                }
            } else if (!task.state.compareAndSet(RUNNING, STUCK)) {
                continue;
            }
            Thread thread = entry.getKey();
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "The thread [" + thread.getName() + "] of " + this + " has run the task "
                        + task.task + " for " + runningTime + " ms, longer than the max stuck thread time "
                        + maxStuckThreadTime + " ms. Action: " + action);
            }
            if (action == StuckThreadHandlingActionType.ACTION_INTERRUPT) {
                thread.interrupt();
            }
        }
    }

    /**
     * Raises (or lowers back) core and max of the inner pool, in the order its checks allow.
     */
    private synchronized void replaceThreads(int delta) {
        replacedThreads += delta;
        if (delta > 0) {
            pool.setMaximumPoolSize(pool.getMaximumPoolSize() + delta);
            pool.setCorePoolSize(pool.getCorePoolSize() + delta);
            pool.prestartCoreThread();
        } else {
            pool.setCorePoolSize(pool.getCorePoolSize() + delta);
            pool.setMaximumPoolSize(pool.getMaximumPoolSize() + delta);
        }
    }

    private void runWorker(Runnable worker) {
        Thread thread = Thread.currentThread();
        workers.add(thread);
        try {
            beforeGettingTask(thread);
            worker.run();
        } finally {
            finishTask(thread);
            workers.remove(thread);
        }
    }

    private void finishTask(Thread thread) {
        RunningTask task = runningTasks.remove(thread);
        if (task != null && task.state.getAndSet(FINISHED) == REPLACED) {
            replaceThreads(-1);
        }
    }

    /**
     * With stackTrace set, each entry also carries the thread's current stack.
     */
    public List<ThreadInfo> getThreadInfoList(boolean stackTrace) {
        List<ThreadInfo> list = new ArrayList<ThreadInfo>();
        long now = System.currentTimeMillis();
        for (Thread thread : workers) {
            RunningTask task = runningTasks.get(thread);
            list.add(new ThreadInfo(thread.getId(), thread.getName(), thread.getState().name(),
                    task == null ? null : String.valueOf(task.task), task == null ? -1 : now - task.startTime,
                    task != null && task.state.get() != RUNNING,
                    stackTrace ? getStackTrace(thread.getId(), thread, null) : null));
        }
        return list;
    }

    public List<ThreadInfo> getThreadInfoList() {
        return getThreadInfoList(false);
    }

    /**
     * Interrupts the worker with that id; a worker running a task only if mayInterruptIfRunning.
     */
    public void interruptWorker(long threadId, boolean mayInterruptIfRunning) {
        Thread thread = findWorker(threadId);
        if (thread != null && (mayInterruptIfRunning || !runningTasks.containsKey(thread))) {
            thread.interrupt();
        }
    }

    /**
     * Stack of the worker given, or else of the worker with that id; null if there is none. The
     * thread's name goes to threadName[0] when an array is given.
     */
    public StackTraceElement[] getStackTrace(long threadId, Thread thread, String[] threadName) {
        if (thread == null) {
            thread = findWorker(threadId);
            if (thread == null) {
                return null;
            }
        }
        if (threadName != null && threadName.length > 0) {
            threadName[0] = thread.getName();
        }
        return thread.getStackTrace();
    }

    private Thread findWorker(long threadId) {
        for (Thread thread : workers) {
            if (thread.getId() == threadId) {
                return thread;
            }
        }
        return null;
    }

    public void shutdown() {
        startStuckThreadChecker(0, null, 0);
        pool.shutdown();
    }

    public List<Runnable> shutdownNow() {
        startStuckThreadChecker(0, null, 0);
        return pool.shutdownNow();
    }

    public boolean isShutdown() {
        return pool.isShutdown();
    }

    public boolean isTerminated() {
        return pool.isTerminated();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return pool.awaitTermination(timeout, unit);
    }

    public int prestartAllCoreThreads() {
        return pool.prestartAllCoreThreads();
    }

    public boolean remove(Runnable task) {
        return pool.remove(task);
    }

    public BlockingQueue<Runnable> getQueue() {
        return pool.getQueue();
    }

    public long getKeepAliveTime(TimeUnit unit) {
        return pool.getKeepAliveTime(unit);
    }

    public void setKeepAliveTime(long time, TimeUnit unit) {
        pool.setKeepAliveTime(time, unit);
    }

    public boolean allowsCoreThreadTimeOut() {
        return pool.allowsCoreThreadTimeOut();
    }

    public void allowCoreThreadTimeOut(boolean value) {
        pool.allowCoreThreadTimeOut(value);
    }

    public synchronized int getCorePoolSize() {
        return pool.getCorePoolSize() - replacedThreads;
    }

    /**
     * A core size above the maximum raises the maximum with it, so core and max can be set in
     * either order.
     */
    public synchronized void setCorePoolSize(int corePoolSize) {
        int core = corePoolSize + replacedThreads;
        if (core > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(core);
        }
        pool.setCorePoolSize(core);
    }

    public synchronized int getMaximumPoolSize() {
        return pool.getMaximumPoolSize() - replacedThreads;
    }

    public synchronized void setMaximumPoolSize(int maximumPoolSize) {
        pool.setMaximumPoolSize(maximumPoolSize + replacedThreads);
    }

    public int getActiveCount() {
        return pool.getActiveCount();
    }

    public int getPoolSize() {
        return pool.getPoolSize();
    }

    public long getTaskCount() {
        return pool.getTaskCount();
    }

    public long getCompletedTaskCount() {
        return pool.getCompletedTaskCount();
    }

    public int getLargestPoolSize() {
        return pool.getLargestPoolSize();
    }

    /**
     * A task as it runs in a worker: its start time and whether the checker has handled it.
     */
    private static final class RunningTask {
        final Runnable task;
        final long startTime = System.currentTimeMillis();
        final AtomicInteger state = new AtomicInteger(RUNNING);

        RunningTask(Runnable task) {
            this.task = task;
        }
    }

    /**
     * The inner pool. It records the running task for the checker and calls this class's hooks.
     */
    private final class Pool extends java.util.concurrent.ThreadPoolExecutor {
        Pool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
             ThreadFactory threadFactory, java.util.concurrent.RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        protected void beforeExecute(Thread t, Runnable r) {
            runningTasks.put(t, new RunningTask(r));
            ThreadPoolExecutor.this.beforeExecute(t, r);
        }

        protected void afterExecute(Runnable r, Throwable t) {
            Thread thread = Thread.currentThread();
            try {
                ThreadPoolExecutor.this.afterExecute(r, t);
            } finally {
                finishTask(thread);
            }
            // A task that threw ends its worker, which then takes no further task.
            if (t == null) {
                beforeGettingTask(thread);
            }
        }
    }

    /**
     * Rejects by throwing RejectedExecutionException.
     */
    public static class AbortPolicy implements RejectedExecutionHandler {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            throw new RejectedExecutionException("Task " + r + " rejected from " + e);
        }
    }
}
