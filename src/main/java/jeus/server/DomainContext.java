/*
 * Derives one domain's fixed directory layout from its root path and the JEUS home, all computed
 * in the constructor, and hands the paths out through getters. For a root R, configuration lives
 * under R/config (domain.xml, .pending, security, .history), and deployment data lives under
 * R/.applications, R/.uploaded, R/.downloaded, R/.staging and R/.deploymentplans. Account and
 * policy file paths sit in static sets shared by every instance and are merged by
 * getConfigFilePaths. The config directory archive is opened on first request and then reused.
 */
package jeus.server;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.util.JeusBootstrapProperties;
import jeus.util.properties.JeusSslProperties;

public class DomainContext {

	private final String name;

	private final String domainRootPath;
	private final String configDirPath;
	private final String pendingConfigDirPath;

	private FileArchive configArchive;

	private final String configFilePath;

	private final String securityDirPath;

	private final String historyConfigDirPath;

	private final String dataDirPath;

	private String libDirPath;

	private String patchLibDirPath;

	private String appLibDirPath;

	private final String appDirPath;

	private final String uploadDirPath;

	private final String downloadedDirPath;

	private final String stagingDirPath;

	private final String deploymentPlanDirPath;

	/**
	 * Static, so a path added through any DomainContext is seen by all of them; the HashSet drops
	 * repeated paths.
	 */
	private static final Set<String> accountsFilePaths = new HashSet<String>();

	private static final Set<String> policiesFilePaths = new HashSet<String>();

	public static final String CONFIG_DIR_NAME = "config";

	public static final String PENDING_DIR_NAME = ".pending";

	public static final String SECURITY_DIR_NAME = "security";

	public static final String SERVLET_DIR_NAME = "servlet";

	public static final String HISTORY_DIR_NAME = ".history";

	public static final String LIB_DIR_NAME = "lib";

	public static final String JEXT_DIR_NAME = "jext";

	private static final String APPLICATIONS_DIR_NAME = ".applications";

	private static final String UPLOADED_DIR_NAME = ".uploaded";

	private static final String DOWNLOADED_DIR_NAME = ".downloaded";

	private static final String DEPLOYMENT_PLAN_DIR_NAME = ".deploymentplans";

	public static final String STAGING_DIR_NAME = ".staging";

	public static final String tempFileName = "masterpassword.temp";

	/**
	 * Only builds strings; no directory is checked or created. The library paths come from
	 * JeusBootstrapProperties.JEUS_HOME rather than the domain root, giving JEUS_HOME/lib and
	 * JEUS_HOME/lib/jext.
	 */
	public DomainContext(String name, String domainRootPath) {
		this.name = name;
		this.domainRootPath = domainRootPath;
		this.configDirPath = domainRootPath + File.separator + CONFIG_DIR_NAME;
		this.pendingConfigDirPath = configDirPath + File.separator + PENDING_DIR_NAME;
		this.configFilePath = configDirPath + File.separator + "domain.xml";
		this.securityDirPath = configDirPath + File.separator + SECURITY_DIR_NAME;
		this.historyConfigDirPath = configDirPath + File.separator + HISTORY_DIR_NAME;
		this.dataDirPath = domainRootPath + File.separator + "data";
		this.appDirPath = domainRootPath + File.separator + APPLICATIONS_DIR_NAME;
		this.deploymentPlanDirPath = domainRootPath + File.separator + DEPLOYMENT_PLAN_DIR_NAME;
		this.uploadDirPath = domainRootPath + File.separator + UPLOADED_DIR_NAME;
		this.downloadedDirPath = domainRootPath + File.separator + DOWNLOADED_DIR_NAME;
		this.stagingDirPath = domainRootPath + File.separator + STAGING_DIR_NAME;
		this.libDirPath = JeusBootstrapProperties.JEUS_HOME + File.separator + "lib";
		this.patchLibDirPath = libDirPath + File.separator + "jext";
	}

	public String getName() {
		return name;
	}

	public String getRootPath() {
		return domainRootPath;
	}

	public String getConfigDirPath() {
		return configDirPath;
	}

	/**
	 * Opens the archive on the first call and returns the same instance afterwards; a failed open
	 * throws IOException and leaves the field null, so the next call tries again.
	 */
	public FileArchive getConfigDirArchive() throws IOException {
		if (configArchive == null) {
			configArchive = FileArchiveFactory.openArchiveStatic(configDirPath);
		}
		return configArchive;

	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	/**
	 * The domainName argument is not used; the path goes into the shared static set.
	 */
	public void putAccountsFilePath(String domainName, String accountsFilePath) {
		accountsFilePaths.add(accountsFilePath);
	}

	public void putPoliciesFilePath(String domainName, String policiesFilePath) {

		policiesFilePaths.add(policiesFilePath);

	}

	/**
	 * Returns domain.xml plus every registered accounts and policies path, with duplicates merged;
	 * the array order follows HashSet iteration and is not fixed.
	 */
	public String[] getConfigFilePaths() {
		Set<String> allConfigFiles = new HashSet<String>();
		allConfigFiles.add(configFilePath);
		allConfigFiles.addAll(accountsFilePaths);
		allConfigFiles.addAll(policiesFilePaths);

		String[] result = new String[allConfigFiles.size()];
		Iterator iter = allConfigFiles.iterator();
		int i = 0;
		while (iter.hasNext()) {
			result[i] = (String) iter.next();
			i++;
		}
		return result;
	}

	public String getSecurityDirPath() {
		return securityDirPath;
	}

	public String getPendingConfigDirPath() {
		return pendingConfigDirPath;
	}

	public String getHistoryConfigDirPath() {
		return historyConfigDirPath;
	}

	public String getDataDirPath() {
		return dataDirPath;
	}

	public String getAppDirPath() {
		return appDirPath;
	}

	public String getDeploymentPlanDirPath() {
		return deploymentPlanDirPath;
	}

	public String getUploadDirPath() {
		return uploadDirPath;
	}

	public String getDownloadedDirPath() {
		return downloadedDirPath;
	}

	/**
	 * Nests the applications directory under the downloaded one, giving
	 * R/.downloaded/.applications; the next two methods do the same for deployment plans and
	 * staging.
	 */
	public String getDownloadedAppDirName() {
		return downloadedDirPath + File.separator + APPLICATIONS_DIR_NAME;
	}

	public String getDownloadedDeploymentPlanDirPath() {
		return downloadedDirPath + File.separator + DEPLOYMENT_PLAN_DIR_NAME;
	}

	public String getDownloadedStagingDirName() {
		return downloadedDirPath + File.separator + STAGING_DIR_NAME;
	}

	public String getStagingDirectoryPath() {
		return stagingDirPath;
	}

	public String getLibDirPath() {
		return libDirPath;
	}

	public String getPatchLibDirPath() {
		return patchLibDirPath;
	}

	/**
	 * A configured SSL key store path wins; otherwise it is R/config/keystore.
	 * getSSLTrustStorePath follows the same rule with truststore.
	 */
	public String getSSLKeyStorePath() {
		if (JeusSslProperties.SSL_KEY_STORE_PATH != null) {
			return JeusSslProperties.SSL_KEY_STORE_PATH;
		} else {
			return configDirPath + File.separator + "keystore";
		}
	}

	public String getSSLTrustStorePath() {
		if (JeusSslProperties.SSL_TRUST_STORE_PATH != null) {
			return JeusSslProperties.SSL_TRUST_STORE_PATH;
		} else {
			return configDirPath + File.separator + "truststore";
		}
	}

	/**
	 * Resolves to R/config/security/masterpassword.temp.
	 */
	public String getMasterPasswordFilePath() {
		return getSecurityDirPath() + File.separator + tempFileName;
	}
}
