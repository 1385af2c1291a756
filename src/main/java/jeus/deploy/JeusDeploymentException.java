package jeus.deploy;

import jeus.util.JeusException;

/**
 * Thrown when an application or module cannot be distributed, started, stopped or undeployed.
 * A module deployer inside an EAR attaches its module name before passing it on.
 */
public class JeusDeploymentException extends JeusException {
	private String moduleName;

	public JeusDeploymentException() {
	}

	public JeusDeploymentException(String message) {
		super(message);
	}

	public JeusDeploymentException(String message, Throwable cause) {
		super(message, cause);
	}

	public JeusDeploymentException(Throwable cause) {
		super(cause);
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	@Override
	public String getMessage() {
		// The failing module, when known, is named in front of the message.
		String message = super.getMessage();
		return moduleName == null ? message : "[" + moduleName + "] " + message;
	}
}
