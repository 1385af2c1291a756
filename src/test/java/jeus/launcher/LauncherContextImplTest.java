/*
 * Checks how the launcher context picks a domain when none is named: a directory counts when it
 * has config/domain.xml, a single such domain is chosen, and two raise MultipleDomainsException.
 * The context is subclassed to look in a JUnit temporary directory.
 */
package jeus.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import jeus.server.exceptions.MultipleDomainsException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherContextImplTest {
	@TempDir
	Path domains;

	/** A launcher context over the temporary domains directory instead of the installation's. */
	private LauncherContextImpl context() {
		return new LauncherContextImpl() {
			@Override
			public String getDomainsDir() {
				return domains.toString();
			}

			@Override
			public String getDomainNameDir(String domain) {
				return domains.resolve(domain).toString();
			}
		};
	}

	/**
	 * Creates the layout the context looks for; an empty domain.xml is enough.
	 */
	private void domain(String name) throws IOException {
		Path config = Files.createDirectories(domains.resolve(name).resolve("config"));
		Files.createFile(config.resolve("domain.xml"));
	}

	@Test
	void takesTheOnlyDomainWhenNoneIsNamed() throws Exception {
		domain("domain1");
		// A directory without config/domain.xml must not count as a second domain.
		Files.createDirectories(domains.resolve("notADomain"));
		LauncherContextImpl context = context();
		assertEquals("domain1", context.createDomainContext(null, null).getName());
		context.setServerName("adminServer");
		assertEquals(domains.resolve("domain1/servers/adminServer/logs").toString(),
				context.getServerLogDirPath());
	}

	@Test
	void refusesToChooseBetweenTwoDomains() throws Exception {
		domain("domain1");
		domain("domain2");
		assertThrows(MultipleDomainsException.class, () -> context().createDomainContext(null, null));
	}
}
