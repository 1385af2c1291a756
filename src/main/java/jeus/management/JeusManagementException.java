package jeus.management;

import java.io.IOException;

import jeus.util.ErrorMsgManager;
import jeus.util.JeusLocalizedException;

/**
 * A failure in finding or reaching MBeans. It is an IOException, so it travels through
 * MBeanServerConnection methods; its message is either given as text or taken from a catalogue
 * id.
 */
public class JeusManagementException extends IOException implements JeusLocalizedException {
	private final int messageNumber;

	public JeusManagementException(String message) {
		super(message);
		messageNumber = 0;
	}

	public JeusManagementException(String message, Throwable cause) {
		super(message, cause);
		messageNumber = 0;
	}

	public JeusManagementException(int messageNumber, Object... args) {
		this(null, messageNumber, args);
	}

	public JeusManagementException(int messageNumber, Throwable cause) {
		this(cause, messageNumber);
	}

	public JeusManagementException(int messageNumber, Object arg, Throwable cause) {
		this(cause, messageNumber, arg instanceof Object[] ? (Object[]) arg : new Object[] { arg });
	}

	private JeusManagementException(Throwable cause, int messageNumber, Object... args) {
		super(ErrorMsgManager.getErrorStringMessage(messageNumber, args), cause);
		this.messageNumber = messageNumber;
	}

	public int getMessageNumber() {
		return messageNumber;
	}
}
