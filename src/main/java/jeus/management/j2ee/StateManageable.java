package jeus.management.j2ee;

/**
 * A managed object with a run state that can be started, with the state values of JSR-77.
 */
public interface StateManageable {
	int STARTING = 0;
	int RUNNING = 1;
	int STOPPING = 2;
	int STOPPED = 3;
	int FAILED = 4;

	int getstate();

	/**
	 * Starts the object together with the objects it holds.
	 */
	void startRecursive() throws Exception;
}
