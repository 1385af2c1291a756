/*
 * Builds thread pool executors from a single shared factory instance, so every static creation
 * method funnels into the overridable createThreadPoolExecutorInternal. Each public overload fills
 * in whatever it does not take (keep-alive time, daemon flag, queue, thread factory, rejection
 * handler) from the protected defaults below. The internal method then corrects out-of-range sizes
 * and null parts before building the executor and starting its core threads. Swapping the shared
 * instance with setPooledExecutorFactory changes how all later pools are built, but does not
 * affect pools already created.
 */
package jeus.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jeus.util.properties.JeusThreadPoolProperties;

public class PooledExecutorFactory {
    protected static final long DEFAULT_KEEP_ALIVE_TIME = JeusThreadPoolProperties.THREAD_KEEP_ALIVE_TIME;
    protected static final int DEFAULT_QUEUE_SIZE = JeusThreadPoolProperties.THREAD_POOL_QUEUE_SIZE;
    /**
     * Fallback used when the requested maximum is zero or negative.
     */
    protected static final int DEFAULT_MAX_POOL_SIZE = 20;

    /**
     * Shared instance that every static createThreadPoolExecutor overload delegates to.
     */
    private static PooledExecutorFactory executorFactory = new PooledExecutorFactory();

    public static Executor createThreadPoolExecutor(String name, int maxPoolSize) {
        // The core size is derived from the maximum, so a maximum of 50 gives 5 core threads;
        // threads are daemon and the queue has the default capacity.
        return executorFactory.createThreadPoolExecutorInternal(name, getDefaultInitCoreSize(maxPoolSize), maxPoolSize,
                DEFAULT_KEEP_ALIVE_TIME, true,
                newDefaultBlockingQueue(DEFAULT_QUEUE_SIZE),
                newDefaultThreadFactory(name, true), newDefaultRejectionHandler());
    }

    public static Executor createThreadPoolExecutor(String name, int corePoolSize, int maxPoolSize, long keepAliveTime) {
        return executorFactory.createThreadPoolExecutorInternal(name, corePoolSize,
                maxPoolSize, keepAliveTime, true, newDefaultBlockingQueue(DEFAULT_QUEUE_SIZE),
                newDefaultThreadFactory(name, true), newDefaultRejectionHandler());
    }

    public static Executor createThreadPoolExecutor(String name, int corePoolSize, int maxPoolSize, long keepAliveTime,
                                                    boolean daemon) {
        return executorFactory.createThreadPoolExecutorInternal(name, corePoolSize,
                maxPoolSize, keepAliveTime, daemon, newDefaultBlockingQueue(DEFAULT_QUEUE_SIZE),
                newDefaultThreadFactory(name, daemon), newDefaultRejectionHandler());
    }

    public static ExecutorService createThreadPoolExecutor(String name, int corePoolSize, int maxPoolSize,
                                                           RejectedExecutionHandler handler) {
        return executorFactory.createThreadPoolExecutorInternal(name, corePoolSize,
                maxPoolSize, DEFAULT_KEEP_ALIVE_TIME, true,
                newDefaultBlockingQueue(DEFAULT_QUEUE_SIZE),
                newDefaultThreadFactory(name, true), handler);
    }

    public static ExecutorService createThreadPoolExecutor(String name, int corePoolSize, int maxPoolSize, int queueSize,
                                                           RejectedExecutionHandler handler) {
        return executorFactory.createThreadPoolExecutorInternal(name, corePoolSize, maxPoolSize, DEFAULT_KEEP_ALIVE_TIME,
                true, newDefaultBlockingQueue(queueSize), newDefaultThreadFactory(name, true),
                handler);
    }

    public static ExecutorService createThreadPoolExecutor(String name, int corePoolSize, int maxPoolSize,
                                                           BlockingQueue<Runnable> queue,
                                                           RejectedExecutionHandler handler) {
        return executorFactory.createThreadPoolExecutorInternal(name, corePoolSize, maxPoolSize, DEFAULT_KEEP_ALIVE_TIME,
                true, queue, newDefaultThreadFactory(name, true), handler);
    }

    /**
     * Replacing this lets a subclass override createThreadPoolExecutorInternal for all pools
     * created afterwards.
     */
    public static void setPooledExecutorFactory(PooledExecutorFactory factory) {
        executorFactory = factory;
    }

    protected ExecutorService createThreadPoolExecutorInternal(String name, int corePoolSize, int maxPoolSize,
                                                               long keepAliveTime, boolean daemon, BlockingQueue<Runnable> queue,
                                                               ThreadFactory threadFactory,
                                                               RejectedExecutionHandler handler) {
        // Raising the maximum to match the core size comes first, so core 5 with max 3 becomes max
        // 5.
        if (corePoolSize > maxPoolSize) {
            maxPoolSize = corePoolSize;
        }
        // Checked after the core adjustment, so core -1 with max 0 leaves max at 0 here, then it
        // becomes 20 and the core below becomes 2; a core of 0 is kept as is.
        if (maxPoolSize <= 0) {
            maxPoolSize = DEFAULT_MAX_POOL_SIZE;
        }
        if (corePoolSize < 0) {
            corePoolSize = getDefaultInitCoreSize(maxPoolSize);
        }
        // The keep-alive value is interpreted as milliseconds by the constructor call below.
        if (keepAliveTime < 0) {
            keepAliveTime = DEFAULT_KEEP_ALIVE_TIME;
        }

        if (queue == null) {
            queue = newDefaultBlockingQueue(DEFAULT_QUEUE_SIZE);
        }

        if (threadFactory == null) {
            // The daemon flag is only used when a thread factory has to be built here; a factory
            // passed in keeps its own setting.
            threadFactory = newDefaultThreadFactory(name, daemon);
        }

        if (handler == null) {
            handler = newDefaultRejectionHandler();
        }

        ThreadPoolExecutor executor =
                new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
                        queue, threadFactory, handler);
        // Core threads are started right away instead of waiting for the first submitted tasks.
        executor.prestartAllCoreThreads();
        return executor;
    }

    /**
     * One tenth of the maximum, clamped to the range 1 to 10: 20 gives 2, 250 gives 10 instead of
     * 25, and 5 gives 1 instead of 0.
     */
    protected static int getDefaultInitCoreSize(int maxPoolSize) {
        int coreSize = maxPoolSize / 10;
        if (coreSize > 10) {
            coreSize = 10;
        } else if (coreSize <= 0) {
            coreSize = 1; // core size min is 1
        }
        return coreSize;
    }

    protected static RejectedExecutionHandler newDefaultRejectionHandler() {
        return new ThreadPoolExecutor.AbortPolicy();
    }

    /**
     * Capacity is fixed by the array-backed queue; a size of zero or less falls back to
     * DEFAULT_QUEUE_SIZE.
     */
    protected static BlockingQueue<Runnable> newDefaultBlockingQueue(int queueSize) {
        if (queueSize <= 0) {
            queueSize = DEFAULT_QUEUE_SIZE;
        }
        return new ArrayBlockingQueue<>(queueSize);
    }

    protected static ThreadFactory newDefaultThreadFactory(String name, boolean daemon) {
        return new ThreadPoolThreadFactory(name, daemon);
    }
}
