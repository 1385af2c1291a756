/*
 * A RuntimeException whose message is either plain text, with message number 0, or built from a
 * catalogue id and arguments. Every id constructor ends in the (Throwable, int, Object...)
 * constructor, which builds the message and keeps the id for getMessageNumber.
 */
package jeus.util;

/**
 * A RuntimeException whose message is either given as text or taken from a catalogue id.
 */
public class JeusRuntimeException extends RuntimeException implements JeusLocalizedException {
    private final int messageNumber;

    public JeusRuntimeException() {
        messageNumber = 0;
    }

    public JeusRuntimeException(String message) {
        super(message);
        messageNumber = 0;
    }

    public JeusRuntimeException(String message, Throwable cause) {
        super(message, cause);
        messageNumber = 0;
    }

    public JeusRuntimeException(Throwable cause) {
        super(cause);
        messageNumber = 0;
    }

    public JeusRuntimeException(int messageNumber) {
        // Reaches the (Throwable, int, Object...) constructor with no cause and an empty argument
        // list.
        this(null, messageNumber);
    }

    public JeusRuntimeException(int messageNumber, Object... args) {
        this(null, messageNumber, args);
    }

    public JeusRuntimeException(int messageNumber, Throwable cause) {
        this(cause, messageNumber);
    }

    public JeusRuntimeException(int messageNumber, Object arg, Throwable cause) {
        // An arg that is already an Object[] is used as the whole argument list, so new Object[]
        // {"a", "b"} gives two arguments, not one.
        this(cause, messageNumber, arg instanceof Object[] ? (Object[]) arg : new Object[] {arg});
    }

    public JeusRuntimeException(Throwable cause, int messageNumber, Object... args) {
        super(ErrorMsgManager.getErrorStringMessage(messageNumber, args), cause);
        this.messageNumber = messageNumber;
    }

    public int getMessageNumber() {
        return messageNumber;
    }
}
