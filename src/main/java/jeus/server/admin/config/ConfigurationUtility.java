/*
 * init must run before any path lookup, since it fills the type list and the three path maps from
 * the domain's config and pending directories. An edit goes through writePendingXml, which
 * validates and marshals a JAXB root to the pending path under the type's file lock.
 * updatePendingToRuntimeXml then moves the pending file over the runtime file under the same lock,
 * either plainly or after a history rotation. resynchronizeWithDas reads every root, downloads
 * changed files from the DAS, rereads the changed ones and hands both sets to
 * ConfigurationManagerAgentService.
 */
package jeus.server.admin.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.internal.message.MessageBundlesFactory;
import jeus.server.JeusEnvironment;
import jeus.server.filetransfer.ConfigurationSynchronizer;
import jeus.server.service.internal.ConfigurationException;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.server.service.internal.ConfigurationType;
import jeus.server.service.internal.ConfigurationType.ROOT_TYPE;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.HostInfo;
import jeus.util.file.ConfigFile;
import jeus.util.file.FileLockManager;
import jeus.util.file.FileUtils;
import jeus.util.logging.FileRotator;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Configuration;
import jeus.util.properties.JeusServerProperties;
import jeus.xml.binding.jeusDD.AccountsType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.PoliciesType;
import jeus.xml.binding.util.JeusBindingInterface;

/**
 * Static registry of configuration XML files per ConfigurationType: runtime path, pending path and
 * lock file path, plus promotion of a pending file to runtime with optional history backups. The
 * list and maps are plain ArrayList and HashMap with no synchronization here, except for the lock
 * file cache.
 */
public class ConfigurationUtility {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");
	/**
	 * Filled in this order: domain, webXml, webCommonXml, an optional securityKey, then one
	 * accounts and one policies type per qualifying security domain.
	 */
	private static final List<ConfigurationType> configurationTypeList = new ArrayList<ConfigurationType>();
	/**
	 * Lookups for a type that was never registered return null here and in the two maps below.
	 */
	private static final Map<ConfigurationType, String> pendingXmlPaths = new HashMap<ConfigurationType, String>();
	private static final Map<ConfigurationType, String> runtimeXmlPaths = new HashMap<ConfigurationType, String>();
	private static final Map<ConfigurationType, String> lockFilePaths = new HashMap<ConfigurationType, String>();
	/**
	 * Lazily filled cache of lock File objects, guarded by synchronizing on this map itself.
	 */
	private static final Map<ConfigurationType, File> lockFiles = new HashMap<ConfigurationType, File>();
	private static final FileLockManager lockManager = FileLockManager.getNIOFileLockManager();
	/**
	 * Becomes true once in init; addSecurityXml and removeSecurityXml do nothing while it is
	 * false.
	 */
	private static AtomicBoolean initialized = new AtomicBoolean(false);

	public static JeusBindingInterface cloneJaxbType(ConfigurationType type, JeusBindingInterface cloneBeforeEdit) {
		// A null input returns null without looking at the type.
		if (cloneBeforeEdit == null) {
			return null;
		}

		try {
			switch (type.getRootType()) {
			case domain:
				return ((DomainType) cloneBeforeEdit).cloneDomainType();
			case accounts:
				return ((AccountsType) cloneBeforeEdit).cloneAccountsType();
			case policies:
				return ((PoliciesType) cloneBeforeEdit).clonePoliciesType();
			// webXml, webCommonXml and securityKey have no clone and yield null.
			case webXml:
				// should not happen
				return null;
			case webCommonXml:
				// should not happen
				return null;
			case securityKey:
				// should not happen
				return null;
			default:
				// Only JAXBException is caught below, so this RuntimeException reaches the caller
				// unwrapped.
				throw new RuntimeException("ROOT type is not proper.");
			}
		} catch (JAXBException e) {
			throw new ConfigurationException("failed to clone jaxb for " + type, e);
		}
	}

	public static void init() {

		// compareAndSet lets only the first caller fill the registry; every later call returns at
		// once.
		if (initialized.compareAndSet(false, true)) {
			final String RUNTIME_XML = JeusEnvironment.currentDomain().getConfigDirPath() + File.separator;
			final String PENDING_XML = JeusEnvironment.currentDomain().getPendingConfigDirPath() + File.separator;
			configurationTypeList.add(ConfigurationType.DOMAIN_TYPE);
			configurationTypeList.add(new ConfigurationType(ROOT_TYPE.webXml));
			configurationTypeList.add(new ConfigurationType(ROOT_TYPE.webCommonXml));
			// securityKey is registered only if its runtime file already exists when init runs.
			if (new File(RUNTIME_XML + new ConfigurationType(ROOT_TYPE.securityKey).getXMLPath()).exists()) {
				configurationTypeList.add(new ConfigurationType(ROOT_TYPE.securityKey));
			}

			// One accounts type per security domain whose authentication uses the XML repository;
			// the loop below does the same for authorization and policies.
			for (String securityDomainNamesUsingXmlAuthentication : JEUSConfigurationRoot.getInstance().getDomainDescriptor().getSecurityDomainNamesUsingXmlAuthenticationRepository()) {
				configurationTypeList.add(new ConfigurationType(ROOT_TYPE.accounts, securityDomainNamesUsingXmlAuthentication));
			}
			for (String securityDomainNamesUsingXmlAuthorization : JEUSConfigurationRoot.getInstance().getDomainDescriptor().getSecurityDomainNamesUsingXmlAuthorizationRepository()) {
				configurationTypeList.add(new ConfigurationType(ROOT_TYPE.policies, securityDomainNamesUsingXmlAuthorization));
			}

			for (ConfigurationType type : getConfigurationTypeList()) {
				// Runtime and lock paths sit under the config directory and the pending path under
				// the pending directory; for an XML path p the runtime path is the config dir, a
				// separator, then p.
				runtimeXmlPaths.put(type, RUNTIME_XML + type.getXMLPath());
				pendingXmlPaths.put(type, PENDING_XML + type.getXMLPath());
				lockFilePaths.put(type, RUNTIME_XML + type.getLockPath());
			}
		}
	}

	public static void addSecurityXml(ConfigurationType configType) {
		if (initialized.get()) {
			final String RUNTIME_XML = JeusEnvironment.currentDomain().getConfigDirPath() + File.separator;
			final String PENDING_XML = JeusEnvironment.currentDomain().getPendingConfigDirPath() + File.separator;
			// The same object added twice appears twice in the list, while each map keeps a single
			// entry for it.
			configurationTypeList.add(configType);
			runtimeXmlPaths.put(configType, RUNTIME_XML + configType.getXMLPath());
			pendingXmlPaths.put(configType, PENDING_XML + configType.getXMLPath());
			lockFilePaths.put(configType, RUNTIME_XML + configType.getLockPath());
		}
	}

	public static void removeSecurityXml(ConfigurationType configType) {
		if (initialized.get()) {
			// List.remove drops only the first match, and any cached File in lockFiles for this
			// type stays in place.
			configurationTypeList.remove(configType);
			runtimeXmlPaths.remove(configType);
			pendingXmlPaths.remove(configType);
			lockFilePaths.remove(configType);
		}
	}

	public static List<ConfigurationType> getConfigurationTypeList() {
		// Returns the internal list itself, so callers see later adds and removes and can change
		// it.
		return configurationTypeList;
	}

	public static boolean hasConfig() {
		// Also true when nothing is registered, for example before init.
		for (String file : runtimeXmlPaths.values()) {
			File configFile = new File(file);
			if (!configFile.exists()) {
				return false;
			}
		}
		return true;
	}

	private static List<ConfigurationType> receiveConfigurationFromDas(HostInfo dasHostInfo, String domainName, String serverName) throws Exception {
		try {
			// Passes the live type list; the result holds the types whose files changed, and an
			// empty list means nothing changed.
			ConfigurationSynchronizer configSync = ConfigurationSynchronizer.getInstance(dasHostInfo, domainName, serverName, null, configurationTypeList);
			List<ConfigurationType> modifiedList = configSync.downloadConfigFileFromDAS();

			if (modifiedList.isEmpty()) { // not modified
				if (logger.isLoggable(JeusMessage_Configuration._300_LEVEL)) {
					logger.log(JeusMessage_Configuration._300_LEVEL, JeusMessage_Configuration._300);
				}
			} else {
				if (logger.isLoggable(JeusMessage_Configuration._302_LEVEL)) {
					logger.log(JeusMessage_Configuration._302_LEVEL, JeusMessage_Configuration._302, modifiedList, dasHostInfo);
				}
			}
			return modifiedList;
		} catch (Exception e) { // FATAL Case - failed to download configuration from DAS
			if (logger.isLoggable(JeusMessage_Configuration._304_LEVEL)) {
				logger.log(JeusMessage_Configuration._304_LEVEL, JeusMessage_Configuration._304, dasHostInfo);
			}
			// The failure is logged with the DAS host and rethrown unchanged.
			throw e;
		}
	}

	public static void resynchronizeWithDas(HostInfo dasHostInfo) throws Exception {
		Map<ConfigurationType, JeusBindingInterface> beforeRootTypes = new HashMap<ConfigurationType, JeusBindingInterface>();
		// Every registered type is read from its runtime file before the download can overwrite
		// it.
		for (ConfigurationType type : configurationTypeList) {
			beforeRootTypes.put(type, getRootTypeFromXml(type));
		}

		List<ConfigurationType> updatedTypes = receiveConfigurationFromDas(dasHostInfo, JeusEnvironment.currentDomain().getName(), JeusEnvironment.getCurrentServerName());

		Map<ConfigurationType, JeusBindingInterface> afterRootTypes = new HashMap<ConfigurationType, JeusBindingInterface>();
		// Only types reported as modified are reread, so afterRootTypes can be smaller than
		// beforeRootTypes.
		for (ConfigurationType type : updatedTypes) {
			afterRootTypes.put(type, getRootTypeFromXml(type));
		}

		ConfigurationManagerAgentService.getInstance().resynchronizeConfigurations(beforeRootTypes, afterRootTypes);
	}

	public static Map<ConfigurationType, String> getRuntimeXmlPaths() {
		return runtimeXmlPaths;
	}

	public static void updatePendingToRuntimeXml(ConfigurationType type) {
		// For an unregistered type both paths are null, and the tryLock failure that follows is
		// wrapped as a ConfigurationException.
		updatePendingToRuntimeXml(type, runtimeXmlPaths.get(type), pendingXmlPaths.get(type));
	}

	public static void updateBackupToRuntimeXml(String origin, String backup) {
		// Promotes a backup file to the given path under the domain type's lock, with the backup
		// taking the pending file's place.
		updatePendingToRuntimeXml(ConfigurationType.DOMAIN_TYPE, origin, backup);
	}

	public static void updatePendingToRuntimeXml(ConfigurationType type, String fileName, String pendingFileName) {
		boolean locked = false;
		try {
			// readXml and writeXml use the same per-type lock, so a promotion does not interleave
			// with reading or writing that type.
			locked = tryLock(type);
			if (!locked) {
				throw new IOException("failed to lock " + type.getXMLPath());
			}

			// A backup size of zero or less disables history: the runtime file is replaced and any
			// history directory is removed.
			if (JeusServerProperties.CONFIG_FILE_BACKUP_SIZE <= 0) {
				File pendingFile = new File(pendingFileName);
				File configFile = new File(fileName);

				if (configFile.exists()) {
					// The target is deleted first so that renameTo is not blocked by an existing
					// file; if the rename still fails, the content is copied and the pending file
					// remains.
					configFile.delete();
				}

				boolean renameResult = pendingFile.renameTo(configFile);
				if (!renameResult) {
					FileUtils.copy(pendingFile, configFile);
				}

				String backupDirPath = JeusEnvironment.currentDomain().getHistoryConfigDirPath();
				File backupDir = new File(backupDirPath);

				if (backupDir.exists()) {
					FileUtils.deleteDirectoryRecursively(backupDir);
				}
			} else {
				FileRotator fileRotator = makeFileRotator(fileName);

				// Records the current runtime file in the history directory; a false result aborts
				// before the pending file is touched.
				boolean rotateResult = fileRotator.generate(Calendar.getInstance());
				if (!rotateResult) {
					throw new IOException(MessageBundlesFactory.getInstance().getMessageString(JeusMessage_Configuration._308, type.getXMLPath()));
				}

				// Unlike the branch without backups, a failed rename has no copy fallback: the
				// rotation is rolled back and the call fails.
				boolean renameResult = rename(pendingFileName, fileName);
				if (!renameResult) {
					// restore original file
					fileRotator.rollbackRotatedFile();
					throw new IOException(MessageBundlesFactory.getInstance().getMessageString(JeusMessage_Configuration._306, type.getXMLPath()));
				}
			}
		} catch (Throwable t) {
			// Every failure, including a failed lock, becomes a ConfigurationException; finally
			// releases the lock only if it was acquired.
			throw new ConfigurationException(t, JeusMessage_Configuration._310, new Object[] { type.getXMLPath() });
		} finally {
			if (locked) {
				releaseLock(type);
			}
		}
	}

	public static JeusBindingInterface getRootTypeFromXml(ConfigurationType type) throws ConfigurationException {
		// The runtime path is used for the domain type only; accounts and policies are loaded by
		// security domain through JEUSSecurityConfigurationUtil.
		return readXml(type, getRuntimeXmlPath(type));
	}

	/**
	 * Returns the in-memory objects without touching files or taking the lock.
	 */
	public static JeusBindingInterface getRootTypeFromCache(ConfigurationType type) throws ConfigurationException {
		try {
			switch (type.getRootType()) {
			case domain:
				return JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
			case accounts:
				return JEUSSecurityConfigurationUtil.getRuntimeAccountsType(type.getSecurityDomain());
			case policies:
				return JEUSSecurityConfigurationUtil.getRuntimePoliciesType(type.getSecurityDomain());
			case webXml:
				// should not happen
				return null;
			case webCommonXml:
				// should not happen
				return null;
			case securityKey:
				// should not happen
				return null;
			default:
				throw new RuntimeException(MessageBundlesFactory.getInstance().getMessageString(JeusMessage_Configuration._312, (Object[]) ConfigurationType.ROOT_TYPE.values()));
			}
		} catch (Exception e) {
			throw new ConfigurationException(e, JeusMessage_Configuration._310, new Object[] { type.getXMLPath() });
		}
	}

	private static JeusBindingInterface readXml(ConfigurationType type, String xmlPath) throws ConfigurationException {
		boolean locked = false;
		try {
			locked = tryLock(type);
			if (!locked) {
				throw new IOException("failed to lock " + type.getXMLPath());
			}
			switch (type.getRootType()) {
			case domain:
				return (JeusBindingInterface) new JEUSDomainDescriptorFile(new ConfigFile("config://" + xmlPath)).getConfigDescriptor(null);
			case accounts:
				return JEUSSecurityConfigurationUtil.getXmlAccountsType(type.getSecurityDomain());
			case policies:
				return JEUSSecurityConfigurationUtil.getXmlPoliciesType(type.getSecurityDomain());
			case webXml:
				// should not happen
				return null;
			case webCommonXml:
				// should not happen
				return null;
			case securityKey:
				// should not happen
				return null;
			default:
				throw new RuntimeException(MessageBundlesFactory.getInstance().getMessageString(JeusMessage_Configuration._312, (Object[]) ConfigurationType.ROOT_TYPE.values()));
			}
		} catch (Exception e) {
			// Read failures use message _314, while writes use _316 and promotions use _310.
			throw new ConfigurationException(e, JeusMessage_Configuration._314, new Object[] { type.getXMLPath() });
		} finally {
			if (locked) {
				releaseLock(type);
			}
		}
	}

	public static void writePendingXml(ConfigurationType type, JeusBindingInterface jaxbType) throws ConfigurationException {
		writeXml(type, jaxbType, getPendingXmlPath(type));
	}

	private static void writeXml(ConfigurationType type, JeusBindingInterface jaxbType, String xmlPath) throws ConfigurationException {
		boolean locked = false;
		try {
			locked = tryLock(type);
			if (!locked) {
				throw new IOException("failed to lock " + type.getXMLPath());
			}
			switch (type.getRootType()) {
			case domain:
				JEUSDomainDescriptor newDomainDescriptor = new JEUSDomainDescriptor(JeusEnvironment.currentDomain().getName(), (DomainType) jaxbType);
				// Validation runs on a new descriptor before marshalling, so a failing domain is
				// never written to the pending file.
				newDomainDescriptor.validate();
				new JEUSDomainDescriptorFile(new ConfigFile("config://" + xmlPath)).marshalConfigDescriptor(newDomainDescriptor.getDomainType());
				break;
			case accounts:
				// Security roots are validated before they are written; the write goes to the
				// pending path passed in.
				JEUSSecurityConfigurationUtil.validateAccountsType(type.getSecurityDomain(), (AccountsType) jaxbType);
				JEUSSecurityConfigurationUtil.writeAccountsXml(type.getSecurityDomain(), (AccountsType) jaxbType, xmlPath);
				break;
			case policies:
				JEUSSecurityConfigurationUtil.validatePoliciesType(type.getSecurityDomain(), (PoliciesType) jaxbType);
				JEUSSecurityConfigurationUtil.writePoliciesXml(type.getSecurityDomain(), (PoliciesType) jaxbType, xmlPath);
				break;
			// webXml, webCommonXml and securityKey write nothing and raise no error.
			case webXml:
				// should not happen
				break;
			case webCommonXml:
				// should not happen
				break;
			case securityKey:
				// should not happen
				break;
			default:
				throw new RuntimeException(MessageBundlesFactory.getInstance().getMessageString(JeusMessage_Configuration._312, (Object[]) ConfigurationType.ROOT_TYPE.values()));
			}
		} catch (Exception e) {
			throw new ConfigurationException(e, JeusMessage_Configuration._316, new Object[] { type.getXMLPath() });
		} finally {
			if (locked) {
				releaseLock(type);
			}
		}
	}

	private static String getPendingXmlPath(ConfigurationType type) {
		return pendingXmlPaths.get(type);
	}

	public static String getRuntimeXmlPath(ConfigurationType type) {
		return runtimeXmlPaths.get(type);
	}

	public static String getRelativeRuntimeXmlPath(ConfigurationType type) {
		// Builds a relative form that is not resolved against the config directory: an XML path
		// "a.xml" gives "config:/a.xml".
		return "config:/" + type.getXMLPath();
	}

	/** @return if lock is not acquired, false */
	public static boolean tryLock(ConfigurationType type) throws InterruptedException {
		File file;
		// The lookup and insert share the monitor so that threads get the same File per type, and
		// acquireLock is called outside it.
		synchronized (lockFiles) {
			file = lockFiles.get(type);
			if (file == null) {
				// Throws NullPointerException for a type with no lock path, because new File(null)
				// does.
				file = new File(lockFilePaths.get(type));
				lockFiles.put(type, file);
			}
		}

		return lockManager.acquireLock(file);
	}

	public static void releaseLock(ConfigurationType type) {
		File file;
		synchronized (lockFiles) {
			file = lockFiles.get(type);
			// With no cached File, one is built but cached and released only if the lock manager
			// reports holding it; otherwise the call returns quietly.
			if (file == null) {
				file = new File(lockFilePaths.get(type));
				if (lockManager.hasLock(file) == false) {
					return;
				}
				lockFiles.put(type, file);
			}
		}

		lockManager.releaseLock(file);
	}

	private static FileRotator makeFileRotator(String fileName) {
		FileRotator.FileRotatorBuilder builder = new FileRotator.FileRotatorBuilder();

		int fileNameIdx = fileName.lastIndexOf(File.separator);
		String dir = fileName.substring(0, fileNameIdx + 1);
		String backupDir = JeusEnvironment.currentDomain().getHistoryConfigDirPath();

		// Backups go to the history directory with seconds-based rotation, and the count comes
		// from CONFIG_FILE_BACKUP_SIZE.
		FileRotator fileRotator = builder.fileName(fileName).rotationDir(backupDir).rotationType(FileRotator.FileRotationType.SECONDS).rotationCount(JeusServerProperties.CONFIG_FILE_BACKUP_SIZE).isLogFile(false).build();

		return fileRotator;
	}

	private static boolean renamePendingToRuntime(ConfigurationType type) {
		return rename(pendingXmlPaths.get(type), runtimeXmlPaths.get(type));
	}

	private static boolean rename(String before, String after) {
		File pendingFile = new File(before);
		File runtimeFile = new File(after);

		// File.renameTo is platform dependent and may return false, for example when the target
		// exists; callers treat false as failure.
		return pendingFile.renameTo(runtimeFile);
	}
}
