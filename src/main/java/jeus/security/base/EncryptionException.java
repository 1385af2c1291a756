package jeus.security.base;

/**
 * A password could not be encoded with the requested algorithm.
 */
public class EncryptionException extends SecurityException {
    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
