package jeus.util;

import java.io.IOException;

import jeus.deploy.archivist.FileArchive;
import jeus.server.DomainContext;
import jeus.server.JeusEnvironment;

/**
 * The server's EnvironmentCall, which EnvironmentCall loads by name: relative config file names
 * resolve inside the current domain's config directory, and an address given without a port
 * takes this server's base port.
 */
public class ServerEnvironmentCall extends EnvironmentCall {
	@Override
	protected FileArchive getConfigArchiveInternal() {
		DomainContext domain = JeusEnvironment.currentDomain();
		if (domain == null) {
			return null;
		}
		try {
			return domain.getConfigDirArchive();
		} catch (IOException e) {
			throw new JeusRuntimeException("cannot open the config directory " + domain.getConfigDirPath(), e);
		}
	}

	@Override
	protected int getJeusBasePortInternal() {
		return JeusPort.JeusBase;
	}
}
