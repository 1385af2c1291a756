package jeus.util.trace;

/**
 * A resource (a connection, for example) that the leak manager tracks for the invocation that
 * opened it; its toString names it in leak warnings.
 */
public interface ManagedResource {
	/**
	 * Closes the resource that its user left open.
	 */
	void forceClose() throws Exception;

	/**
	 * The action its own configuration takes when the resource is left open, or
	 * ResourceLeakManager.NOT_SPECIFIED to take the server's.
	 */
	int getActionOnLeak();
}
