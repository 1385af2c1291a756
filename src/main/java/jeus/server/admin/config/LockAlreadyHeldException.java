/*
 * Signals that another user already holds the configuration lock; the message number and arguments
 * pass unchanged to ConfigurationException.
 */
package jeus.server.admin.config;

import jeus.server.service.internal.ConfigurationException;

/**
 * Another user holds the configuration lock.
 */
public class LockAlreadyHeldException extends ConfigurationException {
    public LockAlreadyHeldException(int messageNumber, Object... args) {
        super(messageNumber, args);
    }
}
