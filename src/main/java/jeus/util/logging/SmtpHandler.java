/*
 * setProperty has to run before publish: until then, and again after close, the session is null
 * and publish drops every record. Any failure while building or sending a message goes to the
 * handler's ErrorManager, not to the caller.
 */
package jeus.util.logging;

import java.util.Map;
import java.util.Properties;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends each record as an e-mail. Properties: the "mail.*" session settings (mail.smtp.host,
 * mail.smtp.auth, ...), "username" and "password" for the SMTP login, mail.from.address, and
 * the comma-separated mail.to.recipients, mail.to.ccrecipients and mail.to.bccrecipients. The
 * subject is that of an {@link ErrorLogRecord} made for a notice, or else the level and logger.
 */
public class SmtpHandler extends Handler implements JeusHandler {
	private String name;
	private Session session;
	private String from;
	private String to;
	private String cc;
	private String bcc;

	public void setProperty(Map properties) {
		Properties mailProperties = new Properties();
		for (Object entry : properties.entrySet()) {
			Map.Entry e = (Map.Entry) entry;
			// Only non-null entries whose key starts with "mail." reach the session, each as a
			// string; username and password are read separately below.
			if (e.getValue() != null && String.valueOf(e.getKey()).startsWith("mail.")) {
				mailProperties.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		final Object user = properties.get("username");
		final Object password = properties.get("password");
		Authenticator authenticator = null;
		// Without a username no authenticator is made; with a username but no password, the login
		// gets a null password.
		if (user != null) {
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user.toString(), password == null ? null : password.toString());
				}
			};
		}
		from = (String) properties.get("mail.from.address");
		to = (String) properties.get("mail.to.recipients");
		cc = (String) properties.get("mail.to.ccrecipients");
		bcc = (String) properties.get("mail.to.bccrecipients");
		session = Session.getInstance(mailProperties, authenticator);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void publish(LogRecord record) {
		// Only this local copy is used below, so a close on another thread after the check does
		// not leave this call without a session.
		Session current = session;
		if (current == null || !isLoggable(record)) {
			return;
		}
		try {
			// A notice record made from a plain message supplies its subject. A record logged by
			// message id has none, so like any other record it gets one such as "[WARNING]
			// my.logger".
			String subject = record instanceof ErrorLogRecord ? ((ErrorLogRecord) record).getSubject() : null;
			if (subject == null) {
				subject = "[" + record.getLevel() + "] " + record.getLoggerName();
			}
			MimeMessage mail = new MimeMessage(current);
			if (from != null) {
				mail.setFrom(new InternetAddress(from));
			}
			setRecipients(mail, Message.RecipientType.TO, to);
			setRecipients(mail, Message.RecipientType.CC, cc);
			setRecipients(mail, Message.RecipientType.BCC, bcc);
			mail.setSubject(subject);
			// The body is the record as the configured formatter renders it.
			mail.setText(getFormatter().format(record));
			Transport.send(mail);
		} catch (Exception e) {
			reportError(null, e, ErrorManager.WRITE_FAILURE);
		}
	}

	private static void setRecipients(MimeMessage mail, Message.RecipientType type, String addresses) throws Exception {
		// A null or blank list adds no recipients of that type. Otherwise InternetAddress.parse
		// splits the comma-separated addresses, and a malformed one throws an exception that
		// publish reports.
		if (addresses != null && addresses.trim().length() > 0) {
			mail.setRecipients(type, InternetAddress.parse(addresses));
		}
	}

	/**
	 * Each record is sent when it is published; nothing is held back.
	 */
	@Override
	public void flush() {
	}

	/**
	 * Records published after this are dropped.
	 */
	@Override
	public void close() {
		session = null;
	}

	@Override
	public String toString() {
		return "SmtpHandler[" + name + ", " + to + "]";
	}
}
