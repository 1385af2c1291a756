/*
 * Stand-in for the web container's management service, which is absent from this build. The
 * server's service list names it; it is not started on boot, and starting it is refused.
 */
package jeus.servlet.management;

import jeus.server.service.JeusLifeCycleService;
import jeus.util.JeusException;

/**
 * The web container's management service (jeusType WebContainerService), which opens and closes
 * the administration web contexts.
 */
public class WebContainerServiceInternal implements JeusLifeCycleService {
	private static final WebContainerServiceInternal instance = new WebContainerServiceInternal();

	private volatile boolean startOnBoot;

	public static WebContainerServiceInternal getInstance() {
		return instance;
	}

	public String getServiceName() {
		return "WebContainerServiceInternal";
	}

	public void startService() throws JeusException {
		throw new JeusException("The web container is not part of this build.");
	}

	public void stopService() throws JeusException {
		throw new JeusException("The web container is not part of this build.");
	}

	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}
}
