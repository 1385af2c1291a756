package jeus.security.base;

/**
 * An encoded password could not be decoded: an unknown algorithm, a bad value or a missing key.
 */
public class DecryptionException extends SecurityException {
    public DecryptionException(String message) {
        super(message);
    }

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
