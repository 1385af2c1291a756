/*
 * Exercises the naming directory singleton end to end: binding under a nested path creates the
 * intermediate context, a LinkRef alias is followed when dereferencing, a second bind of a bound
 * name fails unless the environment forces it, and rename and unbind move and then remove the
 * value.
 */
package jeus.jndi.jns.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.naming.LinkRef;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.Test;

import jeus.jndi.JNSConstants;
import jeus.jndi.jns.common.Environment;

class DirServiceTest {
	@Test
	void bindsThroughLinksRenamesAndRefusesABoundName() throws Exception {
		DirService dir = DirService.getDirService();
		// destroy is called first so that the list count below sees only the two bindings made
		// here.
		dir.destroy();
		Environment env = new Environment();
		dir.bind("jdbc/ds", "DS", env, null);
		dir.bind("alias", new LinkRef("jdbc"), env, null);

		assertEquals(2, dir.list("").getList().size());
		assertEquals(JNSConstants.JNS_CONTEXT, dir.lookup("jdbc").getClass().getName());
		assertEquals("jdbc/ds", dir.dereference("alias/ds"));
		assertThrows(NameAlreadyBoundException.class, () -> dir.bind("jdbc/ds", "other", env, null));

		Environment forced = new Environment();
		forced.setForcedBind(true);
		dir.bind("jdbc/ds", "DS2", forced, null);
		dir.rename("jdbc/ds", "mail/ds");
		assertEquals("DS2", dir.lookup("mail/ds"));
		assertThrows(NameNotFoundException.class, () -> dir.lookup("jdbc/ds"));
		assertEquals("DS2", dir.unbindInternal("mail/ds")[0]);
		assertThrows(NameNotFoundException.class, () -> dir.lookup("mail/ds"));
	}
}
