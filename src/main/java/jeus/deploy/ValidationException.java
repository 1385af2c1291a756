package jeus.deploy;

/**
 * Thrown when a module's descriptors or annotations are invalid. The message names the module and
 * the component (bean) at fault when they are known.
 */
public class ValidationException extends JeusDeploymentException {
	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(Throwable cause) {
		super(cause);
	}

	public ValidationException(String message, Throwable cause, String moduleId, String componentName) {
		super(describe(message, moduleId, componentName), cause);
	}

	private static String describe(String message, String moduleId, String componentName) {
		// For example "The timeout method is not valid. [module=shop, component=CartBean]".
		StringBuilder where = new StringBuilder();
		if (moduleId != null) {
			where.append("module=").append(moduleId);
		}
		if (componentName != null) {
			where.append(where.length() > 0 ? ", " : "").append("component=").append(componentName);
		}
		return where.length() == 0 ? message : message + " [" + where + "]";
	}
}
