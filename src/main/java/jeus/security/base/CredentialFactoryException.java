package jeus.security.base;

/**
 * A credential factory could not produce its credential.
 */
public class CredentialFactoryException extends SecurityException {
    public CredentialFactoryException(String message) {
        super(message);
    }

    public CredentialFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
