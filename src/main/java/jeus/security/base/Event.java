/*
 * Carries one security event: message, type, severity, cause and source are fixed in the
 * constructor, while free-form attributes are stored through the inherited HashMap.
 */
package jeus.security.base;

import java.util.HashMap;

/**
 * A security event, such as a failed authentication, with its attributes.
 */
public class Event extends HashMap<String, Object> {
    /**
     * Severity levels; the constructor does not check that a given severity is one of these.
     */
    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int SEVERE = 2;

    private final String message;
    private final String type;
    private final int severity;
    private final Throwable cause;
    private final String source;

    public Event(String message, String type, int severity, Throwable cause, String source) {
        this.message = message;
        this.type = type;
        this.severity = severity;
        this.cause = cause;
        this.source = source;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public int getSeverity() {
        return severity;
    }

    public Throwable getCause() {
        return cause;
    }

    public String getSource() {
        return source;
    }

    /**
     * Example: type auth, message failed, source login and no attributes give "[auth] failed
     * (login) {}".
     */
    public String toString() {
        return "[" + type + "] " + message + " (" + source + ") " + super.toString();
    }
}
