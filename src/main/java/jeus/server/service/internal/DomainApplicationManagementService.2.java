package jeus.server.service.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import javax.enterprise.deploy.shared.ModuleType;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.DeployedApplicationInformation;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.util.ModuleTypeResolver;
import jeus.management.JeusManagementException;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.server.admin.ManagedServerManager;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;
import jeus.util.xmlrule.InvalidRuleException;
import jeus.xml.util.JeusDDVersionEndurer;

/**
 * Domain application management service. Discovers applications in the repositories, queries their status and
 * running state, upgrades their deployment descriptors and prepares them for installation.
 */
public class DomainApplicationManagementService extends JEUSService
		implements DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {

	/** Permission required to read application information */
	private ResourcePermission appInfoPermission;

	/** Administration permission for granting permission to install application to administrators. */
	private ResourcePermission installPermission;

	/** Administration permission for granting permission to redeploy applications to administrators. */
	private ResourcePermission redeployPermission;

	/** Collection for saving installed DeploymentInformation */
	private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<String, DeploymentInformation>();
	/** Collection of strings for saving repositories of installed applications */
	private final List<String> applicationRepositoryList = new ArrayList<String>();

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	/**
	 * Gets the applications from application repository.
	 *
	 * @return the applications from application repository
	 */
	private Map<String, DeploymentInformation> getApplicationsInAppRepositories() {
		Map<String, DeploymentInformation> applicationsInAppRepository = new ConcurrentHashMap<String, DeploymentInformation>();

		for (String applicationRepository : applicationRepositoryList) {
			File applicationRepositoryFile = new File(applicationRepository);
			// Relative paths and non-directories in the repository list are skipped without
			// logging.
			if (!applicationRepositoryFile.isAbsolute() || !applicationRepositoryFile.isDirectory()) {
				continue;
			}
			File[] installedAppFiles = applicationRepositoryFile.listFiles(this);
			for (File installAppFile : installedAppFiles) {
				// The application ID is the file name including its extension. For example,
				// "shop.war" has the ID "shop.war".
				String applicationId = installAppFile.getName();
				DeploymentInformation deploymentInformation = applications.get(applicationId);
				if (deploymentInformation == null) {
					// Not yet known in memory: register it as an installed application.
					deploymentInformation = new DeploymentInformation();
					deploymentInformation.setApplicationID(applicationId);
					deploymentInformation.setApplicationPath(installAppFile.getAbsolutePath());
					deploymentInformation.setStatus(DASApplicationStatus.INSTALLED);
					// The record stays not installed, so getApplication checks that its file still
					// exists.
					deploymentInformation.setInstalled(false);

					applicationsInAppRepository.put(applicationId, deploymentInformation);

					deploymentInformation.setSupportGracefulRedeploy(
							checkGracefulRedeploymentSupport(installAppFile.getAbsolutePath()));
					// putIfAbsent keeps a record registered concurrently by another thread.
					applications.putIfAbsent(applicationId, deploymentInformation);
				} else if (!installAppFile.getAbsolutePath().equals(deploymentInformation.getApplicationPath())) {

					// The same ID at a different path keeps the in-memory record and is only
					// logged. It is left out of the result, so within one scan the first
					// repository in list order wins.
					if (logger.isLoggable(JeusMessage_Deploy._5_LEVEL)) {
						logger.log(JeusMessage_Deploy._5_LEVEL, JeusMessage_Deploy._5, applicationId,
								deploymentInformation.getApplicationPath(), installAppFile.getAbsolutePath());
					}
				} else {
					applicationsInAppRepository.put(applicationId, deploymentInformation);
				}
			}
		}

		// A fresh map per call, wrapped read-only. It holds only applications found on disk in
		// this scan.
		return Collections.unmodifiableMap(applicationsInAppRepository);
	}

	/**
	 * @see java.io.FilenameFilter
	 */
	@Override
	public boolean accept(File dir, String name) {
		// Directories pass under any name. Files pass only by lowercase suffix, so "APP.WAR" is
		// rejected.
		return new File(dir, name).isDirectory() || name.endsWith(".war") || name.endsWith(".rar")
				|| name.endsWith(".jar") || name.endsWith(".ear");
	}

	@Override
	public DeploymentInformation getApplicationInfo(String applicationId, boolean install) {
		// appInfoPermission is enough. Without it, the install or redeploy permission is checked,
		// depending on the flag. If that also fails, the exception from the first check is
		// rethrown.
		try {
			SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);
		} catch (RuntimeException e) {
			try {
				if (install) {
					SecurityCommonService.checkPermission(installPermission);
				} else {
					SecurityCommonService.checkPermission(redeployPermission);
				}
			} catch (Exception ex) {
				throw e;
			}
		}

		// No status refresh. Returns null for an unknown ID.
		return applications.get(applicationId);
	}

	@Override
	public DeploymentInformation getApplication(String applicationId, boolean detail) {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		DeploymentInformation deploymentInformation = applications.get(applicationId);

		if (deploymentInformation == null) {
			return null;
		}

		// Status snapshot taken before the refresh. Every transition below is decided against it.
		DASApplicationStatus previousStatus = (DASApplicationStatus) deploymentInformation.getStatus().get();
		if (!deploymentInformation.isInstalled()) {
			String applicationPath = deploymentInformation.getApplicationPath();
			if (applicationPath == null || applicationPath.isEmpty()) {
				return null;
			}
			File appFile = new File(applicationPath);
			// A missing file removes an INSTALLED record from the results (getApplications then
			// drops it). Any other status is only logged and still refreshed.
			if (!appFile.exists()) {
				// An installed application whose file is gone is reported as absent.
				if (previousStatus == DASApplicationStatus.INSTALLED) {
					return null;
				}

				if (logger.isLoggable(JeusMessage_Deploy._9_LEVEL)) {
					logger.log(JeusMessage_Deploy._9_LEVEL, JeusMessage_Deploy._9, applicationId);
				}
			}
		}

		// INSTALLED records are returned without contacting any server.
		if (previousStatus == DASApplicationStatus.INSTALLED) {
			return deploymentInformation;
		} else if (deploymentInformation.isTodoUndeploy()) {
			if (logger.isLoggable(JeusMessage_Deploy._6_LEVEL)) {
				logger.log(JeusMessage_Deploy._6_LEVEL, JeusMessage_Deploy._6, applicationId);
			}
		}

		Set<String> runningServers = new HashSet<String>();
		// An all-target application counts every alive server in the domain. Otherwise the listed
		// servers and the alive cluster members count, and the set merges a server that appears in
		// both.
		if (deploymentInformation.isAllTargetDeploy()) {
			List<String> allServerTargets = ManagedServerManager.aliveServerNamesInDomain();
			for (String serverName : allServerTargets) {
				if (ManagedServerManager.isServiceUp(serverName)) {
					runningServers.add(serverName);
				}
			}
		} else {
			if (!deploymentInformation.getServerTargets().isEmpty()) {
				for (String serverName : deploymentInformation.getServerTargets()) {
					if (ManagedServerManager.isServiceUp(serverName)) {
						runningServers.add(serverName);
					}
				}
			}

			if (!deploymentInformation.getClusterTargets().isEmpty()) {
				for (String clusterName : deploymentInformation.getClusterTargets()) {
					List<String> clusterMembers = ManagedServerManager.aliveServerNamesInCluster(clusterName);
					for (String clusterMember : clusterMembers) {
						if (ManagedServerManager.isServiceUp(clusterMember)) {
							runningServers.add(clusterMember);
						}
					}
				}
			}
		}
		boolean findServer = false;
		// With no running target, RUNNING falls back to DEPLOYED. DISTRIBUTED also becomes
		// DEPLOYED unless the application is distribute-only.
		if (runningServers.isEmpty() && previousStatus == DASApplicationStatus.RUNNING) {
			deploymentInformation.setStatus(DASApplicationStatus.DEPLOYED);
		} else if (runningServers.isEmpty() && previousStatus == DASApplicationStatus.DISTRIBUTED
				&& !deploymentInformation.isOnlyDistribute()) {
			deploymentInformation.setStatus(DASApplicationStatus.DEPLOYED);
		} else {
			if (!runningServers.isEmpty()) {
				for (String targetServer : runningServers) {
					try {
						ServerDeploymentServiceMBean serverDeploymentServiceMBean = getServerDeploymentService(
								targetServer);
						ApplicationState state = serverDeploymentServiceMBean.getApplicationState(applicationId);
						// A running target that does not know the application marks it DEPLOYED
						// only if no earlier server matched. A later server that reports a state
						// still overrides this.
						if (state == null) {
							if (!findServer) {
								findServer = true;
								deploymentInformation.setStatus(DASApplicationStatus.DEPLOYED);
							}
							continue;
						}

						// The ApplicationState string must match a DASApplicationStatus constant
						// name. Otherwise valueOf throws IllegalArgumentException, which is not
						// caught here.
						DASApplicationStatus status = DASApplicationStatus.valueOf(state.toString());
						// Once the status is RUNNING, either from the snapshot or from an earlier
						// server, later servers cannot overwrite it. A single running server
						// therefore keeps the application RUNNING.
						if (previousStatus != DASApplicationStatus.RUNNING) {
							deploymentInformation.setStatus(status);
							previousStatus = status;
						}

						findServer = true;
						// Without detail, the loop stops at the first RUNNING server, or at the
						// first reporting server for a distribute-only application.
						if (!detail && (status == DASApplicationStatus.RUNNING || deploymentInformation.isOnlyDistribute())) {

							break;
						}
					} catch (JeusManagementException e) {
						continue;
					}
				}
			} else {
				// No running target and no fallback applies, so the snapshot status is kept.
				deploymentInformation.setStatus(previousStatus);
				return deploymentInformation;
			}

			// No server answered, so the snapshot status is restored.
			if (!findServer) {
				deploymentInformation.setStatus(previousStatus);
				return deploymentInformation;
			}

			if (detail) {
				// This lists every running target server, including ones that did not report the
				// application, and is set only in detail mode.
				deploymentInformation.setRunningServers(runningServers);
			}
		}

		return deploymentInformation;
	}

	@Override
	public Collection<DeploymentInformation> getApplications() {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		// Called for its side effect: newly found repository entries are registered in
		// applications. The returned map is not used.
		getApplicationsInAppRepositories();

		List<String> removeAppList = new ArrayList<String>();
		Collection<DeploymentInformation> results = new ArrayList<DeploymentInformation>();

		for (String applicationId : applications.keySet()) {
			DeploymentInformation deploymentInformation = getApplication(applicationId, true);
			if (deploymentInformation != null) {
				results.add(deploymentInformation);
			} else {
				// A null result means the path is empty or the file of an INSTALLED record is
				// gone. Such entries are removed after the loop.
				removeAppList.add(applicationId);
			}
		}

		for (String applicationId : removeAppList) {
			applications.remove(applicationId);
		}

		return results;
	}

	@Override
	public Collection<DeployedApplicationInformation> getDetailedApplicationInformation(
			ApplicationDeploymentDescription options) {

		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		ServerDeploymentServiceMBean serverDeploymentServiceMBean = null;
		DeploymentInformation deploymentInformation = null;
		String applicationId = options.getApplicationId();
		// When an ID is given, only DISTRIBUTED or RUNNING applications are queried.
		if (applicationId != null && !applicationId.isEmpty()) {
			deploymentInformation = getApplication(applicationId, true);

			if (deploymentInformation == null) {
				return Collections.emptyList();
			}

			DASApplicationStatus status = (DASApplicationStatus) deploymentInformation.getStatus().get();
			if (!status.equals(DASApplicationStatus.DISTRIBUTED) && !status.equals(DASApplicationStatus.RUNNING)) {
				return Collections.emptyList();
			}
		}

		Set<String> set = options.getServerNames();
		Iterator<String> iterator = set.iterator();
		// Only one server is queried: the first in the set's iteration order.
		String serverName = iterator.hasNext() ? iterator.next() : null;
		// If the target server is not set, the first server in the
		// application's target server list is used.
		if (options.getServerNames().isEmpty()) {
			// With neither an ID nor a server name there is nothing to query.
			if (applicationId == null) {
				return Collections.emptyList();
			}
			List<String> targetServers = getTargetServers(deploymentInformation);
			serverName = targetServers.get(0);
		}

		// A down server, or a failure to reach its deployment service, yields an empty list rather
		// than an exception.
		if (!ManagedServerManager.isServiceUp(serverName)) {
			if (logger.isLoggable(JeusMessage_Deploy._8_LEVEL)) {
				logger.log(JeusMessage_Deploy._8_LEVEL, JeusMessage_Deploy._8, serverName);
			}
			return Collections.emptyList();
		}

		try {
			serverDeploymentServiceMBean = getServerDeploymentService(serverName);
		} catch (Exception e) {
			logger.log(Level.FINE, "exception occurred during get ServerDeploymentService", e);
			return Collections.emptyList();
		}
		return serverDeploymentServiceMBean.getApplicationInformations(options);
	}

	/**
	 * Upgrade application deployment descriptor.
	 */
	private void upgradeApplicationDD(String applicationId, String applicationPath,
			DeploymentResult deploymentResult) throws IOException {

		AbstractArchive abstractArchive = null;
		try {
			abstractArchive = ArchiveHelper.openArchive(applicationPath);
			File applicationFile = new File(applicationPath);
			String applicationDir = applicationFile.getParent();
			FileArchive parentDirectoryArchive = FileArchiveFactory.createArchiveStatic(applicationDir);

			// A packed archive is extracted into a sibling "src" directory and applicationPath is
			// redirected there, so every descriptor path below points into that tree. For example,
			// /repo/app.ear is extracted to /repo/src. Any existing src directory is deleted
			// first.
			if (abstractArchive instanceof InputJarArchive) {
				InputJarArchive applicationArchive = (InputJarArchive) abstractArchive;
				applicationPath = applicationDir + File.separator + "src";
				// if src exists
				if (parentDirectoryArchive.contains("src")) {
					parentDirectoryArchive.deleteEntry("src");
				}
				applicationArchive.extractArchive(parentDirectoryArchive, applicationPath);
			} else {
				// An exploded application is edited in place, so it is first copied beside itself
				// as "<name>.original".
				FileUtils.copy(applicationPath, applicationDir + File.separator + applicationFile.getName() + ".original");
			}

			ModuleType moduleType = null;
			try {
				moduleType = ModuleTypeResolver.getModuleType(abstractArchive);
			} catch (IOException e1) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._178));
				// Early returns still pass through the finally block, which closes
				// abstractArchive.
				return;
			}

			if (moduleType == null) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._179));
				return;
			} else if (moduleType == ModuleType.EAR) {
				if (abstractArchive.contains("META-INF/jeus-application-dd.xml")) {
					try {
						// Top-level descriptors receive the root's deploy.properties. Nested
						// modules pass an empty string instead.
						JeusDDVersionEndurer.updateJeusDD(applicationPath + File.separator + "META-INF/jeus-application-dd.xml", applicationPath + File.separator + "META-INF/jeus-application-dd.xml", applicationPath + File.separator + "deploy.properties");
					} catch (InvalidRuleException e) {
						logger.log(Level.FINE, "exception occurred during upgrade application deployment description", e);
						deploymentResult.setSuccessful(false);
						deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._342, "jeus-application-dd.xml", applicationId));
						return;
					}
				}

				File rootFile = new File(applicationPath);
				// Inside an EAR, nested directories and archives with the four accepted suffixes
				// are visited.
				File[] files = rootFile.listFiles(this);

				for (File file : files) {
					String fileName = file.getName();
					// Skip META-INF and lib
					if (fileName.equals("META-INF") || fileName.equals("lib")) {
						continue;
					}

					AbstractArchive moduleArchive = ArchiveHelper.openArchive(file.getAbsolutePath());
					ModuleType moduleTypeInEar = ModuleTypeResolver.getModuleType(moduleArchive);
					if (moduleTypeInEar != null) {
						String modulePath = applicationPath + File.separator + fileName;

						// Extract a packed module so its descriptor can be upgraded
						if (moduleArchive instanceof InputJarArchive) {
							FileArchive appRootArchive = (FileArchive) ArchiveHelper.openArchive(applicationPath);
							// The module name is the text before the first dot. For example,
							// "web.war" is extracted to "<root>/web", and "my.web.war" to
							// "<root>/my".
							modulePath = applicationPath + File.separator + fileName.substring(0, fileName.indexOf("."));
							((InputJarArchive) moduleArchive).extractArchive(appRootArchive, fileName.substring(0, fileName.indexOf(".")));
							// release moduleArchive
							moduleArchive.close();
							moduleArchive = ArchiveHelper.openArchive(modulePath);
						}

						if (moduleTypeInEar == ModuleType.WAR) {
							if (moduleArchive.contains("WEB-INF/jeus-web-dd.xml")) {
								try {
									JeusDDVersionEndurer.updateJeusDD(modulePath + File.separator + "WEB-INF/jeus-web-dd.xml", modulePath + File.separator + "WEB-INF/jeus-web-dd.xml", "");
								} catch (InvalidRuleException e) {
									logger.log(
											Level.FINE, "exception occurred during upgrade application deployment descriptor",
											e);
									deploymentResult.setSuccessful(false);
									deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._342, "jeus-web-dd.xml", applicationId));

									return;
								}
							}
						} else if (moduleTypeInEar == ModuleType.EJB) {
							if (moduleArchive.contains("META-INF/jeus-ejb-dd.xml")) {
								try {
									JeusDDVersionEndurer.updateJeusDD(modulePath + File.separator + "META-INF/jeus-ejb-dd.xml", modulePath + File.separator + "META-INF/jeus-ejb-dd.xml", "");
								} catch (InvalidRuleException e) {
									logger.log(Level.FINE, "exception occurred during upgrade application deployment descriptor", e);
									deploymentResult.setSuccessful(false);
									deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._342, "jeus-ejb-dd.xml", applicationId));
									return;
								}
							}
						}
						//release moduleArchive
						moduleArchive.close();

						// Archive if not a folder
						if (!file.isDirectory()) {
							FileArchive fileArchive = (FileArchive) ArchiveHelper.openArchive(modulePath);
							fileArchive.jarArchive(ArchiveHelper.openArchive(file.getParent()), file.getName());
							moduleArchive.delete();
							// release fileArchive
							fileArchive.close();
						}
					} else {
						//release moduleArchive
						moduleArchive.close();
					}
				}
			} else if (moduleType == ModuleType.WAR) {
				if (abstractArchive.contains("WEB-INF/jeus-web-dd.xml")) {
					try {
						JeusDDVersionEndurer.updateJeusDD(applicationPath + File.separator + "WEB-INF/jeus-web-dd.xml", applicationPath + File.separator + "WEB-INF/jeus-web-dd.xml", applicationPath + File.separator + "deploy.properties");
					} catch (InvalidRuleException e) {
						logger.log(Level.FINE, "exception occurred during upgrade application deployment descriptor", e);
						deploymentResult.setSuccessful(false);
						deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._342, "jeus-web-dd.xml", applicationId));
						return;
					}
				}
			} else if (moduleType == ModuleType.EJB) {
				if (abstractArchive.contains("META-INF/jeus-ejb-dd.xml")) {
					try {
						JeusDDVersionEndurer.updateJeusDD(applicationPath + File.separator + "META-INF/jeus-ejb-dd.xml", applicationPath + File.separator + "META-INF/jeus-ejb-dd.xml", applicationPath + File.separator + "deploy.properties");
					} catch (InvalidRuleException e) {
						logger.log(Level.FINE, "exception occurred during upgrade application deployment descriptor", e);
						deploymentResult.setSuccessful(false);
						deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._342, "jeus-ejb-dd.xml", applicationId));
						return;
					}
				}
			}
			//release abstractArchive
			abstractArchive.close();
			
			// If the application is not a folder, back it up and archive it again
			File bakFile = new File(applicationFile.getAbsolutePath() + ".bak");
			if (bakFile.exists()) {
				bakFile.delete();
			}
			try {
				// rename application folder/file to another name
				if (!applicationFile.isDirectory()) {
					applicationFile.renameTo(bakFile);
					// build application folder/file
					FileArchive fileArchive = (FileArchive) ArchiveHelper.openArchive(applicationPath);
					fileArchive.jarArchive(ArchiveHelper.openArchive(applicationDir), applicationFile.getName());
					//release fileArchive
					fileArchive.close();
				}
			} catch (IOException e) {
				logger.log(Level.FINE, "exception occurred", e);
				if (applicationFile.exists()) {
					applicationFile.delete();
				}
				if (!bakFile.renameTo(applicationFile)) {
					// copy again if renameTo fails
					FileUtils.copy(bakFile, applicationFile);
				}
				bakFile.delete();
			}	
		} finally {
			if(abstractArchive != null)
				abstractArchive.close();
		}
	}

	/**
	 * Returns whether the application may be installed. A forced install records the current status for the
	 * redeploy; a non-forced install of a known application is refused.
	 */
	@Override
	public boolean prepareInstall(String applicationId, boolean force) {
		SecurityCommonService.checkPermissionWithRuntimeException(installPermission);

		// An unknown application may always be installed.
		DeploymentInformation deploymentInformation = applications.get(applicationId);
		if (deploymentInformation == null) {
			return true;
		} else if (force) {
			// A forced install records the current status so the redeploy can restore it.
			DASApplicationStatus previousStatus = (DASApplicationStatus) deploymentInformation.getStatus().get();
			deploymentInformation.setPreviousStatusForRedeploy(previousStatus);
			if (logger.isLoggable(JeusMessage_Deploy._12_LEVEL)) {
				logger.log(JeusMessage_Deploy._12_LEVEL, JeusMessage_Deploy._12, applicationId, previousStatus);
			}

			return true;
		} else {
			// A non-forced install of a known application is refused, and its current status is
			// logged.
			if (logger.isLoggable(JeusMessage_Deploy._13_LEVEL)) {
				logger.log(JeusMessage_Deploy._13_LEVEL, JeusMessage_Deploy._13, applicationId, deploymentInformation.getStatus().get());
			}
			return false;
		}
	}
}
