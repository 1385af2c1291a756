package jeus.transport;

/**
 * Start, pre-stop and stop of a component, with its state. Arguments are passed to the hooks.
 */
public interface LifeCycle {
	void start(Object... args) throws Throwable;

	void start() throws Throwable;

	void preStop(Object... args) throws Throwable;

	void preStop() throws Throwable;

	void stop(Object... args) throws Throwable;

	void stop() throws Throwable;

	boolean isRunning();

	boolean isStarting();

	boolean isStarted();

	boolean isPreStopping();

	boolean isPreStopped();

	boolean isStopping();

	boolean isStopped();

	boolean isFailed();

	LifeCycleStates getState();
}
