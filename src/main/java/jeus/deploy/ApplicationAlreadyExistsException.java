package jeus.deploy;

/**
 * Thrown when an application id that already has a deployer on the server is distributed again.
 */
public class ApplicationAlreadyExistsException extends JeusDeploymentException {
	public ApplicationAlreadyExistsException(String message) {
		super(message);
	}
}
