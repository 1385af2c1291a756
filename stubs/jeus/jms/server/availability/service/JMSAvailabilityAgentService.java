/*
 * Stand-in for the JMS engine's availability agent, which is absent from this build. The server's
 * service list names it; it is not started on boot, and starting it is refused.
 */
package jeus.jms.server.availability.service;

import jeus.server.service.JeusLifeCycleService;
import jeus.util.JeusException;

/**
 * The agent that watches the availability of the JMS engine's servers.
 */
public class JMSAvailabilityAgentService implements JeusLifeCycleService {
	private static final JMSAvailabilityAgentService instance = new JMSAvailabilityAgentService();

	private volatile boolean startOnBoot;

	public static JMSAvailabilityAgentService getInstance() {
		return instance;
	}

	public String getServiceName() {
		return "JMSAvailabilityAgentService";
	}

	public void startService() throws JeusException {
		throw new JeusException("The JMS engine is not part of this build.");
	}

	public void stopService() throws JeusException {
		throw new JeusException("The JMS engine is not part of this build.");
	}

	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}
}
