/*
 * Builds file-system locations under the inherited jeusHome for the node manager and for each
 * domain and server. Methods are layered: domain directory, then config or servers, then a
 * server's nodemanager directory, which holds its .lck, .pid, .state, .address and .properties
 * files. Only paths and File objects are built; nothing is created or checked on disk. For
 * example, jeusHome /jeus, domain d1 and server s1 give
 * /jeus/domains/d1/servers/s1/nodemanager/s1.pid.
 */
package jeus.nodemanager;

import java.io.File;

import jeus.client.container.ClientContextImpl;

public class NodeManagerContext extends ClientContextImpl {
	private static final String DIR_NODEMANAGER = "nodemanager";
	private static final String DIR_DOMAINS = "domains";
	private static final String DIR_SERVERS = "servers";
	private static final String DIR_CONFIG = "config";
	private static final String DIR_SECURITY = "security";
	private static final String DIR_LOGS = "logs";
	private static final String DIR_LIB = "lib";
	private static final String DIR_JEXT = "jext";

	/**
	 * Name of the node manager's own settings file inside its home.
	 */
	private static final String NM_CONFIG_FILE = "jeusnm.properties";

	private static final String CONFIG_FILE = "domain.xml";

	/**
	 * Static field computed once when the class is initialised, so it keeps the jeusHome value
	 * from that moment.
	 */
	private static final String domainsDirPath = jeusHome + File.separator
			+ DIR_DOMAINS;

	public String getNodeManagerHome() {
		return jeusHome + File.separator + DIR_NODEMANAGER;
	}

	/**
	 * Gives jeusHome/nodemanager/jeusnm.properties.
	 */
	public String getNodeManagerConfigFilePath() {
		return getNodeManagerHome() + File.separator + NM_CONFIG_FILE;
	}

	public String getConfigDirPath(String domainName) {
		return getDomainNameDir(domainName) + File.separator + DIR_CONFIG;
	}

	public String getConfigFilePath(String domainName) {
		return getConfigDirPath(domainName) + File.separator + CONFIG_FILE;
	}

	public String getSecurityDirPath(String domainName) {
		// The security directory sits inside the domain's config directory, not beside it.
		return getConfigDirPath(domainName) + File.separator + DIR_SECURITY;
	}

	public String getServersDir(String domainName) {
		return getDomainNameDir(domainName) + File.separator + DIR_SERVERS;
	}

	public String getServerNameDir(String domainName, String serverName) {
		return getServersDir(domainName) + File.separator + serverName;
	}

	/**
	 * Every per-server file below is placed here, named after the server.
	 */
	public String getServerNodeManagerDir(String domainName, String serverName) {
		return getServerNameDir(domainName, serverName) + File.separator
				+ DIR_NODEMANAGER;
	}

	public String getServerLogDirPath(String domainName, String serverName) {
		return getServerNameDir(domainName, serverName) + File.separator
				+ DIR_LOGS;
	}

	/**
	 * Gives jeusHome/lib/jext.
	 */
	public String getPatchDirPath() {
		return jeusHome + File.separator + DIR_LIB + File.separator + DIR_JEXT;
	}

	/**
	 * Gives <server nodemanager dir>/<serverName>.lck as a File; the file is not created.
	 */
	public File getLockFile(String domainName, String serverName) {
		String serverLockFileName = getServerNodeManagerDir(domainName,
				serverName)
				+ File.separator + serverName + ".lck";
		return new File(serverLockFileName);
	}

	public File getPidFile(String domainName, String serverName) {
		String serverPIDFileName = getServerNodeManagerDir(domainName,
				serverName)
				+ File.separator + serverName + ".pid";
		return new File(serverPIDFileName);
	}

	public File getStateFile(String domainName, String serverName) {
		String serverStateFileName = getServerNodeManagerDir(domainName,
				serverName)
				+ File.separator + serverName + ".state";
		return new File(serverStateFileName);
	}

	public File getAddressFile(String domainName, String serverName) {
		String serverAddressFileName = getServerNodeManagerDir(domainName,
				serverName)
				+ File.separator + serverName + ".address";
		return new File(serverAddressFileName);
	}

	public File getServerPropertiesFile(String domainName, String serverName) {
		String serverPropertiesFileName = getServerNodeManagerDir(domainName,
				serverName)
				+ File.separator + serverName + ".properties";
		return new File(serverPropertiesFileName);
	}

	/**
	 * Unlike the one-argument overload, this returns only the bare directory name "servers", not a
	 * full path.
	 */
	public String getServersDir() {
		return DIR_SERVERS;
	}
}
