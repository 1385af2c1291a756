package jeus.sessionmanager;

/**
 * Start and stop of a session manager or of one of its replication parts.
 */
public interface LifeCycle {
    void start(Object... args) throws Throwable;

    void stop(Object... args) throws Throwable;

    boolean isRunning();
}
