/*
 * Builds the validation error for an invalid deployment descriptor entry by passing the message,
 * cause, module id and component name to ValidationException, which appends whichever of module
 * and component are non-null in brackets, as in "msg [module=shop, component=CartBean]".
 */
package jeus.deploy;

/**
 * Thrown when a deployment descriptor entry is invalid. The module id and the component (bean)
 * name are given when known.
 */
public class InvalidDescriptorException extends ValidationException {
	public InvalidDescriptorException(String message) {
		super(message);
	}

	public InvalidDescriptorException(String message, Throwable cause) {
		super(message, cause, null, null);
	}

	public InvalidDescriptorException(String message, String componentName) {
		super(message, null, null, componentName);
	}

	public InvalidDescriptorException(String message, String moduleId, String componentName) {
		super(message, null, moduleId, componentName);
	}

	public InvalidDescriptorException(String message, Throwable cause, String moduleId) {
		super(message, cause, moduleId, null);
	}

	public InvalidDescriptorException(Throwable cause) {
		super(cause);
	}

	public InvalidDescriptorException(Throwable cause, String moduleId) {
		// The cause's toString() becomes the message text, and the module is appended to it in
		// brackets.
		super(cause.toString(), cause, moduleId, null);
	}

	public InvalidDescriptorException(Throwable cause, String moduleId, String componentName) {
		super(cause.toString(), cause, moduleId, componentName);
	}
}
