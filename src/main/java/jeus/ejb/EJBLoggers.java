package jeus.ejb;

import jeus.util.logging.JeusLogger;

/**
 * The loggers of the EJB engine, all under "jeus.ejb".
 */
public final class EJBLoggers {
	public static final JeusLogger logger = getLogger("jeus.ejb");

	private EJBLoggers() {
	}

	public static JeusLogger getLogger(String name) {
		return (JeusLogger) JeusLogger.getLogger(name);
	}
}
