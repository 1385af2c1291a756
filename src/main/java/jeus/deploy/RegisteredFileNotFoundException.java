package jeus.deploy;

/**
 * Thrown when the file registered as an application's path does not exist.
 */
public class RegisteredFileNotFoundException extends JeusDeploymentException {
	public RegisteredFileNotFoundException(String message) {
		super(message);
	}
}
