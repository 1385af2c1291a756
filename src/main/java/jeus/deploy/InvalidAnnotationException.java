package jeus.deploy;

/**
 * Thrown when an annotation on a component class is invalid or missing.
 */
public class InvalidAnnotationException extends ValidationException {
	public InvalidAnnotationException(String message) {
		super(message);
	}
}
