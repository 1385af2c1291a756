package jeus.security.spi;

import jeus.security.base.ServiceException;

/**
 * No policy is registered for the asked context id.
 */
public class PolicyNotExistsException extends ServiceException {
    public PolicyNotExistsException(String message) {
        super(message);
    }
}
