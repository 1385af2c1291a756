package jeus.sessionmanager;

/**
 * Base of a {@link LifeCycle}: doStart runs only when stopped and doStop only when running. A
 * hook that throws leaves the state as it was.
 */
public abstract class LifeCycleSupport implements LifeCycle {
    private volatile boolean running;

    protected abstract void doStart(Object[] args) throws Throwable;

    protected abstract void doStop(Object[] args) throws Throwable;

    public final synchronized void start(Object... args) throws Throwable {
        if (running) {
            return;
        }
        doStart(args);
        running = true;
    }

    public final synchronized void stop(Object... args) throws Throwable {
        if (!running) {
            return;
        }
        doStop(args);
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
