package jeus.management;

import java.util.Collections;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;

/**
 * Authenticates the clients of the JMX connectors with the server's security: the RMI
 * connector gives a user name and password, the jeusmp connector the subject that its
 * "SECURITY" profile received. The returned JAAS subject holds the authenticated subject as a
 * private credential, for {@link JeusMBeanServerAccessController}.
 */
public class JeusAuthenticatorImpl implements JMXAuthenticator {
	public javax.security.auth.Subject authenticate(Object credentials) {
		Subject subject = null;
		if (credentials instanceof String[] && ((String[]) credentials).length == 2) {
			String[] userAndPassword = (String[]) credentials;
			subject = Subject.makeSubject(userAndPassword[0], userAndPassword[1]);
		} else if (credentials instanceof Object[] && ((Object[]) credentials).length == 2
				&& ((Object[]) credentials)[1] instanceof javax.security.auth.Subject) {
			Set<Subject> subjects = ((javax.security.auth.Subject) ((Object[]) credentials)[1]).getPrivateCredentials(Subject.class);
			subject = subjects.isEmpty() ? null : subjects.iterator().next();
		}
		if (subject == null) {
			throw new SecurityException("No user name and password were given.");
		}

		Subject authenticated;
		try {
			SecurityCommonService.login(subject);
		} catch (Exception e) {
			throw new SecurityException("Authentication of " + subject + " failed: " + e.getMessage());
		}
		try {
			authenticated = SecurityCommonService.getCurrentSubject();
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
		return new javax.security.auth.Subject(true, authenticated.getPrincipals(), Collections.emptySet(), Collections.singleton(authenticated));
	}
}
