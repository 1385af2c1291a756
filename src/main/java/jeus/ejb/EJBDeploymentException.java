package jeus.ejb;

import jeus.deploy.JeusDeploymentException;

/**
 * A bean or its module cannot be deployed. The module id and bean name are named in the message
 * when given.
 */
public class EJBDeploymentException extends JeusDeploymentException {
	public EJBDeploymentException(String message) {
		super(message);
	}

	public EJBDeploymentException(Throwable cause) {
		super(cause);
	}

	public EJBDeploymentException(String message, Throwable cause) {
		super(message, cause);
	}

	public EJBDeploymentException(String message, String moduleId, String beanName) {
		super("[" + moduleId + "/" + beanName + "] " + message);
	}
}
