package jeus.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jeus.server.DomainContext;
import jeus.server.ServerModeType;
import jeus.server.exceptions.DomainNotExistException;
import jeus.server.exceptions.MultipleDomainsException;
import jeus.server.util.DomainUtil;
import jeus.util.RuntimeContextImpl;

/**
 * The launcher's runtime context. Without a domain name it takes the only domain under the
 * domains directory.
 */
public class LauncherContextImpl extends RuntimeContextImpl implements LauncherContext {
	private String serverName;
	private ServerModeType serverMode;

	/**
	 * A null domain resolves to the single domain directory under the domains directory; with
	 * none there it throws DomainNotExistException, with more MultipleDomainsException.
	 */
	@Override
	public DomainContext createDomainContext(String domain, String domainDir)
			throws DomainNotExistException, MultipleDomainsException {
		if (domain == null && domainDir == null) {
			List<String> domains = new ArrayList<String>();
			File[] dirs = new File(getDomainsDir()).listFiles();
			if (dirs != null) {
				for (File dir : dirs) {
					if (DomainUtil.isDomainDir(dir))
						domains.add(dir.getName());
				}
			}
			if (domains.size() > 1)
				throw new MultipleDomainsException(domains);
			if (domains.isEmpty())
				throw new DomainNotExistException(getDomainsDir());
			domain = domains.get(0);
		}
		return super.createDomainContext(domain, domainDir);
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setServerMode(ServerModeType serverMode) {
		this.serverMode = serverMode;
	}

	public boolean isIndependentMode() {
		return ServerModeType.INDEPENDENT.equals(serverMode);
	}

	public String getServerLogDirPath() {
		return currentDomain.getRootPath() + File.separator + DIR_SERVERS + File.separator + serverName
				+ File.separator + DIR_LOGS;
	}
}
