package jeus.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of a pool, named "namePrefix-N", daemon or not as given. Subclasses choose the
 * Thread class through createThread.
 */
public class ThreadPoolThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final boolean daemon;
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public ThreadPoolThreadFactory(String namePrefix, boolean daemon) {
        this.namePrefix = namePrefix;
        this.daemon = daemon;
    }

    public Thread newThread(Runnable r) {
        Thread thread = createThread(r, namePrefix + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }

    protected Thread createThread(Runnable r, String name) {
        return new Thread(r, name);
    }
}
