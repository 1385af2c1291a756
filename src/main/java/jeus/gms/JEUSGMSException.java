package jeus.gms;

/**
 * A group-membership operation failed, or the member has not joined its group.
 */
public class JEUSGMSException extends Exception {

    public JEUSGMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
