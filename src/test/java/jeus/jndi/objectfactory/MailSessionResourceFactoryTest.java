/*
 * Resolves a JNDI Reference through NamingManager, which hands it to MailSessionResourceFactory as
 * the named factory class, and checks that the resulting mail Session carries each StringRefAddr
 * as a property.
 */
package jeus.jndi.objectfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.mail.Session;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import org.junit.jupiter.api.Test;

class MailSessionResourceFactoryTest {
	@Test
	void resolvesASessionWithTheConfiguredPropertiesOnly() throws Exception {
		Reference ref = new Reference(Session.class.getName(), MailSessionResourceFactory.class.getName(), null);
		ref.add(new StringRefAddr("mail.smtp.host", "mail.example"));
		ref.add(new StringRefAddr("mail.from", "jeus@mail.example"));

		Session session = (Session) NamingManager.getObjectInstance(ref, null, null, null);

		assertEquals("mail.example", session.getProperty("mail.smtp.host"));
		assertEquals("jeus@mail.example", session.getProperty("mail.from"));
		// The reference's settings must not leak into the JVM's system properties.
		assertNull(System.getProperty("mail.smtp.host"));
	}
}
