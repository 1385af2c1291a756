package jeus.util;

/**
 * An exception whose message comes from a catalogue id.
 */
public interface JeusLocalizedException {
    /** The catalogue id of the message, or 0 when it was given as text. */
    int getMessageNumber();

    Throwable getCause();
}
