/*
 * Parses a managed-server launch line: -dasurl, -f and -cachelogin are consumed by the launcher
 * parser itself, while -server and -u are read and also kept, in their order, as arguments for the
 * server process.
 */
package jeus.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LauncherOptionParserTest {
	@Test
	void readsItsOwnOptionsBesideTheBaseOnesAndPassesOnTheRest() {
		LauncherOptionParser parser = new LauncherOptionParser();
		parser.setManagedServer(true);
		assertTrue(parser.checkArgumentsAndSetValues(new String[] { "-dasurl", "localhost:9736", "-server", "server1",
				"-f", "/tmp/login", "-cachelogin", "-u", "administrator" }));
		assertEquals("localhost:9736", parser.getDasUrl());
		assertEquals("/tmp/login", parser.getFilename());
		assertEquals("server1", parser.getServerName());
		assertTrue(parser.isCacheLogin());
		assertEquals(Arrays.asList("-server", "server1", "-u", "administrator"), parser.getServerArgs());
	}
}
