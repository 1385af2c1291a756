package jeus.security.util;

import jeus.util.logging.JeusLogger;

/**
 * The logger of the security code.
 */
public final class LoggerUtil {
    public static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.security");

    private LoggerUtil() {
    }
}
