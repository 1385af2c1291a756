package jeus.server.service.internal;

import jeus.util.JeusRuntimeException;

/**
 * A configuration could not be read, edited, saved or activated. Unchecked, so that it passes
 * through the ConfigurationManager MBean to its remote callers unchanged.
 */
public class ConfigurationException extends JeusRuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(int messageNumber, Object... args) {
        super(messageNumber, args);
    }

    public ConfigurationException(Throwable cause, int messageNumber, Object... args) {
        super(cause, messageNumber, args);
    }
}
