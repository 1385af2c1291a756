/*
 * Lists the lifecycle states of a managed server, each with the text toString returns, plus
 * predicates that group them.
 */
package jeus.server.admin;

public enum ManagedServerState {
	/**
	 * NOT_STARTED prints as "SHUTDOWN", the same text as SHUTDOWN, and isShutdown treats both as
	 * shut down.
	 */
	NOT_STARTED("SHUTDOWN"), STARTING("STARTING"), RESUMING("RESUMING"), STANDBY("STANDBY"), RUNNING("RUNNING"), SUSPENDING("SUSPENDING"), SUSPENDED("SUSPENDED"), SHUTTING_DOWN("SHUTTING_DOWN"), SHUTDOWN("SHUTDOWN"), FAILURE_SUSPECTED("FAILURE_SUSPECTED"), FAILED("FAILED"), UNKNOWN("UNKNOWN");

	private final String state;

	ManagedServerState(String state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return state;
	}

	public boolean isServiceUp() {
		// STARTING, SHUTTING_DOWN, the failure states and UNKNOWN are not counted as up.
		return isStandby() || isRunning() || isSuspended() || isResuming() || isSuspending();
	}

	public boolean isStarting() {
		return this.equals(STARTING);
	}

	public boolean isStandby() {
		return this.equals(STANDBY);
	}

	public boolean isRunning() {
		return this.equals(RUNNING);
	}

	public boolean isSuspending() {
		return this.equals(SUSPENDING);
	}

	public boolean isResuming() {
		return this.equals(RESUMING);
	}

	public boolean isSuspended() {
		return this.equals(SUSPENDED);
	}

	public boolean isShutdown() {
		return this.equals(SHUTDOWN) || this.equals(NOT_STARTED);
	}

	public boolean isFailed() {
		return this.equals(FAILED);
	}

	public boolean isFailureSuspected() {
		return this.equals(FAILURE_SUSPECTED);
	}

	public boolean possibleToStart() {
		// A start is allowed from NOT_STARTED, SHUTDOWN, FAILURE_SUSPECTED or FAILED, and from no
		// other state.
		return isShutdown() || isFailureSuspected() || isFailed();
	}

	public boolean isUnkown() {
		return this.equals(UNKNOWN);
	}
}
