package jeus.management;

/**
 * A failure of the JMX manager: the MBean server is not running, or exporting it, an MBean or a
 * connector failed.
 */
public class JMXManagerException extends JeusManagementException {
	public JMXManagerException(String message) {
		super(message);
	}

	public JMXManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public JMXManagerException(int messageNumber, Object... args) {
		super(messageNumber, args);
	}

	public JMXManagerException(int messageNumber, Throwable cause) {
		super(messageNumber, cause);
	}

	public JMXManagerException(int messageNumber, Object arg, Throwable cause) {
		super(messageNumber, arg, cause);
	}
}
