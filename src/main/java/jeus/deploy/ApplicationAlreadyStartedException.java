package jeus.deploy;

/**
 * Thrown when a running application is started again.
 */
public class ApplicationAlreadyStartedException extends JeusDeploymentException {
	public ApplicationAlreadyStartedException(String message) {
		super(message);
	}
}
