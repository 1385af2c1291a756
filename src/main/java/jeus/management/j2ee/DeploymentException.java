package jeus.management.j2ee;

import jeus.deploy.JeusDeploymentException;

/**
 * A deployment step that cannot be done on the application in its current state, or whose
 * archive cannot be read.
 */
public class DeploymentException extends JeusDeploymentException {
	public DeploymentException() {
	}

	public DeploymentException(String message) {
		super(message);
	}

	public DeploymentException(Throwable cause) {
		super(cause);
	}

	public DeploymentException(String message, Throwable cause) {
		super(message, cause);
	}
}
