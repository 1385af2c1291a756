package jeus.external;

/**
 * Thrown by a resource bootstrapper that is given a property it does not accept.
 */
public class InvalidPropertyException extends Exception {
	public InvalidPropertyException(String message) {
		super(message);
	}
}
