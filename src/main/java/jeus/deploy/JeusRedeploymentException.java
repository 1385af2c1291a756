package jeus.deploy;

/**
 * Thrown when a redeployment is refused or fails. The domain service tells it apart from other
 * failures: when every target failed only with this exception, the old application is still in
 * place.
 */
public class JeusRedeploymentException extends JeusDeploymentException {
	public JeusRedeploymentException(String message) {
		super(message);
	}

	public JeusRedeploymentException(String message, Throwable cause) {
		super(message, cause);
	}
}
