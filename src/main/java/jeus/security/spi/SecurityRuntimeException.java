/*
 * An unchecked security failure that carries a message and an optional cause.
 */
package jeus.security.spi;

import jeus.util.JeusRuntimeException;

/**
 * An unchecked failed login or refused permission.
 */
public class SecurityRuntimeException extends JeusRuntimeException {
    public SecurityRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecurityRuntimeException(String message) {
        super(message);
    }
}
