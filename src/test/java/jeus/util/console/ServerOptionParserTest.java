/*
 * Checks that ServerOptionParser reads the domain, server, user and password values and the
 * boolean flags from a command line, leaves unlisted flags false, and rejects an option given
 * without its value.
 */
package jeus.util.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerOptionParserTest {
	@Test
	void parsesTheBaseOptions() {
		ServerOptionParser parser = new ServerOptionParser();
		assertTrue(parser.checkArgumentsAndSetValues(new String[] { "-domain", "domain1", "-server", "adminServer",
				"-u", "administrator", "-p", "jeusadmin", "-verbose", "-standby", "-independent" }));
		assertEquals("domain1", parser.getDomainName());
		assertEquals("adminServer", parser.getServerName());
		assertEquals("administrator", parser.getUsername());
		assertEquals("jeusadmin", parser.getPassword());
		assertTrue(parser.isVerbose() && parser.isStandby() && parser.isIndependentServerMode());
		assertFalse(parser.isStartForce() || parser.isRollingPatch());
	}

	@Test
	void refusesAnOptionWithoutItsValue() {
		ServerOptionParser parser = new ServerOptionParser();
		// -domain as the last argument has no value, so parsing returns false and the domain name
		// stays null.
		assertFalse(parser.checkArgumentsAndSetValues(new String[] { "-domain" }));
		assertNull(parser.getDomainName());
	}
}
