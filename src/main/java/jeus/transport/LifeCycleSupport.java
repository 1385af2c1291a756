/*
 * Runs a start, pre-stop and stop state machine around subclass hooks. Each public transition is
 * synchronized, checks the current state, sets an in-progress state, calls the matching do-hook
 * and then sets the finished state. Any Throwable from a hook sets FAILED and is rethrown. FAILED
 * counts as stopped, so a failed object can be started again, while stop on it returns at once
 * without calling doStop.
 */
package jeus.transport;

import jeus.util.logging.JeusLogger;

public abstract class LifeCycleSupport implements LifeCycle {

	private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io.lifecycle");

	/**
	 * Volatile so the unsynchronized is-methods see the latest transition made under the lock.
	 */
	private transient volatile LifeCycleStates state = LifeCycleStates.STOPPED;

	protected abstract void doStart(Object... args) throws Throwable;

	protected abstract void doPreStop(Object... args) throws Throwable;

	protected abstract void doStop(Object... args) throws Throwable;

	@Override
	public final synchronized void start(Object... args) throws Throwable {
		// Start proceeds only from STOPPED or FAILED; a second start on a running object is
		// silently ignored.
		if (!isStopped()) {
			return;
		}

		try {
			state = LifeCycleStates.STARTING;
			doStart(args);
			state = LifeCycleStates.STARTED;
		} catch (Throwable t) {
			logger.fine(String.format("%s [%s] had been failed to start", getClass().getSimpleName(), toString()));
			state = LifeCycleStates.FAILED;
			throw t;
		}
	}

	@Override
	public void start() throws Throwable {
		// Passes an empty array so doStart never sees null args from this path.
		start(new Object[0]);
	}

	@Override
	public final synchronized void preStop(Object... args) throws Throwable {
		if (!isRunning()) {
			return;
		}

		try {
			state = LifeCycleStates.PRESTOPPING;
			doPreStop(args);
			state = LifeCycleStates.PRESTOPPED;
		} catch (Throwable t) {
			logger.fine(String.format("%s [%s] had been failed to pre-stop", getClass().getSimpleName(), toString()));
			state = LifeCycleStates.FAILED;
			throw t;
		}
	}

	@Override
	public void preStop() throws Throwable {
		preStop(new Object[0]);
	}

	@Override
	public final synchronized void stop(Object... args) throws Throwable {
		// Stop proceeds from STARTED, STARTING or PRESTOPPED. If the object is still running,
		// preStop runs first, and a preStop failure leaves the state FAILED and skips doStop.
		if (!isRunning() && !isPreStopped()) {
			return;
		}

		if (isRunning()) {
			preStop();
		}

		try {
			state = LifeCycleStates.STOPPING;
			doStop(args);
			state = LifeCycleStates.STOPPED;
		} catch (Throwable t) {
			logger.fine(String.format("%s [%s] had been failed to stop", getClass().getSimpleName(), toString()));
			state = LifeCycleStates.FAILED;
			throw t;
		}
	}

	@Override
	public void stop() throws Throwable {
		stop(new Object[0]);
	}

	@Override
	public boolean isRunning() {
		return state == LifeCycleStates.STARTED || state == LifeCycleStates.STARTING;
	}

	@Override
	public boolean isStarting() {
		return state == LifeCycleStates.STARTING;
	}

	@Override
	public boolean isStarted() {
		return state == LifeCycleStates.STARTED;
	}

	@Override
	public boolean isPreStopping() {
		return state == LifeCycleStates.PRESTOPPING;
	}

	@Override
	public boolean isPreStopped() {
		return state == LifeCycleStates.PRESTOPPED;
	}

	@Override
	public boolean isStopping() {
		return state == LifeCycleStates.STOPPING;
	}

	@Override
	public boolean isStopped() {
		return state == LifeCycleStates.STOPPED || state == LifeCycleStates.FAILED;
	}

	@Override
	public boolean isFailed() {
		return state == LifeCycleStates.FAILED;
	}

	@Override
	public LifeCycleStates getState() {
		return state;
	}
}
