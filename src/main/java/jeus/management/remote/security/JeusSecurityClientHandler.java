package jeus.management.remote.security;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.message.ProfileMessage;
import javax.naming.Context;

import com.sun.jmx.remote.generic.ProfileClient;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;

/**
 * The client side of the "SECURITY" profile of the jeusmp connector: during the handshake it
 * sends the subject to connect with, which the server then logs in. The subject comes from the
 * connector environment: the one put there by {@link #putSubject}, or one made of
 * jmx.remote.credentials (user name and password).
 */
public class JeusSecurityClientHandler implements ProfileClient {
	public static final String PROFILE = "SECURITY";

	/**
	 * Environment key of the subject to connect with.
	 */
	public static final String SUBJECT = "jeus.subject";

	private static final String LOGIN_SUBJECT = "jeus.jndi.jns.loginsubject";

	private final Subject subject;
	private boolean complete;

	public JeusSecurityClientHandler(Map<String, ?> env) {
		Subject s = (Subject) env.get(SUBJECT);
		String[] credentials = (String[]) env.get(JMXConnector.CREDENTIALS);
		if (s == null && credentials != null) {
			s = Subject.makeSubject(credentials[0], credentials[1]);
		}
		subject = s;
	}

	/**
	 * Puts the subject to connect with into a naming or connector environment and returns it:
	 * the login subject of the environment, else one made of its principal and credentials,
	 * else the subject logged in on this thread. Nothing is put when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static Subject putSubject(Map env) {
		Subject subject = (Subject) env.get(LOGIN_SUBJECT);
		Object user = env.get(Context.SECURITY_PRINCIPAL);
		Object password = env.get(Context.SECURITY_CREDENTIALS);
		if (subject == null && user instanceof String && password instanceof String) {
			subject = Subject.makeSubject((String) user, (String) password);
		}
		if (subject == null) {
			subject = SecurityCommonService.getCurrentSubject();
		}
		if (subject != null) {
			env.put(SUBJECT, subject);
		}
		return subject;
	}

	public void initialize(MessageConnection connection) {
		complete = false;
	}

	public ProfileMessage produceMessage() {
		return new SubjectMessage(subject);
	}

	/**
	 * The server's answer ends the exchange; whether the subject is accepted is told when the
	 * handshake ends.
	 */
	public void consumeMessage(ProfileMessage message) {
		complete = true;
	}

	public boolean isComplete() {
		return complete;
	}

	public void activate() throws IOException {
		if (!complete) {
			throw new IOException("The " + PROFILE + " profile has not been exchanged.");
		}
	}

	public void terminate() {
		complete = false;
	}

	public String getName() {
		return PROFILE;
	}

	/**
	 * The profile message: the client's subject, or none in the server's answer.
	 */
	static class SubjectMessage implements ProfileMessage {
		private static final long serialVersionUID = 1L;

		private final Subject subject;

		SubjectMessage(Subject subject) {
			this.subject = subject;
		}

		Subject getSubject() {
			return subject;
		}

		public String getProfileName() {
			return PROFILE;
		}
	}
}
