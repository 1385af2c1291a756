/*
 * Stand-in for the message bridge, a JMS tool, which is absent from this build. The server's
 * service list names it; it is not started on boot, and starting it is refused.
 */
package jeus.bridge;

import jeus.server.service.JeusLifeCycleService;
import jeus.util.JeusException;

/**
 * The service that forwards messages between JMS destinations (the domain's message-bridge).
 */
public class MessageBridgeService implements JeusLifeCycleService {
	private static final MessageBridgeService instance = new MessageBridgeService();

	private volatile boolean startOnBoot;

	public static MessageBridgeService getInstance() {
		return instance;
	}

	public String getServiceName() {
		return "MessageBridgeService";
	}

	public void startService() throws JeusException {
		throw new JeusException("The message bridge is not part of this build.");
	}

	public void stopService() throws JeusException {
		throw new JeusException("The message bridge is not part of this build.");
	}

	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}
}
