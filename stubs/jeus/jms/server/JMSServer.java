/*
 * Stand-in for the JMS engine, a whole engine that is absent from this build. The server creates
 * its engines by name; this one serves nothing and only logs its life cycle.
 */
package jeus.jms.server;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.server.JeusEngine;

/**
 * The JMS engine of a server.
 */
public class JMSServer implements JeusEngine {
	private static final Logger logger = Logger.getLogger("jeus.jms");

	private String name;

	/**
	 * @param arguments the engine name (server name, "_", engine type) first
	 */
	public void createEngine(List<String> arguments) {
		name = arguments.get(0);
		logger.log(Level.INFO, "{0}: the JMS engine is not part of this build; it serves nothing.", name);
	}

	public void startEngine() {
		logger.log(Level.FINE, "{0} started", name);
	}

	public void notifyServerShutdown() {
		logger.log(Level.FINE, "{0} notified of the shutdown", name);
	}

	public void blockNewRequests() {
		logger.log(Level.FINE, "{0} blocks new requests", name);
	}

	/**
	 * @return the whole timeout, as nothing is left to wait for
	 */
	public long stopEngine(long timeout) {
		logger.log(Level.FINE, "{0} stopped", name);
		return timeout;
	}

	public void destroyEngine() {
		logger.log(Level.FINE, "{0} destroyed", name);
	}
}
