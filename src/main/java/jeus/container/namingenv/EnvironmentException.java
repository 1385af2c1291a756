package jeus.container.namingenv;

/**
 * Thrown when an entry of a component's naming environment cannot be resolved or bound.
 */
public class EnvironmentException extends Exception {
    public EnvironmentException(String message) {
        super(message);
    }

    public EnvironmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
