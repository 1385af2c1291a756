/*
 * Maps an event's numeric severity to a logging level and logs the event's text when the security
 * logger allows that level.
 */
package jeus.security.spi;

import java.util.logging.Level;

import jeus.security.base.Event;
import jeus.security.util.LoggerUtil;

/**
 * Reports security events, such as failed authentications, to the security log.
 */
public final class EventHandlingService {
    private EventHandlingService() {
    }

    public static void handleEvent(Event event) {
        // At or above SEVERE logs as SEVERE, exactly WARNING as WARNING, and anything else as
        // INFO.
        Level level = event.getSeverity() >= Event.SEVERE ? Level.SEVERE
                : event.getSeverity() == Event.WARNING ? Level.WARNING : Level.INFO;
        if (LoggerUtil.logger.isLoggable(level)) {
            LoggerUtil.logger.log(level, event.toString());
        }
    }
}
