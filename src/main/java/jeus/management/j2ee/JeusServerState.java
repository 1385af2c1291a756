package jeus.management.j2ee;

/**
 * The life cycle state of this server. The names are the labels the DAS keeps in
 * ManagedServerState, and the server reports its state to the DAS and the launcher by name.
 */
public enum JeusServerState {
	SHUTDOWN, STARTING, STANDBY, RUNNING, SUSPENDING, SUSPENDED, RESUMING, SHUTTING_DOWN;

	/**
	 * A server that is starting or shutting down is not up.
	 */
	public boolean isServiceUp() {
		return this == STANDBY || this == RUNNING || this == SUSPENDING || this == SUSPENDED || this == RESUMING;
	}

	public boolean isRunning() {
		return this == RUNNING;
	}

	public boolean isStandby() {
		return this == STANDBY;
	}

	public boolean isSuspended() {
		return this == SUSPENDED;
	}

	public boolean isShuttingDown() {
		return this == SHUTTING_DOWN;
	}

	public boolean isShutdown() {
		return this == SHUTDOWN;
	}
}
