package jeus.util;

import java.util.logging.Handler;

import jeus.util.logging.JeusLogger;
import jeus.util.logging.JeusLoggerHierachy;

/**
 * The logger of application messages, configured by the server's user-logging.
 */
public class UserLogger {
    public static final String USER_LOGGER_NAME = JeusLoggerHierachy.SYSTEMUSER;

    public static void flush() {
        for (Handler handler : JeusLogger.getLogger(USER_LOGGER_NAME).getHandlers()) {
            handler.flush();
        }
    }

    public static void close() {
        for (Handler handler : JeusLogger.getLogger(USER_LOGGER_NAME).getHandlers()) {
            handler.close();
        }
    }
}
