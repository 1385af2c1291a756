/*
 * Declares an engine's lifecycle operations, from creation with arguments to a timed stop and
 * destroy.
 */
package jeus.server;

import java.util.List;

public interface JeusEngine {
	void createEngine(List<String> arguments) throws Exception;

	void startEngine() throws Exception;
	
	void notifyServerShutdown();
	
	void blockNewRequests();

	long stopEngine(long timeout);

	void destroyEngine();
}
