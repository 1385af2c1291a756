/*
 * Stand-in for the console tool's command executor, which is absent from this build. The server's
 * service list names it; it is not started on boot, and starting it is refused.
 */
package jeus.tool.console.executor;

import jeus.server.service.JeusLifeCycleService;
import jeus.util.JeusException;

/**
 * Runs the commands of the administration console in the server.
 */
public class ConsoleExecutor implements JeusLifeCycleService {
	private static final ConsoleExecutor instance = new ConsoleExecutor();

	private volatile boolean startOnBoot;

	public static ConsoleExecutor getInstance() {
		return instance;
	}

	public String getServiceName() {
		return "ConsoleExecutor";
	}

	public void startService() throws JeusException {
		throw new JeusException("The console tool is not part of this build.");
	}

	public void stopService() throws JeusException {
		throw new JeusException("The console tool is not part of this build.");
	}

	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}
}
