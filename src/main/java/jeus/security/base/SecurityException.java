package jeus.security.base;

import jeus.util.JeusException;

/**
 * A security decision against the caller: a failed authentication or a permission that is not granted.
 */
public class SecurityException extends JeusException {
    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
