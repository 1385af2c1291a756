package jeus.server.service;

import jeus.util.JeusException;

/**
 * A server service that the server starts at boot, in the order of its service list, and stops
 * at shutdown in the reverse order.
 */
public interface JeusLifeCycleService {
	/**
	 * The name the server finds the started service by when it stops it alone.
	 */
	String getServiceName();

	void startService() throws JeusException;

	void stopService() throws JeusException;

	/**
	 * A service that is not started on boot is skipped by the boot sequence and can be started
	 * later by name.
	 */
	boolean isStartOnBoot();

	void setStartOnBoot(boolean start);
}
