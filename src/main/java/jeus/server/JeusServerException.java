package jeus.server;

import jeus.deploy.JeusDeploymentException;
import jeus.util.ErrorMsgManager;

/**
 * A failure of the server process: its boot, services, life cycle or shutdown. The server's boot
 * distributes applications, so it is also a deployment exception to the code that deploys.
 */
public class JeusServerException extends JeusDeploymentException {
	private final int messageNumber;

	public JeusServerException(String message) {
		super(message);
		messageNumber = 0;
	}

	public JeusServerException(String message, Throwable cause) {
		super(message, cause);
		messageNumber = 0;
	}

	public JeusServerException(int messageNumber, Object... args) {
		this(null, messageNumber, args);
	}

	public JeusServerException(int messageNumber, Throwable cause) {
		this(cause, messageNumber);
	}

	public JeusServerException(int messageNumber, Object arg, Throwable cause) {
		this(cause, messageNumber, arg instanceof Object[] ? (Object[]) arg : new Object[] { arg });
	}

	private JeusServerException(Throwable cause, int messageNumber, Object... args) {
		super(ErrorMsgManager.getErrorStringMessage(messageNumber, args), cause);
		this.messageNumber = messageNumber;
	}

	public int getMessageNumber() {
		return messageNumber;
	}
}
