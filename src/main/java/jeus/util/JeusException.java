/*
 * An exception whose message is either plain text, with message number 0, or built from a
 * catalogue id and arguments. Every id constructor ends in the (Throwable, int, Object...)
 * constructor, which builds the message and keeps the id for getMessageNumber.
 */
package jeus.util;

/**
 * A Exception whose message is either given as text or taken from a catalogue id.
 */
public class JeusException extends Exception implements JeusLocalizedException {
    private final int messageNumber;

    public JeusException() {
        messageNumber = 0;
    }

    public JeusException(String message) {
        super(message);
        messageNumber = 0;
    }

    public JeusException(String message, Throwable cause) {
        super(message, cause);
        messageNumber = 0;
    }

    public JeusException(Throwable cause) {
        super(cause);
        messageNumber = 0;
    }

    public JeusException(int messageNumber) {
        // Reaches the (Throwable, int, Object...) constructor with no cause and an empty argument
        // list.
        this(null, messageNumber);
    }

    public JeusException(int messageNumber, Object... args) {
        this(null, messageNumber, args);
    }

    public JeusException(int messageNumber, Throwable cause) {
        this(cause, messageNumber);
    }

    public JeusException(int messageNumber, Object arg, Throwable cause) {
        // An arg that is already an Object[] is used as the whole argument list, so new Object[]
        // {"a", "b"} gives two arguments, not one.
        this(cause, messageNumber, arg instanceof Object[] ? (Object[]) arg : new Object[] {arg});
    }

    public JeusException(Throwable cause, int messageNumber, Object... args) {
        super(ErrorMsgManager.getErrorStringMessage(messageNumber, args), cause);
        this.messageNumber = messageNumber;
    }

    public int getMessageNumber() {
        return messageNumber;
    }
}
