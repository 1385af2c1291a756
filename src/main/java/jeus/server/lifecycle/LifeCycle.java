package jeus.server.lifecycle;

/**
 * Something that is started and stopped as a whole. start runs only on a stopped instance and stop
 * only on a running one.
 */
public interface LifeCycle {

    void start(Object... args) throws Throwable;

    void stop(Object... args) throws Throwable;

    boolean isRunning();

    boolean isStopped();
}
