package jeus.ejb.container3;

import jeus.ejb.EJBDeploymentException;

/**
 * A bean's settings cannot be used as given, for example a JNDI name that cannot be formed.
 */
public class ConfigurationException extends EJBDeploymentException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
