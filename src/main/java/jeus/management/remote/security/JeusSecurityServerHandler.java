/*
 * During the handshake consumeMessage takes the client's SubjectMessage. produceMessage then
 * answers with an empty SubjectMessage and marks the exchange complete. activate finally wraps the
 * received subject in a JAAS subject for the authenticator.
 */
package jeus.management.remote.security;

import java.io.IOException;

import javax.management.remote.generic.MessageConnection;
import javax.management.remote.message.ProfileMessage;

import com.sun.jmx.remote.generic.ProfileServer;

import jeus.security.base.Subject;

/**
 * The server side of the "SECURITY" profile: receives the client's subject and hands it, as a
 * private credential of the connection's JAAS subject, to the connector's authenticator.
 */
public class JeusSecurityServerHandler implements ProfileServer {
	private Subject subject;
	private boolean complete;

	public void initialize(MessageConnection connection, javax.security.auth.Subject connectionSubject) {
		complete = false;
	}

	public void consumeMessage(ProfileMessage message) throws IOException {
		// Any other message type fails the handshake with an IOException.
		if (!(message instanceof JeusSecurityClientHandler.SubjectMessage)) {
			throw new IOException("Not a " + JeusSecurityClientHandler.PROFILE + " profile message: " + message);
		}
		subject = ((JeusSecurityClientHandler.SubjectMessage) message).getSubject();
	}

	public ProfileMessage produceMessage() {
		// Completion is set when the server answers, not when it receives, so isComplete stays
		// false until the reply has been produced.
		complete = true;
		return new JeusSecurityClientHandler.SubjectMessage(null);
	}

	public boolean isComplete() {
		return complete;
	}

	public javax.security.auth.Subject activate() {
		javax.security.auth.Subject connectionSubject = new javax.security.auth.Subject();
		// If no subject was received, an empty JAAS subject is returned and the authenticator gets
		// no credential.
		if (subject != null) {
			connectionSubject.getPrivateCredentials().add(subject);
		}
		return connectionSubject;
	}

	public void terminate() {
		// complete is left as it is here; initialize resets it.
		subject = null;
	}

	public String getName() {
		return JeusSecurityClientHandler.PROFILE;
	}
}
