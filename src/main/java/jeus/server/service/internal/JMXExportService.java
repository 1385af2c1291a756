package jeus.server.service.internal;

import jeus.management.JMXManager;
import jeus.management.JMXManagerException;
import jeus.server.JeusServerException;
import jeus.server.service.JeusLifeCycleService;

/**
 * Exports the server's MBeanServer at boot: its jeusmp connectors, the naming entry clients find
 * them by, and the configured RMI connector and adaptors. Stopping it unexports them.
 */
public class JMXExportService implements JeusLifeCycleService {
	private static final JMXExportService instance = new JMXExportService();

	private volatile boolean startOnBoot = true;

	public static JMXExportService getInstance() {
		return instance;
	}

	public String getServiceName() {
		return JMXExportService.class.getName();
	}

	public void startService() throws JeusServerException {
		try {
			JMXManager.exportJMXManager();
		} catch (JMXManagerException e) {
			throw new JeusServerException(e.getMessage(), e);
		}
	}

	public void stopService() throws JeusServerException {
		try {
			JMXManager.unexportJMXManager();
		} catch (JMXManagerException e) {
			throw new JeusServerException(e.getMessage(), e);
		}
	}

	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}
}
