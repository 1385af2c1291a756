package jeus.security.base;

import jeus.util.JeusException;

/**
 * A failure of the security services themselves: a missing domain, service or policy, or a broken configuration.
 */
public class ServiceException extends JeusException {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
