package jeus.server.admin.config;

import jeus.server.service.internal.ConfigurationException;

/**
 * The configuration was edited without holding the configuration lock.
 */
public class LockRequiredException extends ConfigurationException {
    public LockRequiredException(int messageNumber) {
        super(messageNumber);
    }
}
