package jeus.deploy;

/**
 * Thrown when a stopped (distributed) application is stopped again.
 */
public class ApplicationAlreadyStoppedException extends JeusDeploymentException {
	public ApplicationAlreadyStoppedException(String message) {
		super(message);
	}
}
