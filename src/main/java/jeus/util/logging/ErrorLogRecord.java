package jeus.util.logging;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * A record logged by message id: the number comes from a message catalogue and the parameters
 * fill its text. The other form carries a plain message and a subject, for e-mail notices.
 */
public class ErrorLogRecord extends JeusLogRecord {
	private final int messageNumber;
	private final String subject;

	/**
	 * The message is the catalogue text, so any Formatter's formatMessage fills in the
	 * parameters.
	 */
	public ErrorLogRecord(Level level, int msgNum) {
		super(level, ErrorMsgManager.getLocalizedString(msgNum));
		this.messageNumber = msgNum;
		this.subject = null;
	}

	public ErrorLogRecord(Level level, String subject, String msg) {
		super(level, msg);
		this.messageNumber = -1;
		this.subject = subject;
	}

	/**
	 * -1 for a record made from a plain message.
	 */
	public int getMessageNumber() {
		return messageNumber;
	}

	public String getSubject() {
		return subject;
	}
}
