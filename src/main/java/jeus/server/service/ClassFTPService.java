/*
 * Runs one WebServer for class distribution as a startable server service. startService creates
 * and exports the WebServer and marks the service as started; stopService unexports it and clears
 * that mark. The started flag is static, so every instance shares it, while the WebServer
 * reference belongs to the instance that started it.
 */
package jeus.server.service;

import jeus.ejb.webserver.WebServer;
import jeus.ejb.webserver.WebServerException;
import jeus.security.resource.ResourcePermission;
import jeus.server.JeusServerException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;

/**
 * ClassFTPService is a service to support class distribution.
 */
public class ClassFTPService implements JeusLifeCycleService {
	private boolean startOnBoot = true;
	/**
	 * Set only after export succeeds, so a failed start leaves it false and a later startService
	 * call tries again.
	 */
	private static boolean isClassFTPStarted = false;
	private WebServer wserver;
	private ResourcePermission classFtpPermission;
	private static final ClassFTPService instance = new ClassFTPService();
	private JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.service");

	@Override
	public String getServiceName() {
		return ClassFTPService.class.getName();
	}

	public static ClassFTPService getInstance() {
		return instance;
	}

	@Override
	public void startService() throws JeusServerException {
		if (isClassFTPStarted)
			return;

		try {
			if (!isClassFTPStarted)	{
				wserver = new WebServer();
				wserver.export(); // initialize webserver 
				isClassFTPStarted = true;
				
				if (logger.isLoggable(JeusMessage_Server._114_LEVEL))
					logger.log(JeusMessage_Server._114_LEVEL, JeusMessage_Server._114);
			}
		} catch (WebServerException e) {
			// Undoes the partly started server before the failure is reported. A cleanup error is
			// only logged, so the WebServerException stays the cause that is thrown.
			try {
				wserver.unexport();
				wserver = null;
			} catch (Throwable t) {
				if (logger.isLoggable(JeusMessage_Server._115_LEVEL)) {
					logger.log(JeusMessage_Server._115_LEVEL, JeusMessage_Server._115, t);
				}
			}

			throw new JeusServerException(JeusMessage_Server._116, e);
		}
	}

	@Override
	public void stopService() throws JeusServerException {
		if (!isClassFTPStarted)
			return;

		try {
			if (wserver != null) {
				wserver.unexport();
				wserver = null;
			}
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_Server._115_LEVEL)) {
				logger.log(JeusMessage_Server._115_LEVEL, JeusMessage_Server._115, t);	
			}
		} finally {
			// Reset even when unexport throws, so afterwards the service reads as stopped and can
			// be started again.
			isClassFTPStarted = false;
		}
	}

	@Override
	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	@Override
	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}
}
