package jeus.container.namingenv;

/**
 * Thrown when a value of the naming environment cannot be injected into a component instance.
 */
public class InjectionException extends Exception {
    public InjectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
