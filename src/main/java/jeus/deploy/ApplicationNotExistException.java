package jeus.deploy;

/**
 * Thrown when no deployer is registered for the application id an operation names.
 */
public class ApplicationNotExistException extends JeusDeploymentException {
	public ApplicationNotExistException() {
	}

	public ApplicationNotExistException(String message) {
		super(message);
	}
}
