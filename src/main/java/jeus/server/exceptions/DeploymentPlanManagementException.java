package jeus.server.exceptions;

import jeus.util.JeusException;

/**
 * Thrown when the DAS cannot record that an application uses a deployment plan, or cannot forget
 * it.
 */
public class DeploymentPlanManagementException extends JeusException {
	public DeploymentPlanManagementException(String message) {
		super(message);
	}
}
