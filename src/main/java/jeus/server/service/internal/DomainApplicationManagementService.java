package jeus.server.service.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.bind.JAXBException;

import jeus.application.das.ApplicationsStatusInDASInfo;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.ApplicationAlreadyExistsException;
import jeus.deploy.ApplicationFileInfo;
import jeus.deploy.DeployToServerTask;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.JeusRedeploymentException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.DeployedApplicationInformation;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.util.AutoRedeployTask;
import jeus.deploy.util.ModuleTypeResolver;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusEnvironment;
import jeus.server.JeusServerPermissions;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.config.ApplicationClusterTargetTypeModifyHandler;
import jeus.server.config.ApplicationPathTypeObserver;
import jeus.server.config.ApplicationServerTargetTypeModifyHandler;
import jeus.server.config.ConfigurationChange;
import jeus.server.config.DeploymentPlanTypeObserver;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.config.util.QueryFactory;
import jeus.server.exceptions.DeploymentPlanManagementException;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.util.ServerUtil;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.WorkItem;
import jeus.util.JeusException;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;
import jeus.util.message.JeusMessage_Server;
import jeus.util.properties.JeusAppProperties;
import jeus.util.xmlrule.InvalidRuleException;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.AllTargetType;
import jeus.xml.binding.jeusDD.ApplicationTargetsType;
import jeus.xml.binding.jeusDD.ApplicationTypeType;
import jeus.xml.binding.jeusDD.ClassloadingType;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DeployedApplicationsType;
import jeus.xml.binding.jeusDD.DeploymentOptionsType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.ServerTargetType;
import jeus.xml.binding.jeusDD.VirtualHostTargetType;
import jeus.xml.util.JeusDDVersionEndurer;

import static jeus.util.message.JeusMessageBundles.getMessage;
import static jeus.util.message.JeusMessage_Deploy.*;
import static jeus.util.properties.JeusAppProperties.PERSISTENT_DEPLOY;

/**
 * Also serves as the FilenameFilter handed to File.listFiles when scanning repositories and EAR
 * contents; accept keeps directories and names ending in .war, .rar, .jar or .ear.
 */
public class DomainApplicationManagementService extends JEUSService
		implements DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {
	/**
	 * Built eagerly when the class is initialized; the constructor is private, so this is the only
	 * instance, and getInstance refuses to return it outside the admin server.
	 */
	private static final DomainApplicationManagementService instance = new DomainApplicationManagementService();

	/**
	 * Null until makePermissions runs. Each public operation checks one of these before it touches
	 * the registry, and getApplicationInfo falls back from the info permission to the install or
	 * redeploy one.
	 */
	private ResourcePermission appInfoPermission, installPermission, uninstallPermission, deployPermission,
			undeployPermission, distributePermission, startAppPermission, stopAppPermission, redeployPermission,
			addApplicationPermission, removeApplicationPermission;

	/**
	 * Keyed by application id. Registration goes through putIfAbsent, so an entry already present
	 * is kept; startService relies on this so that an entry built from the domain application
	 * directory is reused and updated by later scans instead of being replaced.
	 */
	private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<>();

	/**
	 * Paths as configured; getApplicationsInAppRepositories skips any that is not an absolute
	 * directory. startService fills it and the add and remove repository methods change it; it is
	 * a plain ArrayList with no locking of its own.
	 */
	private final List<String> applicationRepositoryList = new ArrayList<>();

	/**
	 * Used for every edit of the persisted domain configuration: tryLock, getEditingDomainType,
	 * saveDomainType and activate.
	 */
	private final ConfigurationManagerMBean configurationManagerMBean = ConfigurationManager.getInstance();
    /**
     * Loaded in startService and possibly null; undeploy, removeApplicationTarget and
     * removeApplication drop entries from it, while stopService builds a fresh snapshot instead of
     * reusing it.
     */
    private ApplicationsStatusInDASInfo appStatusInfo;

    /**
     * Shared scheduler that runs the auto-redeploy tasks and the cluster retry monitors started by
     * setRetryToDeployApplication.
     */
    private final static ScheduledExecutor timer = ScheduledExecutor.getInstance();

	/**
	 * 300 * 1000 evaluates to 300000, the same number the retry scheduling further down passes to
	 * the timer.
	 */
	private final static long RETRY_DEPLOY_PERIOD = 300 * 1000;

    /**
     * Keeps the association between deployment plans and the applications they are applied to;
     * distribute, redeploy and undeploy add and remove associations through it.
     */
    DeploymentPlanManagementService deploymentPlanManagementService = DeploymentPlanManagementService.getInstance();

	/**
	 * Most calls are guarded by isLoggable with the level paired to a JeusMessage_Deploy message,
	 * so message arguments are only built when that level is enabled.
	 */
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	/**
	 * Private so that the static field above holds the only instance.
	 */
	private DomainApplicationManagementService() {
		setParentType(1);
	}

	/**
	 * Throws IllegalStateException on any server that is not the admin server, so code running on
	 * managed servers cannot reach the domain-wide registry through this accessor.
	 */
	public static DomainApplicationManagementService getInstance() {
		if (JeusEnvironment.currentServerContext().isAdminServer()) {
			return instance;
		}

		throw new IllegalStateException("DomainApplicationManagementService is DAS service.");
	}

	/**
	 * Delegates to the base createMBean on the singleton, using the JeusService type and the same
	 * jeus type string that getJeusType returns.
	 */
	@Override
	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException, IOException {
		instance.createMBean(srvName, "JeusService", parent, parentKeyMap, "DomainApplicationManagementService");
	}

	/**
	 * Permissions are scoped to the domain, so makePermissions builds every action permission
	 * under this one name.
	 */
	@Override
	protected String initPermissionName() {
		return JeusServerPermissions.getDomainPermissionName();
	}

	/**
	 * The base permissions are built first, then one resource permission per action string; each
	 * public operation checks its matching field.
	 */
	@Override
	protected void makePermissions() {
		super.makePermissions();
        appInfoPermission = PermissionMaker.makeResourcePermission(permissionName, "application-info");
		installPermission = PermissionMaker.makeResourcePermission(permissionName, "install-application");
		uninstallPermission = PermissionMaker.makeResourcePermission(permissionName, "uninstall-application");
		deployPermission = PermissionMaker.makeResourcePermission(permissionName, "deploy-application");
		undeployPermission = PermissionMaker.makeResourcePermission(permissionName, "undeploy-application");
        redeployPermission = PermissionMaker.makeResourcePermission(permissionName, "redeploy-application");
		distributePermission = PermissionMaker.makeResourcePermission(permissionName, "distribute-application");
		startAppPermission = PermissionMaker.makeResourcePermission(permissionName, "start-application");
		stopAppPermission = PermissionMaker.makeResourcePermission(permissionName, "stop-application");
        addApplicationPermission = PermissionMaker.makeResourcePermission(permissionName, "add-application-target");
        removeApplicationPermission = PermissionMaker.makeResourcePermission(permissionName, "remove-application-target");
    }

    /**
     * Must match the name passed in createMBean.
     */
    @Override
    public String getJeusType() {
		return "DomainApplicationManagementService";
	}

    /**
     * Always true; the setter below ignores its argument, so the service cannot be switched off at
     * boot through this interface.
     */
    @Override
    public boolean isStartOnBoot() {
        return true;
    }

    @Override
    public void setStartOnBoot(boolean start) {
    }

	@Override
	public String getServiceName() {
		return DomainApplicationManagementService.class.getName();
	}

	/**
	 * Rebuilds the registry, and the order matters. The application directory scan registers
	 * installed archives first; the repository scan then adds only ids not yet known; the
	 * descriptor pass reuses those entries and marks every deployed one DEPLOYED. The status file
	 * is applied last because it can only downgrade a DEPLOYED entry.
	 */
	@Override
	public void startService() throws JeusException {
        // Only the code subject may start the service.
        SecurityCommonService.checkCodeSubject();

		JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
		// Must be filled before the repository scan two calls below, which reads only this list.
		applicationRepositoryList.addAll(domainDesc.getApplicationRepositoryList());

		initilizeApplications();

		// The returned map is not needed here; the call is made for its side effect of registering
		// repository applications in the registry.
		getApplicationsInAppRepositories();

		// Runs after both scans so that it updates the entries they created rather than adding
		// separate ones.
		readXMLDeployedApplications();

        // A null result leaves every deployed application marked DEPLOYED.
        appStatusInfo = ApplicationsStatusInDASInfo.load();
        if (appStatusInfo != null) {
            Map<String, DASApplicationStatus> appStatusInfoMap = appStatusInfo.getApplications();

            for (String applicationId: appStatusInfoMap.keySet()) {
                DeploymentInformation deploymentInformation = applications.get(applicationId);

                // Ids in the file that the registry does not hold are ignored.
                if (deploymentInformation != null && deploymentInformation.getStatus() != null) {
                    DASApplicationStatus tmpStatus = deploymentInformation.getStatus().get();
                    DASApplicationStatus status = appStatusInfoMap.get(applicationId);

                    // Example: an application recorded as DISTRIBUTED in the status file and
                    // marked DEPLOYED by the descriptor pass becomes a distribute-only DISTRIBUTED
                    // application, so servers receive it as distribute-only; every other
                    // combination leaves the status unchanged.
                    if (status == DASApplicationStatus.DISTRIBUTED && tmpStatus == DASApplicationStatus.DEPLOYED) {
                        deploymentInformation.setOnlyDistribute(true);
                        deploymentInformation.setStatus(DASApplicationStatus.DISTRIBUTED);
                    }
                }
            }
        }

	}

	/**
	 * Saves which applications were distribute-only and which were deployed, for startService to
	 * read at the next start. Entries in any other state, such as INSTALLED or a transient state,
	 * are left out of the file.
	 */
	@Override
	public void stopService() throws JeusException {
        // Only the code subject may stop the service.
        SecurityCommonService.checkCodeSubject();

        ApplicationsStatusInDASInfo info = new ApplicationsStatusInDASInfo();
        for (String applicationId: applications.keySet()) {
            DeploymentInformation deploymentInformation = applications.get(applicationId);
            DASApplicationStatus status = deploymentInformation.getStatus().get();

            // Checked before the status, so a distribute-only application is stored as DISTRIBUTED
            // whatever its current state.
            if (deploymentInformation.isOnlyDistribute()) {
                info.addApplication(applicationId, DASApplicationStatus.DISTRIBUTED);
                continue;
            }

            // RUNNING is stored as DEPLOYED; the running state itself is not persisted.
            if (status == DASApplicationStatus.DEPLOYED || status == DASApplicationStatus.RUNNING) {
                info.addApplication(applicationId, DASApplicationStatus.DEPLOYED);
            }
        }

        // A failure to write the file is only logged at FINE, so shutdown continues.
        try {
            info.store();
        } catch (IOException e) {
            logger.log(Level.FINE, "exception occurred during store application state file", e);
        }
	}

	/**
	 * Scans the domain application directory. Each subdirectory name is taken as an application
	 * id, and its content decides the path: a plain file directly inside is used at once;
	 * otherwise archives in its subdirectories are candidates, and the one whose path the
	 * descriptor lists as deployed wins; failing that, the newest candidate by last-modified time
	 * is chosen.
	 */
	private void initilizeApplications() {
		String installRepositoryPath = JeusEnvironment.currentDomain().getAppDirPath();
		File installRepository = new File(installRepositoryPath);

		// Created when missing so the listing below has a directory to read; a failed mkdir is not
		// reported.
		if (!installRepository.exists()) {
			installRepository.mkdir();
		}

		// Plain files at this level are ignored; only id directories are examined.
		for (File installedApplication : installRepository.listFiles()) {
			boolean selected = false;
			// Collects every matching archive of this id across all its subdirectories, for the
			// newest-version fallback.
			List applicationFilesForSelection = new ArrayList();
			if (installedApplication.isDirectory()) {
                String applicationId = installedApplication.getName();

				// An id already in the registry is left as it is.
				DeploymentInformation deploymentInformation = applications.get(applicationId);
				if (deploymentInformation == null) {
					deploymentInformation = new DeploymentInformation();

					// listFiles gives no ordering guarantee, so when an id directory holds both a
					// plain file and subdirectories, whichever entry comes first decides the
					// outcome.
					for (File appFile : installedApplication.listFiles()) {
						if (appFile.isDirectory()) {
							for (File appFileVersioned : appFile.listFiles()) {
								if (!appFileVersioned.isDirectory()) {
									String applicationName = appFileVersioned.getName();
									// Only these four extensions are candidates; the test is
									// case-sensitive.
									if (applicationName.endsWith(".jar") || applicationName.endsWith(".war")
											|| applicationName.endsWith(".rar")
											|| applicationName.endsWith(".ear")) {
                                        applicationFilesForSelection.add(appFileVersioned);

										// The descriptor is consulted for each candidate archive
										// so that the version it names is preferred over any other
										// file.
										JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
										List<DeployedApplicationType> deployedApplicationList = domainDesc.getDeployedApplicationList();

										for (DeployedApplicationType deployedApplicationType : deployedApplicationList) {
											// Both id and absolute path must match. Example: if
											// the descriptor lists /d/apps/shop/100/shop.war and
											// the directory also holds /d/apps/shop/200/shop.war,
											// the 100 version is selected even when the 200 one is
											// newer.
											if (deployedApplicationType.getId().equals(applicationId)
													&& deployedApplicationType.getPath()
															.equals(appFileVersioned.getAbsolutePath())) {
                                                deploymentInformation.setApplicationID(applicationId);
                                                deploymentInformation.setApplicationPath(appFileVersioned.getAbsolutePath());
                                                deploymentInformation.setInstalled(true);
                                                deploymentInformation.setStatus(DASApplicationStatus.INSTALLED);
                                                // The graceful-redeploy flag comes from the
                                                // archive's manifest.
                                                deploymentInformation.setSupportGracefulRedeploy(checkGracefulRedeploymentSupport(appFileVersioned.getAbsolutePath()));

                                                applications.putIfAbsent(applicationId, deploymentInformation);

												selected = true;
												break;
											}
										}

									}
								}
								// The break above only leaves the descriptor loop; this check and
								// the next carry it out of the subdirectory loops too.
								if (selected)
									break;
							}
							if (selected)
								break;
						} else {
                            // A plain file directly under the id directory is taken without an
                            // extension check, and its graceful-redeploy flag is not evaluated
                            // here, unlike the two archive branches.
                            deploymentInformation.setApplicationID(applicationId);
                            deploymentInformation.setApplicationPath(appFile.getAbsolutePath());
                            deploymentInformation.setInstalled(true);
                            deploymentInformation.setStatus(DASApplicationStatus.INSTALLED);

                            applications.putIfAbsent(applicationId, deploymentInformation);

							selected = true;
							break;
						}
					}

					// Reached when no plain file was found and no candidate matched the
					// descriptor; with no candidates at all the id is not registered.
					if (!selected) {
                        File selectedAppFile = selectNewestVersion(applicationFilesForSelection);
						if (selectedAppFile != null) {
                            deploymentInformation.setApplicationID(applicationId);
                            deploymentInformation.setApplicationPath(selectedAppFile.getAbsolutePath());
                            deploymentInformation.setInstalled(true);
                            deploymentInformation.setStatus(DASApplicationStatus.INSTALLED);

                            deploymentInformation.setSupportGracefulRedeploy(checkGracefulRedeploymentSupport(selectedAppFile.getAbsolutePath()));

                            applications.putIfAbsent(applicationId, deploymentInformation);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the file with the largest lastModified value, keeping the earliest on ties; an empty
	 * list gives null. Example: values 100, 300 and 300 select the second file.
	 */
	private File selectNewestVersion(List<File> applicationFiles) {
        if (applicationFiles.size() == 0) {
			return null;
        }

        File selectedAppFile = applicationFiles.get(0);
        for (int i = 1; i < applicationFiles.size(); i++) {
            if (selectedAppFile.lastModified() < applicationFiles.get(i).lastModified()) {
                selectedAppFile = applicationFiles.get(i);
            }
        }

		return selectedAppFile;
	}


	/**
	 * Builds or updates a registry entry for every deployed-application element in the domain
	 * descriptor. Path, DEPLOYED status, targets and options go into a new
	 * ApplicationDeploymentDescription; installed and absolute-path flags are derived from where
	 * the file lives; a staging archive is prepared when the staging marker exists; and
	 * configuration observers are registered for the id.
	 */
	private void readXMLDeployedApplications() {
		JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
		List<DeployedApplicationType> deployedApplicationList = domainDesc.getDeployedApplicationList();

		for (DeployedApplicationType deployedApplicationType : deployedApplicationList) {
			String applicationId = deployedApplicationType.getId();
			DeploymentInformation deploymentInformation = applications.get(applicationId);

			if (deploymentInformation == null) {
				deploymentInformation = new DeploymentInformation();
			}

			deploymentInformation.setApplicationID(applicationId);
			deploymentInformation.setApplicationPath(deployedApplicationType.getPath());
			// Set even when the directory scan had marked the entry INSTALLED; startService may
			// later downgrade it from the status file.
			deploymentInformation.setStatus(DASApplicationStatus.DEPLOYED);

			// A fresh description replaces whatever the entry held, so only what the descriptor
			// records is carried over.
			final ApplicationDeploymentDescription deploymentDescription = new ApplicationDeploymentDescription();
			deploymentInformation.setDeploymentDescription(deploymentDescription);

			deploymentDescription.setApplicationId(applicationId);
			deploymentDescription.setDASApplicationPath(deployedApplicationType.getPath());

			// Both paths use the platform separator so the containment test below also works for
			// paths written with forward slashes on Windows.
			final String applicationPath = deployedApplicationType.getPath().replace('/', File.separatorChar);
			final String applicationHome = JeusEnvironment.currentDomain().getAppDirPath().replace('/', File.separatorChar);
            // A substring test. A path outside the application home stays flagged as an absolute
            // path unless its parent directory equals one of the repository directories. Example:
            // with repository /repo, /repo/shop.war clears the flag while /other/shop.war keeps
            // it; entries with the flag leave the registry when undeployed or uninstalled.
            if (!applicationPath.contains(applicationHome)) {
				deploymentInformation.setInstalled(false);
				deploymentInformation.setAbsolutePath(true);
				for (String appHome : applicationRepositoryList) {
					File appHomeFile = new File(appHome);
					File applicationFile = new File(applicationPath);
					if (appHomeFile.equals(applicationFile.getParentFile())) {
						deploymentInformation.setAbsolutePath(false);
						break;
					}
				}
			} else {           // Installed when the path contains the domain's application home.
				deploymentInformation.setInstalled(true);
			}

			// The descriptor's type name is upper-cased and must name a JeusModuleType constant;
			// otherwise valueOf throws IllegalArgumentException out of this loop.
			deploymentDescription
					.setApplicationType(JeusModuleType.valueOf(deployedApplicationType.getType().name().toUpperCase()));

			ApplicationTargetsType targetsType = deployedApplicationType.getTargets();

			// An all-target entry ignores any server or cluster lists.
			if (targetsType.isSetAllTarget()) {
				deploymentInformation.setAllTargetDeploy(true);
				deploymentDescription.setAllTarget(true);
			} else {

				// Server targets are rebuilt from scratch for the entry.
				if (targetsType.isSetServer()) {
					List<ServerTargetType> serverTargetList = targetsType.getServer();
					Set<String> serverNameList = new HashSet<>();

					for (ServerTargetType serverTarget : serverTargetList) {
						String serverName = serverTarget.getName();
						// Each target with a virtual host overwrites the description's single
						// virtual host name, so the last one read wins.
						if (serverTarget.isSetVirtualHost()) {
							deploymentDescription.setVirtualHostName(serverTarget.getVirtualHost().getName());
						}
						// A server that is now a cluster member is left out of the server targets
						// and the entry is flagged for undeploy; getApplication logs the flag
						// later.
						String clusterName = ManagedServerManager.getClusterName(serverName);
						if (clusterName != null) {
                            if (logger.isLoggable(Level.WARNING))
                            {
                                logger.log(JeusMessage_Deploy._4_LEVEL, JeusMessage_Deploy._4, serverName, clusterName, applicationId);
                            }
							deploymentInformation.setTodoUndeploy(true);
							continue;
						}
						serverNameList.add(serverName);
					}
					deploymentInformation.setServerTargets(serverNameList);
					deploymentDescription.setServerNames(serverNameList);
				}

				// Cluster names are kept as given; members are resolved only when work is sent to
				// them.
				if (targetsType.isSetCluster()) {
					List<ServerTargetType> clusterTargetList = targetsType.getCluster();
					Set<String> clusterNameList = new HashSet<>();

					for (ServerTargetType clusterTarget : clusterTargetList) {
						String clusterName = clusterTarget.getName();
						clusterNameList.add(clusterName);
						if (clusterTarget.isSetVirtualHost()) {
							deploymentDescription.setVirtualHostName(clusterTarget.getVirtualHost().getName());
						}
					}
					deploymentInformation.setClusterTarget(clusterNameList);
					deploymentDescription.setClusterNames(clusterNameList);
				}
			}

			// Only options present in the descriptor are copied; absent ones keep the
			// description's defaults.
			if (deployedApplicationType.isSetOptions()) {

				DeploymentOptionsType deploymentOptions = deployedApplicationType.getOptions();

				// Only the ISOLATED and SHARED values are mapped; any other value leaves the
				// default class loading.
				if (deploymentOptions.isSetClassloading()) {
					if (deploymentOptions.getClassloading().equals(ClassloadingType.ISOLATED)) {
						deploymentDescription.setClassLoading(ClassLoading.ISOLATED);
					} else if (deploymentOptions.getClassloading().equals(ClassloadingType.SHARED)) {
						deploymentDescription.setClassLoading(ClassLoading.SHARED);
					}
				}

				if (deploymentOptions.isSetFastDeploy()) {
					deploymentDescription.setFastDeploy(deploymentOptions.getFastDeploy());
				}

				if (deploymentOptions.isSetKeepGenerated()) {
					deploymentDescription.setKeepGenerated(deploymentOptions.getKeepGenerated());
				}

				if (deploymentOptions.isSetShared()) {
					deploymentDescription.setShared(deploymentOptions.getShared());
				}

				if (deploymentOptions.isSetSecurityDomainName()) {
					deploymentDescription.setSecurityDomainName(deploymentOptions.getSecurityDomainName());
				}

				// The polling task is scheduled here at startup, before any client request.
				if (deploymentOptions.isSetAutoRedeployInterval()) {
					deploymentDescription.setAutoRedeployInterval(deploymentOptions.getAutoRedeployInterval());
					setAutoRedeployTask(deploymentDescription, deploymentInformation);
				}

				if (deploymentOptions.isSetPlan()) {
					deploymentDescription.setDeploymentPlanName(deploymentOptions.getPlan());
				}

				if (deploymentOptions.isSetContextPath()) {
					deploymentDescription.setContextPath(deploymentOptions.getContextPath());
				}
			}

            // Read from the archive's manifest at the descriptor path; an unreadable archive
            // yields false.
            deploymentInformation.setSupportGracefulRedeploy(checkGracefulRedeploymentSupport(deployedApplicationType.getPath()));

            // No effect when the entry already existed, since that same object was updated above;
            // otherwise the new entry is registered.
            applications.putIfAbsent(applicationId,deploymentInformation);

            // check staging application
            String stagingFileName = JeusEnvironment.currentDomain().getStagingDirectoryPath() + File.separator + applicationId + File.separator + "staging";
            File stagingFile = new File(stagingFileName);
            // The marker file is created by distribute for staging-mode applications, and its
            // presence switches the entry to staging mode here. Example: for id shop with path
            // /d/apps/shop, the archive is staging/shop/shop followed by the module file extension
            // for its type.
            if (stagingFile.exists()) {
                ApplicationDeploymentDescription appDD = deploymentInformation.getDeploymentDescription();
                if (appDD != null) {
                    appDD.setStagingMode(true);

                    File appFile = new File(deploymentInformation.getApplicationPath());
                    String extension = JeusModuleType.getModuleType(appDD.getApplicationType()).getModuleExtension();
                    String appStagingFileName = JeusEnvironment.currentDomain().getStagingDirectoryPath() + File.separator + applicationId + File.separator + appFile.getName() + extension;
                    File appStagingFile = new File(appStagingFileName);
                    // Compressed only when the archive is missing; on failure the partial file is
                    // deleted, and the test below then leaves the DAS path pointing at the
                    // original location.
                    if (!appStagingFile.exists()) {
                        try {
                            ZipUtility.compressFiles(appFile, new File(appStagingFileName), null);
                        } catch (IOException e) {
                            logger.log(Level.FINE, "exception occurred during compress the staging application", e);
                            appStagingFile.delete();
                        }
                    }
                    if (appStagingFile.exists()) {
                        appDD.setDASApplicationPath(appStagingFileName);
                    }
                }
            }

			// The same four observers are registered for a first distribution in distribute and
			// removed in undeploy and removeApplicationTarget.
			ConfigurationManagerAgentService.addDomainListener(new ApplicationPathTypeObserver(applicationId));
            ConfigurationManagerAgentService.addDomainListener(new DeploymentPlanTypeObserver(applicationId));
			Observer serverTargetObserver = ObserverFactory.getObserver(new ApplicationServerTargetTypeModifyHandler(applicationId));
			ConfigurationManagerAgentService.addDomainListener(serverTargetObserver);
            Observer clusterTargetObserver = ObserverFactory.getObserver(new ApplicationClusterTargetTypeModifyHandler(applicationId));
            ConfigurationManagerAgentService.addDomainListener(clusterTargetObserver);
		}
	}

	/**
	 * Gets the applications from application repository.
	 *
	 * @return the applications from application repository
	 */
	private Map<String, DeploymentInformation> getApplicationsInAppRepositories() {
		// Scans every configured repository that is an absolute directory. An unknown entry is
		// registered as an INSTALLED, not-installed application whose file stays in the
		// repository; a known id with the same path is included in the result; a known id at
		// another path is only logged. distribute uses the returned read-only map to locate an
		// application by id.
		Map<String, DeploymentInformation> applicationsInAppRepository = new ConcurrentHashMap<String, DeploymentInformation>();

		for (String applicationRepository : applicationRepositoryList) {
			File applicationRepositoryFile = new File(applicationRepository);
			if (!applicationRepositoryFile.isAbsolute() || !applicationRepositoryFile.isDirectory()) {
				continue;
			}
			// The filter is this service's accept method, so plain files with other extensions are
			// skipped.
			File[] installedAppFiles = applicationRepositoryFile.listFiles(this);
			for (File installAppFile : installedAppFiles) {
				String applicationId = installAppFile.getName();
				DeploymentInformation deploymentInformation = applications.get(applicationId);
				if (deploymentInformation == null) {
					// Not yet known in memory: register it as an installed application.
					deploymentInformation = new DeploymentInformation();
					deploymentInformation.setApplicationID(applicationId);
					deploymentInformation.setApplicationPath(installAppFile.getAbsolutePath());
					deploymentInformation.setStatus(DASApplicationStatus.INSTALLED);
					// Not installed means the file was never copied into the domain application
					// directory; uninstall deletes files only for installed entries.
					deploymentInformation.setInstalled(false);

					applicationsInAppRepository.put(applicationId, deploymentInformation);

					deploymentInformation.setSupportGracefulRedeploy(
							checkGracefulRedeploymentSupport(installAppFile.getAbsolutePath()));
					applications.putIfAbsent(applicationId, deploymentInformation);
				} else if (!installAppFile.getAbsolutePath().equals(deploymentInformation.getApplicationPath())) {

					// The id is already bound to a different file, so the registered entry is kept
					// and the repository file is left out of the result.
					if (logger.isLoggable(JeusMessage_Deploy._5_LEVEL)) {
						logger.log(JeusMessage_Deploy._5_LEVEL, JeusMessage_Deploy._5, applicationId,
								deploymentInformation.getApplicationPath(), installAppFile.getAbsolutePath());
					}
				} else {
					applicationsInAppRepository.put(applicationId, deploymentInformation);
				}
			}
		}

		// The view is read-only; the registry itself was already updated above.
		return Collections.unmodifiableMap(applicationsInAppRepository);
	}

	/**
	 * @see java.io.FilenameFilter
	 */
	@Override
	public boolean accept(File dir, String name) {
		// Example: a directory named shop passes, as does shop.war, but SHOP.WAR and shop.zip do
		// not.
		return new File(dir, name).isDirectory() || name.endsWith(".war") || name.endsWith(".rar")
				|| name.endsWith(".jar") || name.endsWith(".ear");
	}

	/**
	 * Returns the registry entry as stored, without refreshing its status from the servers. A
	 * caller lacking the info permission is still let through if it holds the install permission
	 * (install true) or the redeploy permission (install false); when that fallback also fails,
	 * the exception from the info check is thrown.
	 */
	@Override
	public DeploymentInformation getApplicationInfo(String applicationId, boolean install) {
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

		return applications.get(applicationId);
	}

	/**
	 * Refreshes the entry's status by asking the deployment service of each running target server,
	 * then returns the entry. Null means the id is unknown or the application is treated as gone,
	 * which getApplications uses to drop it from the registry. With detail true every running
	 * server is queried and the set of running servers is stored on the entry.
	 */
	@Override
	public DeploymentInformation getApplication(String applicationId, boolean detail) {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		DeploymentInformation deploymentInformation = applications.get(applicationId);

		if (deploymentInformation == null) {
			return null;
		}

		// Read once; the local copy is updated only when a server reports a state while the status
		// is not yet RUNNING.
		DASApplicationStatus previousStatus = deploymentInformation.getStatus().get();
		// Only entries outside the domain application directory have their file checked.
		if (!deploymentInformation.isInstalled()) {
			String applicationPath = deploymentInformation.getApplicationPath();
			if (applicationPath == null || applicationPath.isEmpty()) {
				return null;
			}
			File appFile = new File(applicationPath);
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

		// An entry that is only installed is returned without contacting any server.
		if (previousStatus == DASApplicationStatus.INSTALLED) {
			return deploymentInformation;
		} else if (deploymentInformation.isTodoUndeploy()) {
			if (logger.isLoggable(JeusMessage_Deploy._6_LEVEL)) {
				logger.log(JeusMessage_Deploy._6_LEVEL, JeusMessage_Deploy._6, applicationId);
			}
		}

		// All-target entries look at every alive server in the domain; others combine their server
		// targets with the alive members of their clusters, keeping only servers whose service is
		// up.
		Set<String> runningServers = new HashSet<String>();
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
		// With no server up, a RUNNING entry drops to DEPLOYED, and a DISTRIBUTED entry that is
		// not distribute-only also becomes DEPLOYED.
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
						// A null state means that server does not hold the application; the first
						// such answer sets DEPLOYED, and other servers may still raise it.
						ApplicationState state = serverDeploymentServiceMBean.getApplicationState(applicationId);
						if (state == null) {
							if (!findServer) {
								findServer = true;
								deploymentInformation.setStatus(DASApplicationStatus.DEPLOYED);
							}
							continue;
						}

						// The server's state name must equal a DASApplicationStatus constant name;
						// otherwise valueOf throws IllegalArgumentException.
						DASApplicationStatus status = DASApplicationStatus.valueOf(state.toString());
						// Once the status is RUNNING, later answers no longer change it. Example:
						// server a reports DISTRIBUTED and server b reports RUNNING, ending in
						// RUNNING; if a reports RUNNING first, b cannot lower it.
						if (previousStatus != DASApplicationStatus.RUNNING) {
							deploymentInformation.setStatus(status);
							previousStatus = status;
						}

						findServer = true;
						// Without detail the loop stops at the first RUNNING answer, or at the
						// first answer of any kind for a distribute-only entry.
						if (!detail && (status == DASApplicationStatus.RUNNING || deploymentInformation.isOnlyDistribute())) {

							break;
						}
					} catch (JeusManagementException e) {
						continue;
					}
				}
			} else {
				// Reached only when no server is up and the status is neither RUNNING nor a
				// DISTRIBUTED entry that is not distribute-only; the status read at the start is
				// kept.
				deploymentInformation.setStatus(previousStatus);
				return deploymentInformation;
			}

			// No server answered, so previousStatus was never updated and the original status is
			// put back.
			if (!findServer) {
				deploymentInformation.setStatus(previousStatus);
				return deploymentInformation;
			}

			// Every server that was up is recorded, including any that did not answer.
			if (detail) {
				deploymentInformation.setRunningServers(runningServers);
			}
		}

		return deploymentInformation;
	}

	/**
	 * Refreshes repository applications, then every entry through getApplication with detail. Ids
	 * for which getApplication returns null are collected and removed after the loop, so an
	 * INSTALLED repository or absolute-path entry whose file is missing disappears from the
	 * registry.
	 */
	@Override
	public Collection<DeploymentInformation> getApplications() {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		getApplicationsInAppRepositories();

		List<String> removeAppList = new ArrayList<String>();
		Collection<DeploymentInformation> results = new ArrayList<DeploymentInformation>();

		for (String applicationId : applications.keySet()) {
			DeploymentInformation deploymentInformation = getApplication(applicationId, true);
			if (deploymentInformation != null) {
				results.add(deploymentInformation);
			} else {
				removeAppList.add(applicationId);
			}
		}

		for (String applicationId : removeAppList) {
			applications.remove(applicationId);
		}

		return results;
	}

	/**
	 * Returns what one server reports about an application, or an empty list when the application
	 * is not DISTRIBUTED or RUNNING after a refresh, when no server can be chosen, or when the
	 * chosen server is down or unreachable.
	 */
	@Override
	public Collection<DeployedApplicationInformation> getDetailedApplicationInformation(
			ApplicationDeploymentDescription options) {

		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		ServerDeploymentServiceMBean serverDeploymentServiceMBean = null;
		DeploymentInformation deploymentInformation = null;
		String applicationId = options.getApplicationId();
		// Without an id the query is not tied to a registered application and no status check is
		// made.
		if (applicationId != null && !applicationId.isEmpty()) {
			deploymentInformation = getApplication(applicationId, true);

			if (deploymentInformation == null) {
				return Collections.emptyList();
			}

			DASApplicationStatus status = deploymentInformation.getStatus().get();
			if (!status.equals(DASApplicationStatus.DISTRIBUTED) && !status.equals(DASApplicationStatus.RUNNING)) {
				return Collections.emptyList();
			}
		}

		// The first name in the iteration order of the requested server set is used; a set with
		// several names gives no particular choice.
		Set<String> set = options.getServerNames();
		Iterator<String> iterator = set.iterator();
		String serverName = iterator.hasNext() ? iterator.next() : null;
		// If the target server is not set, the first server in the
		// application's target server list is used.
		if (options.getServerNames().isEmpty()) {
			// With neither a server name nor an application id there is nothing to ask about.
			if (applicationId == null) {
				return Collections.emptyList();
			}
			// Direct server targets come before alive cluster members in that list, so a direct
			// target is preferred.
			List<String> targetServers = getTargetServers(deploymentInformation);
			serverName = targetServers.get(0);
		}

		// A server whose service is not up is reported in the log and yields an empty list.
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

		// Rewrites the JEUS descriptors of the application at applicationPath. A packed archive is
		// first extracted into a sibling src directory and processed there; an exploded one is
		// copied to a .original backup and processed in place. For an EAR each module is also
		// upgraded, with packed modules extracted and repacked. Failures are reported by setting a
		// message on deploymentResult and returning, which callers test. Finally a packed
		// application is replaced by a jar of the upgraded src directory, with a .bak copy used
		// for recovery.
		AbstractArchive abstractArchive = null;
		try {
			abstractArchive = ArchiveHelper.openArchive(applicationPath);
			File applicationFile = new File(applicationPath);
			String applicationDir = applicationFile.getParent();
			FileArchive parentDirectoryArchive = FileArchiveFactory.createArchiveStatic(applicationDir);

			if (abstractArchive instanceof InputJarArchive) {
				InputJarArchive applicationArchive = (InputJarArchive) abstractArchive;
				// From here on applicationPath names the extraction directory. Example:
				// /d/apps/shop/shop.ear becomes /d/apps/shop/src.
				applicationPath = applicationDir + File.separator + "src";
				// if src exists
				if (parentDirectoryArchive.contains("src")) {
					// A src directory left by an earlier run is removed so the extraction starts
					// clean.
					parentDirectoryArchive.deleteEntry("src");
				}
				applicationArchive.extractArchive(parentDirectoryArchive, applicationPath);
			} else {
				// The exploded directory itself is upgraded, so this copy beside it is the only
				// pre-upgrade version.
				FileUtils.copy(applicationPath, applicationDir + File.separator + applicationFile.getName() + ".original");
			}

			ModuleType moduleType = null;
			// The type is read from the opened original archive.
			try {
				moduleType = ModuleTypeResolver.getModuleType(abstractArchive);
			} catch (IOException e1) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._178));
				return;
			}

			if (moduleType == null) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._179));
				return;
			} else if (moduleType == ModuleType.EAR) {
				// The top-level descriptor is rewritten in place; deploy.properties in the
				// application root is passed as the third argument only for top-level descriptors,
				// while module descriptors below get an empty string.
				if (abstractArchive.contains("META-INF/jeus-application-dd.xml")) {
					try {
						JeusDDVersionEndurer.updateJeusDD(applicationPath + File.separator + "META-INF/jeus-application-dd.xml", applicationPath + File.separator + "META-INF/jeus-application-dd.xml", applicationPath + File.separator + "deploy.properties");
					} catch (InvalidRuleException e) {
						logger.log(Level.FINE, "exception occurred during upgrade application deployment description", e);
						deploymentResult.setSuccessful(false);
						deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._342, "jeus-application-dd.xml", applicationId));
						return;
					}
				}

				File rootFile = new File(applicationPath);
				// Only directories and archives of the four known extensions are considered as
				// modules.
				File[] files = rootFile.listFiles(this);

				for (File file : files) {
					String fileName = file.getName();
					// Skip META-INF and lib
					if (fileName.equals("META-INF") || fileName.equals("lib")) {
						continue;
					}

					// Entries the resolver cannot type are only closed again below.
					AbstractArchive moduleArchive = ArchiveHelper.openArchive(file.getAbsolutePath());
					ModuleType moduleTypeInEar;
					try {
						moduleTypeInEar = ModuleTypeResolver.getModuleType(moduleArchive);
					} catch (IOException e) {
						moduleArchive.close();
						throw e;
					}
					if (moduleTypeInEar != null) {
						String modulePath = applicationPath + File.separator + fileName;

						// Extract a packed module so its descriptor can be upgraded
						if (moduleArchive instanceof InputJarArchive) {
							FileArchive appRootArchive = (FileArchive) ArchiveHelper.openArchive(applicationPath);
							// The extraction directory is the file name up to its first dot.
							// Example: web.war extracts into web, and a.b.war into a.
							modulePath = applicationPath + File.separator + fileName.substring(0, fileName.indexOf("."));
							((InputJarArchive) moduleArchive).extractArchive(appRootArchive, fileName.substring(0, fileName.indexOf(".")));
							// release moduleArchive
							moduleArchive.close();
							// Reopened on the extracted directory so the contains tests and the
							// later delete act on the exploded copy.
							moduleArchive = ArchiveHelper.openArchive(modulePath);
						}

						// Only WAR and EJB modules have descriptors upgraded; other typed modules
						// are repacked unchanged.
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
									moduleArchive.close();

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
									moduleArchive.close();
									return;
								}
							}
						}
						//release moduleArchive
						moduleArchive.close();

						// Archive if not a folder
						if (!file.isDirectory()) {
							// A module that arrived packed is rebuilt as a jar under its original
							// name in the EAR root, after which moduleArchive, opened on the
							// extracted directory, is deleted.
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
				// A standalone WAR or EJB module is upgraded directly at applicationPath, with
				// deploy.properties passed as for an EAR.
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
			// A .bak left from an earlier run is removed first. Example: /d/apps/shop/shop.ear
			// uses /d/apps/shop/shop.ear.bak.
			if (bakFile.exists()) {
				bakFile.delete();
			}
			try {
				// rename application folder/file to another name
				if (!applicationFile.isDirectory()) {
					// The original archive is renamed aside and the upgraded src directory is
					// jarred under the original name in the same directory; the .bak is not
					// removed when this succeeds.
					applicationFile.renameTo(bakFile);
					// build application folder/file
					FileArchive fileArchive = (FileArchive) ArchiveHelper.openArchive(applicationPath);
					fileArchive.jarArchive(ArchiveHelper.openArchive(applicationDir), applicationFile.getName());
					//release fileArchive
					fileArchive.close();
				}
			} catch (IOException e) {
				// Recovery puts the original back: any partial new archive is deleted and the .bak
				// is renamed or, when renaming fails, copied over, then the .bak is deleted.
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

		// An unknown id may always be installed. For a forced install the current status is stored
		// as the previous status for redeploy, which install needs before it accepts an id that
		// already exists.
		DeploymentInformation deploymentInformation = applications.get(applicationId);
		if (deploymentInformation == null) {
			return true;
		} else if (force) {
			DASApplicationStatus previousStatus = deploymentInformation.getStatus().get();
			deploymentInformation.setPreviousStatusForRedeploy(previousStatus);
			if (logger.isLoggable(JeusMessage_Deploy._12_LEVEL)) {
				logger.log(JeusMessage_Deploy._12_LEVEL, JeusMessage_Deploy._12, applicationId, previousStatus);
			}

			return true;
		} else {
			if (logger.isLoggable(JeusMessage_Deploy._13_LEVEL)) {
				logger.log(JeusMessage_Deploy._13_LEVEL, JeusMessage_Deploy._13, applicationId, deploymentInformation.getStatus().get());
			}
			return false;
		}
	}

	/**
	 * @param applicationId            application deployment identification name.
	 * @param uploadedApplicationPath  contains the deployment application path of the
	 *                                 application.
	 * @param upgrade                  whether the application's deployment descriptors need to be upgraded.
	 * @return  Returns the deployment result, whether service is successful or not.
	 *
	 */
    @Override
	public DeploymentResult install(String applicationId, String uploadedApplicationPath,
			boolean upgrade) {
        // Moves an uploaded file into the domain application directory and records the new path.
        // An entry is accepted when its status is UNINSTALLED or when a forced prepareInstall has
        // marked it. Every failure path restores the status read at the start, and an entry
        // created for a new id is removed again.
        SecurityCommonService.checkPermissionWithRuntimeException(installPermission);
        DeploymentResult deploymentResult = new DeploymentResult();
        // A placeholder entry is added for a new id, then read back, so if another caller
        // registered the id meanwhile that caller's entry is used.
        DeploymentInformation deploymentInformation = applications.get(applicationId);
        if (deploymentInformation == null) {
            deploymentInformation = new DeploymentInformation();
            deploymentInformation.setApplicationID(applicationId);
            deploymentInformation.setInstalled(true);
            applications.putIfAbsent(applicationId, deploymentInformation);
        }
        deploymentInformation = applications.get(applicationId);
        // Claiming the entry fails if another operation changed its status after this read, which
        // keeps concurrent operations on one id apart.
        DASApplicationStatus previousState = deploymentInformation.getStatus().get();
        //Check Application Status, only an uninstalled application or one being redeployed can be installed
        if (!deploymentInformation.checkAndSetDASApplicationStatus(previousState, DASApplicationStatus.INSTALLING)) {
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(
                    JeusMessage_Deploy._363, applicationId, previousState, DASApplicationStatus.INSTALLING, "install"));
            return deploymentResult;
        } else {
            // The claim alone does not suffice: an existing entry must have been marked by a
            // forced prepareInstall. Otherwise the status is restored and _362 is returned.
            if (previousState != DASApplicationStatus.UNINSTALLED && deploymentInformation.getPreviousStatusForRedeploy() == null) {
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles
                        .getMessage(JeusMessage_Deploy._362, applicationId));
                deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
                return deploymentResult;
            }
        }
        // Converted by ServerUtil.getDasDependentPath before any file access.
        uploadedApplicationPath = ServerUtil.getDasDependentPath(uploadedApplicationPath);
        File uploadedApplicationFile = new File(uploadedApplicationPath);
    	/*
		 * Whether existing application and uploaded application are the same.
		 */
        String existingApplicationPath = deploymentInformation.getApplicationPath();
        // For a reinstall, an upload identical to the current file is refused: equal last-modified
        // times are checked first, then equal CRC32 checksums. Example: re-uploading the same
        // archive with its timestamp kept stops at the first test without reading either file.
        if (deploymentInformation.getPreviousStatusForRedeploy() != null && existingApplicationPath != null) {
            File existingApplicationFile = new File(existingApplicationPath);
            try {
                if (isLMTSame(existingApplicationFile, uploadedApplicationFile)) {
                    if (logger.isLoggable(JeusMessage_Deploy._365_LEVEL)) {
                        logger.log(JeusMessage_Deploy._365_LEVEL, JeusMessage_Deploy._365, applicationId);
                    }
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._365, applicationId));
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
                    return deploymentResult;
                } else if (isCheckSumSame(existingApplicationFile, uploadedApplicationFile)) {
                    if (logger.isLoggable(JeusMessage_Deploy._365_LEVEL)) {
                        logger.log(JeusMessage_Deploy._365_LEVEL, JeusMessage_Deploy._365, applicationId);
                    }
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._365, applicationId));
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
                    return deploymentResult;
                }
            } catch (IOException e) {
                // Failing to read either file for the checksum also aborts and restores the
                // status.
                if (logger.isLoggable(JeusMessage_Deploy._366_LEVEL)) {
                    logger.log(JeusMessage_Deploy._366_LEVEL, JeusMessage_Deploy._366, applicationId, e);
                }
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._366, applicationId));
                deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
                return deploymentResult;
            }
        }

        // Read from the uploaded file before it is moved, because the destination layout depends
        // on it.
        boolean isGracefulRedeployUsed = checkGracefulRedeploymentSupport(uploadedApplicationPath);
        // Upgrade the application's deployment descriptors if requested.
        try {
            // Upgrade failures are reported through the result's message rather than an exception,
            // hence the message test right after.
            if (upgrade) {
                upgradeApplicationDD(applicationId, uploadedApplicationPath, deploymentResult);
            }
            // after update check if update is successful or not.
            if (deploymentResult.getMessage() != null) {
                // An entry created for a new id is removed so a failed install leaves no trace; a
                // reinstall keeps its entry.
                if (deploymentInformation.getPreviousStatusForRedeploy() == null) {
                    applications.remove(applicationId);
                }
                deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
                return deploymentResult;
            }
        } catch (IOException e) {
            logger.log(Level.FINE, "exception occurred during upgrade applicaton deployment descriptor", e);
            if (deploymentInformation.getPreviousStatusForRedeploy() == null) {
                applications.remove(applicationId);
            }
            deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage("failed to upgrade the application[{0}]");
            return deploymentResult;
        }

        // actual deployment location
        String applicationPath = JeusEnvironment.currentDomain().getAppDirPath() + File.separator + applicationId;
        String applicationFileName = null;
        // A reinstall snapshots the current path, plan, graceful flag and installed flag; redeploy
        // and undeploy read these old values to roll back. The new file keeps the name of the
        // current one.
        if (deploymentInformation.getPreviousStatusForRedeploy() != null) {
            String oldAppPath = deploymentInformation.getApplicationPath();
            // back up original deployment info in case of an error
            deploymentInformation.setOldApplicationPath(oldAppPath);
            ApplicationDeploymentDescription deploymentDescription = deploymentInformation.getDeploymentDescription();
            if (deploymentDescription != null) {
                deploymentInformation.setOldDeploymentPlan(deploymentDescription.getDeploymentPlanName());
            }
            deploymentInformation.setOldSupportGracefulRedeploy(deploymentInformation.isSupportGracefulRedeploy());
            deploymentInformation.setOldInstalled(deploymentInformation.isInstalled());

            File oldAppFile = new File(oldAppPath);
            // Example: current /d/apps/shop/shop.war and upload /upload/shop-v2.war give a new
            // file named shop.war.
            applicationFileName = oldAppFile.getName();
        } else {
            applicationFileName = uploadedApplicationFile.getName();
        }

        // Without graceful redeploy the file goes directly under the id directory under the chosen
        // name; a directory upload is used where it is.
        if (!isGracefulRedeployUsed) {

            if (uploadedApplicationFile.isDirectory()) {
                applicationPath = uploadedApplicationPath;
            } else {
                applicationPath = applicationPath + File.separator + applicationFileName;
            }

            deploymentInformation.setSupportGracefulRedeploy(false);
        } else { /*
                 * Each uploaded application file gets its own directory
                 * named after its last-modified time
                 */
            if (uploadedApplicationFile.isDirectory()) {
                applicationPath = uploadedApplicationPath;
            } else {
                // With graceful redeploy each upload gets a directory named after its
                // last-modified value, so old and new versions can coexist. Example: lastModified
                // 5000 gives appDir/shop/5000/shop.war, the layout initilizeApplications scans at
                // startup.
                applicationPath = applicationPath + File.separator + uploadedApplicationFile.lastModified() + File.separator + applicationFileName;
            }

            deploymentInformation.setSupportGracefulRedeploy(true);
        }

        // move the uploaded file to the actual deployment location
        if (!uploadedApplicationFile.isDirectory()) {
            File applicationFile = new File(applicationPath);
            // A rename can fail, for example across file systems, so copying with the timestamp
            // kept is the fallback; keeping the timestamp keeps later last-modified comparisons
            // meaningful.
            boolean result = uploadedApplicationFile.renameTo(applicationFile);
            if (!result) {
                try {
                    FileUtils.copyWithLastModified(uploadedApplicationFile, applicationFile);
                } catch (IOException e) {
                    // A failed copy rolls the old values back and restores the status before
                    // returning.
                    deploymentInformation.setApplicationPath(deploymentInformation.getOldApplicationPath());
                    if (deploymentInformation.getDeploymentDescription() != null) {
                        deploymentInformation.getDeploymentDescription().setDeploymentPlanName(
                                deploymentInformation.getOldDeploymentPlan());
                    }
                    deploymentInformation.setSupportGracefulRedeploy(deploymentInformation
                            .isOldSupportGracefulRedeploy());
                    deploymentInformation.setInstalled(deploymentInformation.isOldInstalled());
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
                    if (deploymentInformation.getPreviousStatusForRedeploy() == null) {
                        applications.remove(applicationId);
                    }
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage("Copying the application file from the temp directory failed.");
                    deploymentResult.setException(JeusEnvironment.getCurrentServerName(), e);
                    return deploymentResult;
                }
            }

            // Only file uploads set the flag here; a directory upload keeps the current value.
            deploymentInformation.setInstalled(true);
        }

        // From here the entry points at the new location, even for a reinstall of a deployed
        // application; redeploy compares it with the stored DAS path to see that it changed.
        deploymentInformation.setApplicationPath(applicationPath);

        deploymentResult.setSuccessful(true);

        // The check at the top guarantees one of these branches runs: a fresh install ends
        // INSTALLED, while a reinstall clears its marker and returns to its former status, such as
        // RUNNING, so a redeploy can follow.
        if (previousState == DASApplicationStatus.UNINSTALLED) {
            deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, DASApplicationStatus.INSTALLED);
        } else if (deploymentInformation.getPreviousStatusForRedeploy() != null) {
            deploymentInformation.setPreviousStatusForRedeploy(null);
            deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.INSTALLING, previousState);
        }
        return deploymentResult;
    }

    /**
     * Check if the application support graceful redeployment
     *
     * @param uploadedApplicationPath uploaded application file location
     * @return true if graceful redeployment is used
     */
    private boolean checkGracefulRedeploymentSupport(String uploadedApplicationPath) {
        // Reads the main manifest attribute Jeus-Use-Graceful-Redeploy from a directory or jar.
        // Boolean.parseBoolean accepts only true in any letter case, so a missing manifest, a
        // missing attribute, any other value or an I/O error all give false.
        AbstractArchive abstractArchive = null;
        boolean isGracefulRedeployUsed = false;
        try {
            File appFile = new File(uploadedApplicationPath);
            // Directories and archives need different archive implementations to read the
            // manifest.
            if (appFile.isDirectory()) {
                abstractArchive =
                        FileArchiveFactory.openArchiveStatic(uploadedApplicationPath);
            } else {
                abstractArchive =
                        JarArchiveFactory.openArchiveStatic(uploadedApplicationPath);
            }

            Manifest manifest = abstractArchive.getManifest();
            if (manifest != null) {
                Attributes attributes = manifest.getMainAttributes();
                isGracefulRedeployUsed = Boolean.parseBoolean(attributes.getValue("Jeus-Use-Graceful-Redeploy"));
            }
        } catch (IOException ioe) {
            logger.log(Level.FINE, "exception occurred during read the MANEFEST.MF", ioe);
        } finally {
            try {
                if (abstractArchive != null) {
                    abstractArchive.close();
                }
            } catch (IOException e) {
                // DO NOTHING
            }
        }
        return isGracefulRedeployUsed;
    }

	/**
	 * Compares millisecond last-modified values; a missing file reports 0.
	 */
	private boolean isLMTSame(File existingApplication, File newApplication) {
		return existingApplication.lastModified() == newApplication.lastModified();
	}

	/**
	 * Reads both files completely through CRC32 checksums and compares the 32-bit values; a read
	 * error is thrown to the caller after both streams are closed.
	 */
	private boolean isCheckSumSame(File existingApplication, File newApplication) throws IOException {

		CheckedInputStream existingApplicationCheckSumInputStream = null;
		CheckedInputStream newApplicationCheckSumInputStream = null;
		try {
            // Each read loop below runs until read stops returning data, so the checksum covers
            // the whole content. The 1024 * 32 buffer is 32768 bytes, shared by both loops.
            existingApplicationCheckSumInputStream = new CheckedInputStream(new FileInputStream(existingApplication), new CRC32());
            newApplicationCheckSumInputStream = new CheckedInputStream(new FileInputStream(newApplication), new CRC32());
			// read both files fully so the streams compute their CRC32 checksums
            byte[] buffer = new byte[1024 * 32];

            while (existingApplicationCheckSumInputStream.read(buffer) > 0);
			while (newApplicationCheckSumInputStream.read(buffer) > 0);

		} finally {
            if (existingApplicationCheckSumInputStream != null) {
                try {
                    existingApplicationCheckSumInputStream.close();
                } catch (IOException closeException) {
                    // ignore this exception
				}
			}
            if (newApplicationCheckSumInputStream != null) {
				try {
                    newApplicationCheckSumInputStream.close();
                } catch (IOException closeException) {
					// ignore this exception
				}
			}
		}
        // The checksum objects keep their values after their streams are closed.
        return existingApplicationCheckSumInputStream.getChecksum().getValue() == newApplicationCheckSumInputStream
                .getChecksum().getValue();
    }

    /**
     * @param applicationId              application deployment identification name.
     * @param deploymentDescription      carries the common description of an application for
     *                                   deploying including application name, deployment order, DD etc.
     * @return  Returns the deployment result, where the distribution service is successful or not.
     *
     */
	@Override
	public DeploymentResult distribute(String applicationId, ApplicationDeploymentDescription deploymentDescription) {
		// Distributes without upgrading descriptors.
		return distribute(applicationId, deploymentDescription, false);
	}

	/**
	 * Sends an application to its target servers without starting it. A null id means distribute
	 * from an absolute path, creating an absolute-path entry; otherwise the id is looked up in the
	 * registry or the repositories. After claiming the DISTRIBUTING state the options are checked,
	 * targets resolved and one distribute task scheduled per server, and a first distribution is
	 * also persisted. The status ends at DISTRIBUTED, at RUNNING for a running application, or
	 * back at the previous state on failure.
	 */
	@Override
	public DeploymentResult distribute(String applicationId, ApplicationDeploymentDescription applicationDeploymentDescription, boolean upgrade) {
		SecurityCommonService.checkPermissionWithRuntimeException(distributePermission);

		DeploymentResult deploymentResult = new DeploymentResult();
		// Set for applications whose file lives outside the domain application directory, which
		// need their graceful flag and optional upgrade handled here.
		boolean distributeWithoutInstalling = false;

		DeploymentInformation deploymentInformation;

		// With no id the path in the description is the application; its file name becomes the id.
		if (applicationId == null) {
			String applicationPath = applicationDeploymentDescription.getApplicationPath();
			if (applicationPath == null || applicationPath.isEmpty()) {
				// Cannot deploy null or empty application.
				if (logger.isLoggable(JeusMessage_Deploy._127_LEVEL)) {
					logger.log(JeusMessage_Deploy._127_LEVEL, JeusMessage_Deploy._127);
				}
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._337));
				return deploymentResult;
			}

			File appFile = new File(applicationPath);
			// Relative or missing paths are refused before anything is registered.
			if (!appFile.isAbsolute() || !appFile.exists()) {
				if (logger.isLoggable(JeusMessage_Deploy._14_LEVEL)) {
					logger.log(JeusMessage_Deploy._14_LEVEL, JeusMessage_Deploy._14, applicationPath);
				}
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._300, applicationPath));
				return deploymentResult;
			}

			// Example: /opt/apps/shop.war gives the id shop.war; an id already registered makes
			// the call fail rather than replace it.
			applicationId = appFile.getName();
			deploymentInformation = applications.get(applicationId);
			if (deploymentInformation != null) {
				if (logger.isLoggable(JeusMessage_Deploy._5_LEVEL)) {
					logger.log(JeusMessage_Deploy._5_LEVEL, JeusMessage_Deploy._5, applicationId,
							deploymentInformation.getApplicationPath(), applicationPath);
				}
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._338, applicationId));
				return deploymentResult;
			}

			applicationDeploymentDescription.setApplicationId(applicationId);
			deploymentInformation = new DeploymentInformation();
			// These two transitions take the new entry to INSTALLED through INSTALLING, the state
			// an install would leave; the first one succeeds only while the new entry is
			// UNINSTALLED.
			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.UNINSTALLED, DASApplicationStatus.INSTALLING);
			deploymentInformation.setApplicationID(applicationId);
			deploymentInformation.setApplicationPath(applicationPath);
			deploymentInformation.setInstalled(false);
			deploymentInformation.setAbsolutePath(true);
			applications.putIfAbsent(applicationId, deploymentInformation);
			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.INSTALLING, DASApplicationStatus.INSTALLED);

			distributeWithoutInstalling = true;
		}

		// Read again so an entry created above or by another caller is used.
		deploymentInformation = applications.get(applicationId);

		if (deploymentInformation == null) {
			// First, find application.
			deploymentInformation = getApplicationsInAppRepositories().get(applicationId);
			// The repository lookup also registers a newly found application as a side effect.
			if (deploymentInformation == null) {
				if (logger.isLoggable(JeusMessage_Deploy._15_LEVEL)) {
					logger.log(JeusMessage_Deploy._15_LEVEL, JeusMessage_Deploy._15, applicationId);
				}
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._301, applicationId));
				return deploymentResult;
			} else if (!deploymentInformation.isInstalled()) {
				// Second, check file existence.
				File appFileInDas = new File(deploymentInformation.getApplicationPath());
				// A repository entry whose file is gone is dropped from the registry.
				if (!appFileInDas.exists()) {
					applications.remove(applicationId);
					deploymentResult.setSuccessful(false);
					deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._300, applicationId));
					return deploymentResult;
				}

				distributeWithoutInstalling = true;
			}
		}

		if (distributeWithoutInstalling) {
			// for graceful redeploy
			String applicationAbsolutePath = deploymentInformation.getApplicationPath();
			// Computed from the file where it lives, since no install step has done so.
			boolean isGracefulRedeployUsed = checkGracefulRedeploymentSupport(applicationAbsolutePath);
			deploymentInformation.setSupportGracefulRedeploy(isGracefulRedeployUsed);

			try {
				if (upgrade) {
					upgradeApplicationDD(applicationId, applicationAbsolutePath, deploymentResult);
				}

				// Failures here drop the entry because nothing else refers to it yet.
				if (deploymentResult.getMessage() != null) {
					applications.remove(applicationId);
					return deploymentResult;
				}
			} catch (IOException e) {
				logger.log(Level.FINE, "exception occurred during upgrade applicaton deployment descriptor", e);
				applications.remove(applicationId);
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage("failed to upgrade the application[{0}]");
				return deploymentResult;
			}

		}

		// The claim below fails when another operation changed the state after this read.
		DASApplicationStatus previousState = deploymentInformation.getStatus().get();

		if (!deploymentInformation.checkAndSetDASApplicationStatus(previousState, DASApplicationStatus.DISTRIBUTING)) {
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._363,
					applicationId, previousState, DASApplicationStatus.DISTRIBUTING, "distribute")
			);

			return deploymentResult;
		}

		// Also fills in the application type in the description when it was not given.
		if(!checkOptions(applicationDeploymentDescription, deploymentInformation, deploymentResult)) {
			// Absolute-path entries exist only for this request, so they are dropped on failure;
			// other entries stay and get their state back.
			if (deploymentInformation.isAbsolutePath()) {
				applications.remove(applicationId);
			}

			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.DISTRIBUTING, previousState);

			return deploymentResult;
		}

		try {
			if (upgrade) {
				upgradeApplicationDD(applicationId, deploymentInformation.getApplicationPath(), deploymentResult);
			}

			if (deploymentResult.getMessage() != null) {
				if (deploymentInformation.isAbsolutePath()) {
					applications.remove(applicationId);
				}

				deploymentInformation.checkAndSetDASApplicationStatus(
						DASApplicationStatus.DISTRIBUTING, previousState);

				return deploymentResult;
			}
		} catch (IOException e) {
			logger.log(Level.FINE, "exception occurred during upgrade application deployment descriptor", e);
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage("failed to upgrade the application[{0}]");
			if (deploymentInformation.isAbsolutePath()) {
				applications.remove(applicationId);
			}
			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.DISTRIBUTING, previousState);

			return deploymentResult;
		}

		// Only INSTALLED and the three deployed states may be distributed. For an already
		// distributed or deployed application the request may not carry new targets or options; it
		// then reuses the stored description, which makes this a redistribution to the same
		// targets.
		switch (previousState) {
			case INSTALLED:
				break;

			case DISTRIBUTED:
			case DEPLOYED:
			case RUNNING:
				// The type is compared only when given, while class loading is always compared
				// with the stored value.
				if (applicationDeploymentDescription.isAllTarget()
						|| !applicationDeploymentDescription.getServerNames().isEmpty()
						|| !applicationDeploymentDescription.getClusterNames().isEmpty()
						|| (applicationDeploymentDescription.getApplicationType() != null
								&& !applicationDeploymentDescription.getApplicationType()
										.equals(deploymentInformation.getDeploymentDescription().getApplicationType())
						)
						|| !applicationDeploymentDescription.getClassLoading()
								.equals(deploymentInformation.getDeploymentDescription().getClassLoading())
						|| applicationDeploymentDescription.getAutoRedeployInterval() > 0
						|| applicationDeploymentDescription.getSecurityDomainName() != null
						|| applicationDeploymentDescription.isFastDeploy()
						|| applicationDeploymentDescription.isKeepGenerated()
						|| applicationDeploymentDescription.isShared()
										) {
					if (logger.isLoggable(JeusMessage_Deploy._198_LEVEL)) {
						logger.log(JeusMessage_Deploy._198_LEVEL, JeusMessage_Deploy._198, applicationId, previousState);
					}
					deploymentResult.setSuccessful(false);
					deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._198, applicationId, previousState));

					deploymentInformation.checkAndSetDASApplicationStatus(
							DASApplicationStatus.DISTRIBUTING, previousState);
					return deploymentResult;
				}
				// The request description is replaced by the stored one, so its targets and
				// options are sent again unchanged.
				applicationDeploymentDescription = deploymentInformation.getDeploymentDescription();
				break;

			// Every other state is refused.
			default:
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(
						JeusMessageBundles.getMessage(JeusMessage_Deploy._313, applicationId, previousState));

				// in this case, the application can keep the current state
				if (deploymentInformation.isAbsolutePath()) {
					applications.remove(applicationId);
				}
				deploymentInformation.checkAndSetDASApplicationStatus(
						DASApplicationStatus.DISTRIBUTING, previousState);
				return deploymentResult;
		}

		String applicationPath = deploymentInformation.getApplicationPath();
		// The path the admin server offers to the servers; staging mode may replace it with a
		// compressed copy below.
		applicationDeploymentDescription.setDASApplicationPath(applicationPath);

		File appFile = new File(applicationPath);

		// In staging mode an exploded directory is compressed into the staging directory and that
		// archive is distributed. Example: id shop with directory /d/apps/shop becomes
		// staging/shop/shop followed by the extension of its type.
		if (appFile.isDirectory() && applicationDeploymentDescription.isStagingMode()) {
			String compressFileName = JeusEnvironment.currentDomain().getStagingDirectoryPath() +
					File.separator + applicationId + File.separator + appFile.getName();
			JeusModuleType appType = applicationDeploymentDescription.getApplicationType();

			if (appType == null) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(
						JeusMessageBundles.getMessage(JeusMessage_Deploy._180));

				if (deploymentInformation.isAbsolutePath()) {
					applications.remove(applicationId);
				}
				deploymentInformation.checkAndSetDASApplicationStatus(
						DASApplicationStatus.DISTRIBUTING, previousState);
				return deploymentResult;
			} else if (appType == JeusModuleType.EAR) {
				compressFileName = compressFileName + ModuleType.EAR.getModuleExtension();
			} else if (appType == JeusModuleType.EJB) {
				compressFileName = compressFileName + ModuleType.EJB.getModuleExtension();
			} else if (appType == JeusModuleType.WAR) {
				compressFileName = compressFileName + ModuleType.WAR.getModuleExtension();
			} else if (appType == JeusModuleType.RAR) {
				compressFileName = compressFileName + ModuleType.RAR.getModuleExtension();
			} else if (appType == JeusModuleType.CAR) {
				compressFileName = compressFileName + ModuleType.CAR.getModuleExtension();
			} else {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(
						JeusMessageBundles.getMessage(JeusMessage_Deploy._180));
				if (deploymentInformation.isAbsolutePath()) {
					applications.remove(applicationId);
				}
				deploymentInformation.checkAndSetDASApplicationStatus(
						DASApplicationStatus.DISTRIBUTING, previousState);
				return deploymentResult;
			}

			File compressFile = new File(compressFileName);

			// An old archive is deleted first; otherwise the parent directories are created.
			if (compressFile.exists()) {
				compressFile.delete();
			} else {
				compressFile.getParentFile().mkdirs();
			}

			try {
				ZipUtility.compressFiles(appFile, compressFile, null);
				// Stamped with the current time so the copy counts as changed when
				// getDownloadableApplication compares times and sizes.
				compressFile.setLastModified(System.currentTimeMillis());
			} catch (IOException e) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(
						"failed to compress the exploded module. " + e.getMessage());

				if (deploymentInformation.isAbsolutePath()) {
					applications.remove(applicationId);
				}
				deploymentInformation.checkAndSetDASApplicationStatus(
						DASApplicationStatus.DISTRIBUTING, previousState);
				return deploymentResult;
			}

			// set the application path to the compressed file.
			applicationDeploymentDescription.setDASApplicationPath(compressFile.getAbsolutePath());

			// for graceful redeploy!
			boolean gracefulRedeploymentSupport = checkGracefulRedeploymentSupport(compressFile.getAbsolutePath());
			// Recomputed from the compressed archive, whose manifest is what the servers receive.
			deploymentInformation.setSupportGracefulRedeploy(gracefulRedeploymentSupport);
		}

		ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();

		// Validation records every bad target in the result and keeps going, so one request
		// reports all of its problems; the list collects only the servers that will receive a
		// task.
		List<String> targetServers = new ArrayList<>();
		Set<String> tobeDistributedServerList = applicationDeploymentDescription.getServerNames();
		Set<String> tobeDistributedClusterList = applicationDeploymentDescription.getClusterNames();
		List<String> aliveServers = ManagedServerManager.aliveServerNamesInDomain();

		// All-target uses the alive servers as they are, without the per-server checks below.
		if (applicationDeploymentDescription.isAllTarget()) {
			targetServers.addAll(aliveServers);
		} else {
			if (!tobeDistributedServerList.isEmpty()) {
				for (String serverName : tobeDistributedServerList) {
					// First, check whether the server name is not exist in domain.
					if (ManagedServerManager.getServerState(serverName).isUnkown()) {
						deploymentResult.setSuccessful(false);
						if (logger.isLoggable(JeusMessage_Deploy._7_LEVEL)) {
							logger.log(JeusMessage_Deploy._7_LEVEL, JeusMessage_Deploy._7, serverName);
						}
						deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._302, serverName));
						deploymentResult.setFailedTargetResult(serverName, "The server does not exist in this domain.");

					} else if (!aliveServers.contains(serverName)
							|| !ManagedServerManager.isServiceUp(serverName)) {
						// Second, check whether the server is alive or not.
						deploymentResult.setSuccessful(false);
						if (logger.isLoggable(JeusMessage_Deploy._17_LEVEL)) {
							logger.log(JeusMessage_Deploy._17_LEVEL, JeusMessage_Deploy._17, serverName);
						}
						// Each failing server overwrites the overall message, while the per-target
						// map keeps one entry per failure.
						deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._304, tobeDistributedServerList));
						deploymentResult.setFailedTargetResult(serverName, JeusMessageBundles.getMessage(JeusMessage_Deploy._305, ManagedServerManager.getServerState(serverName)));

					} else if (ManagedServerManager.getClusterName(serverName) != null) {
						// Third, check whether the server is the cluster member or not.
						// If the server is the cluster member, it should be targeted to the cluster.
						deploymentResult.setSuccessful(false);
						deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._306, serverName, ManagedServerManager.getClusterName(serverName)));
						deploymentResult.setFailedTargetResult(serverName, "The server is part of the cluster, so this server should be deployed to the cluster target only.");

					} else if (!targetServers.contains(serverName)) {
						targetServers.add(serverName);
					}
				}
			}

			if (!tobeDistributedClusterList.isEmpty()) {
				for (String clusterName : tobeDistributedClusterList) {
					// find alive cluster members
					List<String> aliveClusterMembers = ManagedServerManager.aliveServerNamesInCluster(clusterName);
					// Null means the cluster name is unknown; an empty list means it exists but no
					// member is alive.
					if (aliveClusterMembers == null) {
						deploymentResult.setSuccessful(false);
						deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._308, clusterName));
						deploymentResult.setFailedTargetResult(clusterName, "The cluster does not exist in this domain.");

					} else if (aliveClusterMembers.isEmpty()) {
						deploymentResult.setSuccessful(false);
						deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._310, clusterName));
						deploymentResult.setFailedTargetResult(clusterName, "No cluster members are alive.");

					} else {
						// Members that are not alive are only reported; the distribution continues
						// on the alive ones.
						List<String> allClusterMembers = Collections.unmodifiableList(ManagedServerManager
								.allServerNamesInCluster(clusterName));

						List<String> notAliveClusterMembers = new ArrayList<>();
						for (String clusterMember : allClusterMembers) {
							if (!aliveClusterMembers.contains(clusterMember)) {
								notAliveClusterMembers.add(clusterMember);
							}
						}

						if (!notAliveClusterMembers.isEmpty()) {
							deploymentResult.setFailedTargetResult(clusterName, JeusMessageBundles.getMessage(JeusMessage_Deploy._340,
									notAliveClusterMembers));
						}

						/*
						 * Initially add all servers in this cluster. Later
						 * remove invalid servers or previously executed to
						 * avoid duplicated deployment.
						 */
						List<String> allTargetServersInCluster = new ArrayList<>();
						allTargetServersInCluster.addAll(aliveClusterMembers);

						for (String clusterMember : aliveClusterMembers) {
							// Members already targeted directly, or whose service is not up, are
							// skipped so no server gets two tasks. Example: alive members a and b
							// with a already listed and b up adds only b.
							if (targetServers.contains(clusterMember)
									|| !ManagedServerManager.isServiceUp(clusterMember)) {
								allTargetServersInCluster.remove(clusterMember);
							} else {
								targetServers.add(clusterMember);
							}
						}

						// Every alive member was skipped, which counts as a failure for this
						// cluster.
						if (allTargetServersInCluster.isEmpty()) {
							deploymentResult.setSuccessful(false);
							deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._310, clusterName));
							deploymentResult.setFailedTargetResult(clusterName, "No cluster members are alive.");
						}
					}
				}
			}
		}

		// A request without any target is refused.
		if (!applicationDeploymentDescription.isAllTarget()
				&& applicationDeploymentDescription.getServerNames().isEmpty()
				&& applicationDeploymentDescription.getClusterNames().isEmpty()) {
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._312, applicationId));

			if (deploymentInformation.isAbsolutePath()) {
				applications.remove(applicationId);
			}

			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.DISTRIBUTING, previousState);
			return deploymentResult;
		}

		// Any recorded validation failure stops here, before any task is scheduled.
		if (!deploymentResult.isSuccessful() && deploymentResult.getMessage() != null && !deploymentResult.getMessage().isEmpty()) {
			if (deploymentInformation.isAbsolutePath()) {
				applications.remove(applicationId);
			}

			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.DISTRIBUTING, previousState);
			return deploymentResult;
		}

		// One count per scheduled server; each task receives the latch and the shared result, and
		// the await below waits for the count to reach zero. With no servers the latch starts at
		// zero and the await returns at once.
		CountDownLatch deploymentLatch = new CountDownLatch(targetServers.size());

		for (String targetServer : targetServers) {
			// The caller's subject is handed to each task so the work on the server runs under the
			// same identity.
			managedThreadPool.schedule(new DeployToServerTask(targetServer, "distribute",
					applicationDeploymentDescription, SecurityCommonService.getCurrentSubject(), deploymentLatch,
					deploymentResult));
		}

		// An interrupt only ends the wait; the result as filled so far decides what follows.
		try {
			deploymentLatch.await();
		} catch (InterruptedException e) {
			logger.log(Level.FINE, "exception occurred during waiting to CountDownLatch", e);
		}

		// The request's targets are recorded only on success, so a failed distribution leaves the
		// stored targets untouched.
		if (deploymentResult.isSuccessful()) {
			if (applicationDeploymentDescription.isAllTarget()) {
				deploymentInformation.setAllTargetDeploy(true);
			} else {
				if (!tobeDistributedServerList.isEmpty()) {
					deploymentInformation.setServerTargets(tobeDistributedServerList);
				}
				if (!tobeDistributedClusterList.isEmpty()) {
					deploymentInformation.setClusterTarget(tobeDistributedClusterList);
				}
			}
			deploymentInformation.setDeploymentDescription(applicationDeploymentDescription);
			deploymentInformation.setTargetModuleIDs(deploymentResult.getTargetModuleIDList());

			// A first distribution is persisted to the domain configuration, gets its observers
			// and plan association, and is marked distribute-only so it is not started until
			// startApplication runs. A failure while persisting is only logged, and the
			// distribution still counts as successful.
			if (previousState == DASApplicationStatus.INSTALLED) {
				try {
					// Add DeploymentInformation(application) on applications.
					writeApplicationToXML(deploymentInformation);

					// Apply observer for an application.
					// ApplicationPath or DeploymentPlan is applied when redeploy.
					ConfigurationManagerAgentService.addDomainListener(
							new ApplicationPathTypeObserver(applicationId));
					ConfigurationManagerAgentService.addDomainListener(
							new DeploymentPlanTypeObserver(applicationId));

					Observer serverTargetObserver = ObserverFactory
							.getObserver(new ApplicationServerTargetTypeModifyHandler(applicationId));
					ConfigurationManagerAgentService
							.addDomainListener(serverTargetObserver);

					Observer clusterTargetObserver = ObserverFactory
							.getObserver(new ApplicationClusterTargetTypeModifyHandler(
									applicationId));
					ConfigurationManagerAgentService
							.addDomainListener(clusterTargetObserver);

					// add list to associate deployment plan.
					try {
						if (applicationDeploymentDescription.getDeploymentPlanName() != null) {
							deploymentPlanManagementService.addApplicationDeploymentPlanApplied(
									applicationDeploymentDescription.getDeploymentPlanName(), applicationId);
						}
					} catch (DeploymentPlanManagementException deploymentPlanManagementException) {
						if (logger.isLoggable(JeusMessage_Server._364_LEVEL)) {
							logger.log(JeusMessage_Deploy._364_LEVEL, JeusMessage_Deploy._364,
									deploymentPlanManagementException);
						}
					}

				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_Deploy._57_LEVEL)) {
						logger.log(JeusMessage_Deploy._57_LEVEL, JeusMessage_Deploy._57,
								e);
					}
				}

				deploymentInformation.setOnlyDistribute(true);
			}

			// The marker lets readXMLDeployedApplications restore staging mode after a restart;
			// failing to create it is ignored.
			if (applicationDeploymentDescription.isStagingMode()) {
				String stagingFileName = JeusEnvironment
						.currentDomain()
						.getStagingDirectoryPath()
						+ File.separator
						+ applicationId
						+ File.separator
						+ "staging";
				File stagingFile = new File(stagingFileName);
				if (!stagingFile.exists()) {
					stagingFile.getParentFile().mkdirs();
					try {
						stagingFile.createNewFile();
					} catch (IOException e) {
					}
				}
			}

			// For INSTALLED and RUNNING prior states the auto-redeploy task is replaced using the
			// description now in use; DISTRIBUTED and DEPLOYED keep their existing task.
			if (previousState != DASApplicationStatus.DISTRIBUTED && previousState != DASApplicationStatus.DEPLOYED) {
				unsetAutoRedeployTask(deploymentInformation);
				setAutoRedeployTask(applicationDeploymentDescription, deploymentInformation);
			}
		} else {
			// A failed first distribution is undone on the servers that did not report failure,
			// each through a throwaway result so the returned result still describes the original
			// failure.
			if (previousState == DASApplicationStatus.INSTALLED) {
				Map<String, String> failedServers = deploymentResult.getFailedTargetResult();
				for (String failedServer : failedServers.keySet()) {
					targetServers.remove(failedServer);
				}

				deploymentLatch = new CountDownLatch(targetServers.size());

				for (String target : targetServers) {
					managedThreadPool.schedule(new DeployToServerTask(target, "undistribute",
							applicationDeploymentDescription, SecurityCommonService.getCurrentSubject(),
							deploymentLatch, new DeploymentResult()));
				}

				try {
					deploymentLatch.await();
				} catch (InterruptedException e) {
					logger.log(Level.FINE, "exception occurred during waiting to CountDownLatch", e);
				}
			}
		}

		// Failure restores the previous state and drops an absolute-path entry; a running
		// application returns to RUNNING; anything else becomes DISTRIBUTED.
		if(!deploymentResult.isSuccessful()) {
			if (deploymentInformation.isAbsolutePath()) {
				applications.remove(applicationId);
			}

			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.DISTRIBUTING, previousState);
		} else if (previousState == DASApplicationStatus.RUNNING) {
			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.DISTRIBUTING, previousState);
		} else {
			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.DISTRIBUTING, DASApplicationStatus.DISTRIBUTED);
		}

		return deploymentResult;
	}

	/**
	 * Check options.
	 * 
	 * @param applicationDeploymentDescription
	 *            the ApplicationDeploymentDescription
	 * @param deploymentInformation
	 *            the DeploymentInformation
	 * @param deploymentResult
	 *            the DeploymentResult
	 * @return true, if successful
	 */
	private boolean checkOptions(ApplicationDeploymentDescription applicationDeploymentDescription,
			DeploymentInformation deploymentInformation, DeploymentResult deploymentResult) {
		// Validates the request against the stored file: a named deployment plan must be
		// installed, the archive's type must agree with a requested type, and a context path is
		// allowed only for a WAR. The type settled on is written back into the description, which
		// distribute later persists.
		String deploymentPlanName = applicationDeploymentDescription.getDeploymentPlanName();
		if (deploymentPlanName != null) {
			if (!DeploymentPlanManagementService.getInstance().isDeploymentPlanInstalled(deploymentPlanName)) {
				if (logger.isLoggable(_202_LEVEL)) {
					logger.log(_202_LEVEL, _202, deploymentPlanName);
				}
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_202, deploymentPlanName));
				return false;
			}
		}
		JeusModuleType applicationTypeFromDescription = applicationDeploymentDescription.getApplicationType();

		ModuleType applicationTypeFromArchive = null;
		JeusModuleType applicationTypeDetermined = null;

		File applicationFile = new File(deploymentInformation.getApplicationPath());
		AbstractArchive archive = null;
		// Only checked when assertions are enabled; otherwise a missing file shows up as the
		// IOException below.
		assert applicationFile.exists();
		try {
			archive = ArchiveHelper.openArchive(deploymentInformation.getApplicationPath());
			applicationTypeFromArchive = ModuleTypeResolver.getModuleType(archive);
		} catch (IOException iOEXception) {
			if (logger.isLoggable(_357_LEVEL)) {
				logger.log(_357_LEVEL, _357, iOEXception);
			}
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_357));
			return false;
		} finally {
			try {
				if (archive != null) {
					archive.close();
				}
			} catch (IOException iOException) {

			}
		}
		// A requested type wins; when the archive's type cannot be determined the requested type
		// is accepted without comparison.
		if (applicationTypeFromDescription != null) {
			if (applicationTypeFromArchive != null) {
				if (!JeusModuleType.getModuleType(applicationTypeFromDescription).equals(applicationTypeFromArchive)) {
					if (logger.isLoggable(_358_LEVEL)) {
						logger
								.log(_358_LEVEL, _358, applicationTypeFromDescription,
										deploymentInformation.getApplicationID(),
										JeusModuleType.getJeusModuleType(applicationTypeFromArchive));
					}
					deploymentResult.setSuccessful(false);
					deploymentResult.setMessage(JeusMessageBundles.getMessage(_358, applicationTypeFromDescription,
							deploymentInformation.getApplicationID(), JeusModuleType
									.getJeusModuleType(applicationTypeFromArchive)));
					return false;
				}
				applicationTypeDetermined = applicationTypeFromDescription;
			} else {
				applicationTypeDetermined = applicationTypeFromDescription;
			}
		} else {
			// Without a requested type the archive decides, and an archive of none of these five
			// types is refused.
			if (ModuleType.EAR.equals(applicationTypeFromArchive)) {
				applicationTypeDetermined = JeusModuleType.EAR;
			} else if (ModuleType.EJB.equals(applicationTypeFromArchive)) {
				applicationTypeDetermined = JeusModuleType.EJB;
			} else if (ModuleType.CAR.equals(applicationTypeFromArchive)) {
				applicationTypeDetermined = JeusModuleType.CAR;
			} else if (ModuleType.RAR.equals(applicationTypeFromArchive)) {
				applicationTypeDetermined = JeusModuleType.RAR;
			} else if (ModuleType.WAR.equals(applicationTypeFromArchive)) {
				applicationTypeDetermined = JeusModuleType.WAR;
			} else {
				if (logger.isLoggable(_359_LEVEL)) {
					logger.log(_359_LEVEL, _359);
				}
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_359));
				return false;
			}
		}
		applicationDeploymentDescription.setApplicationType(applicationTypeDetermined);
		if (logger.isLoggable(_360_LEVEL)) {
			logger.log(_360_LEVEL, _360, deploymentInformation.getApplicationID(), applicationTypeDetermined);
		}
		// Example: an EAR requested with context path /shop is refused with _361.
		if (applicationDeploymentDescription.getContextPath() != null
				&& !applicationTypeDetermined.equals(JeusModuleType.WAR)) {
			if (logger.isLoggable(_361_LEVEL)) {
				logger.log(_361_LEVEL, _361, applicationTypeDetermined);
			}
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_361, applicationTypeDetermined));
			return false;
		}
		return true;
	}

	/**
	 * start application corresponding application id.
	 * 
	 * @param applicationId
	 *           application id
	 * @return start result
	 */
	@Override
	public DeploymentResult startApplication(String applicationId, ApplicationDeploymentDescription deploymentDescription) {
		// Starts a distributed or deployed application on each target server that is running or in
		// a failed or failure-suspected state. Other servers are listed in the result with their
		// state; if none qualifies the start fails. The status becomes RUNNING on success and is
		// restored otherwise.
		SecurityCommonService.checkPermissionWithRuntimeException(startAppPermission);
		DeploymentResult deploymentResult = new DeploymentResult();
		DeploymentInformation deploymentInformation = applications.get(applicationId);
		if (deploymentInformation == null) {
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_314, applicationId));
			return deploymentResult;
		}
		// The claim below fails when another operation changed the state after this read.
		DASApplicationStatus previousState = deploymentInformation.getStatus().get();
		if (!deploymentInformation.checkAndSetDASApplicationStatus(previousState, DASApplicationStatus.STARTING)) {
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_363, applicationId, previousState,
					DASApplicationStatus.STARTING, "start"));
			return deploymentResult;
		}
		switch (previousState) {
		case DISTRIBUTED:
		case DEPLOYED:
		case RUNNING:
			// Cleared before the servers are contacted, and not set again if the start fails.
			deploymentInformation.setOnlyDistribute(false);
			List<String> targetServers = getTargetServers(deploymentInformation);
			List<String> tobeStartedServers = new ArrayList<String>();
			for (String serverName : targetServers) {
				try {
					ManagedServerState serverState = ManagedServerManager.getServerState(serverName);
					// A failed or failure-suspected server still gets a task; a server whose state
					// cannot be read is skipped without an entry in the result.
					if (!ManagedServerManager.isRunning(serverName)) {
						if ((serverState.isFailed()) || (serverState.isFailureSuspected())) {
							tobeStartedServers.add(serverName);
						} else {
							deploymentResult.setFailedTargetResult(serverName, JeusMessageBundles.getMessage(_305,
									serverState));
						}
					} else {
						tobeStartedServers.add(serverName);
					}
				} catch (Exception e) {
					// a server whose state cannot be read is skipped
				}
			}
			if (tobeStartedServers.isEmpty()) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_315, DASApplicationStatus.RUNNING));
				deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.STARTING, previousState);
				return deploymentResult;
			}
            // One count per server to be started; each task receives the latch and writes into the
            // shared result.
            CountDownLatch deploymentLatch = new CountDownLatch(tobeStartedServers.size());
            ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
            List<WorkItem> workList = new ArrayList<WorkItem>();

            for (String targetServer : tobeStartedServers) {
				// The caller's description, not the stored one, goes to the servers.
				WorkItem work = managedThreadPool.schedule(new DeployToServerTask(
						targetServer, "start", deploymentDescription, SecurityCommonService.getCurrentSubject(),
						deploymentLatch, deploymentResult));
				workList.add(work);
			}

            try {
                deploymentLatch.await();
            } catch (InterruptedException e) {
                logger.log(Level.FINE, "exception occurred during waiting to CountDownLatch", e);

                // On interrupt the scheduled work items are cancelled rather than left running.
                for (WorkItem workItem : workList) {
                    workItem.cancel();
                }
            }

            break;
		// INSTALLED and every transient state are refused.
		default:
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_316, applicationId, "start"));
			break;
		}
		if (deploymentResult.isSuccessful()) {
			deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.STARTING,
					DASApplicationStatus.RUNNING);
		} else {
			deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.STARTING, previousState);
			// Any failure, including a partial one, is reported with the generic _341 message; the
			// per-server details stay in the failed-target map.
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_341, applicationId));
		}
		return deploymentResult;
	}

	/**
	 * deploy application.
	 * 
	 * @param applicationId
	 *           application id
	 * @param deploymentDescription
	 * @return deployment result
	 */
	@Override
	public DeploymentResult deploy(String applicationId, ApplicationDeploymentDescription deploymentDescription) {
		// Deploys without upgrading descriptors.
		return deploy(applicationId, deploymentDescription, false);
	}

	/**
	 * deploy application.
	 * 
	 * @param applicationId
	 *           application id
	 * @param deploymentDescription
	 * @return deployment result
	 */
	@Override
	public DeploymentResult deploy(String applicationId, ApplicationDeploymentDescription deploymentDescription,
			boolean upgrade) {
		// Distribute followed by start; a failed distribution is returned as is and nothing is
		// started.
		SecurityCommonService.checkPermissionWithRuntimeException(deployPermission);
		DeploymentResult deploymentResult = distribute(applicationId, deploymentDescription, upgrade);
		if (!deploymentResult.isSuccessful()) {
			return deploymentResult;
		}
		// For a deployment by path, distribute stored the derived id in the description.
		if (applicationId == null) {
			applicationId = deploymentDescription.getApplicationId();
		}
		DeploymentResult startResult = startApplication(applicationId, deploymentDescription);
		// Failed targets from the distribution, such as dead cluster members, are copied into the
		// start result so the caller sees both.
		for (String target : deploymentResult.getFailedTargetResult().keySet()) {
			startResult.setFailedTargetResult(target, deploymentResult.getFailedTargetResult().get(target));
		}
		return startResult;
	}

    /**
     * Replaces the application on its targets with the file at its current path, such as one
     * placed there by a forced install. Options other than path and deployment plan are taken from
     * the stored description. On success the new description is stored and the path or plan is
     * persisted; on failure the old values are restored, or, when the failure came after
     * undeployment, the application is undistributed and returned to INSTALLED.
     */
    @Override
    public DeploymentResult redeploy(String applicationId,
                                     ApplicationDeploymentDescription newDeploymentDescription) {
        SecurityCommonService.checkPermissionWithRuntimeException(redeployPermission);

        DeploymentResult deploymentResult = new DeploymentResult();

        DeploymentInformation deploymentInformation = applications.get(applicationId);
        if (deploymentInformation == null) {
            if (logger.isLoggable(JeusMessage_Deploy._16_LEVEL))
                logger.log(JeusMessage_Deploy._16_LEVEL, JeusMessage_Deploy._16, applicationId);

            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._314, applicationId));
            return deploymentResult;
        }

        // The claim below fails when another operation changed the state after this read.
        DASApplicationStatus previousState = deploymentInformation.getStatus().get();
        if (!deploymentInformation.checkAndSetDASApplicationStatus(previousState, DASApplicationStatus.DISTRIBUTING)) {
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._363, applicationId, previousState, DASApplicationStatus.DISTRIBUTING, "redeploy"));
            return deploymentResult;
        }

        // An application that is only installed has nothing to redeploy; the values saved by the
        // install are put back and the status returns to INSTALLED.
        if (previousState == DASApplicationStatus.INSTALLED){
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._316, applicationId, "redeploy"));
            deploymentInformation.setApplicationPath(deploymentInformation.getOldApplicationPath());
            deploymentInformation.getDeploymentDescription().setDeploymentPlanName(deploymentInformation.getOldDeploymentPlan());
            deploymentInformation.setSupportGracefulRedeploy(deploymentInformation.isOldSupportGracefulRedeploy());
            deploymentInformation.setInstalled(deploymentInformation.isOldInstalled());

            deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,DASApplicationStatus.INSTALLED);
            return deploymentResult;
        }


        ApplicationDeploymentDescription originalDeploymentDescription = deploymentInformation.getDeploymentDescription();

        boolean editPathInXml = false;
        String orignalApplicationPath = originalDeploymentDescription.getDASApplicationPath();
        String applicationPath = deploymentInformation.getApplicationPath();

        File appFile = new File(applicationPath);

        // A changed path on a packed file means a new version was moved into place, so the
        // persisted path must follow. Example: stored /d/apps/shop/100/shop.war and current
        // /d/apps/shop/200/shop.war.
        if (!orignalApplicationPath.equals(applicationPath)) {
            if (!appFile.isDirectory())
                editPathInXml = true;
        }

        boolean editPlanInXml = false;
        String deploymentPlanName = newDeploymentDescription.getDeploymentPlanName();
        if (deploymentPlanName != null) {
            // An unknown plan aborts before any server is contacted.
            if (!DeploymentPlanManagementService.getInstance().isDeploymentPlanInstalled(deploymentPlanName)) {
                if (logger.isLoggable(JeusMessage_Deploy._202_LEVEL)) {
                    logger.log(JeusMessage_Deploy._202_LEVEL, JeusMessage_Deploy._202, deploymentPlanName);
                }
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._345, deploymentPlanName));
                deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,previousState);
                return deploymentResult;
            }
            if (!deploymentPlanName.equals(originalDeploymentDescription.getDeploymentPlanName())) {
                editPlanInXml = true;
            }
        }

        // The old path saved for rollback is the path the servers were using, taken from the
        // stored description.
        deploymentInformation.setOldApplicationPath(orignalApplicationPath);
        if (originalDeploymentDescription != null) {
            deploymentInformation.setOldDeploymentPlan(originalDeploymentDescription.getDeploymentPlanName());
        }

        // Compared below with the flag of the new version.
        deploymentInformation.setOldSupportGracefulRedeploy(deploymentInformation.isSupportGracefulRedeploy());


        // Exploded directories are handled here: in staging mode they are recompressed into the
        // staging archive, otherwise a new path in the request becomes the application path.
        if (appFile.isDirectory()) {
            if (originalDeploymentDescription.isStagingMode()) {
                String compressFileName = JeusEnvironment.currentDomain().getStagingDirectoryPath()
                        + File.separator + applicationId + File.separator +appFile.getName();
                // A path in the request, when given, is the directory compressed instead of the
                // current one.
                if (newDeploymentDescription.getApplicationPath() != null) {
                    appFile = new File(newDeploymentDescription.getApplicationPath());
                }

                JeusModuleType appType = originalDeploymentDescription.getApplicationType();

                if (appType == null) {
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._180));
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,previousState);
                    return deploymentResult;
                } else if (appType == JeusModuleType.EAR) {
                    compressFileName += ModuleType.EAR.getModuleExtension();
                } else if (appType == JeusModuleType.EJB) {
                    compressFileName += ModuleType.EJB.getModuleExtension();
                } else if (appType == JeusModuleType.WAR) {
                    compressFileName += ModuleType.WAR.getModuleExtension();
                } else if (appType == JeusModuleType.RAR) {
                    compressFileName += ModuleType.RAR.getModuleExtension();
                } else if (appType == JeusModuleType.CAR) {
                    compressFileName += ModuleType.CAR.getModuleExtension();
                } else {
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._180));
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,previousState);
                    return deploymentResult;
                }

                File compressFile = new File(compressFileName);
                try {
                    // The compressed archive is stamped with the current time so servers see it as
                    // changed.
                    ZipUtility.compressFiles(appFile, compressFile, null);
                    compressFile.setLastModified(System.currentTimeMillis());
                } catch (IOException e) {
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage("failed to compress the exploded module. "
                            + e.getMessage());
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,previousState);
                    return deploymentResult;
                }
                newDeploymentDescription.setDASApplicationPath(compressFile.getAbsolutePath());
                newDeploymentDescription.setStagingMode(true);
            } else {
                String applicationPathToOption = newDeploymentDescription.getApplicationPath();
                if (applicationPathToOption != null) {
                    newDeploymentDescription.setDASApplicationPath(applicationPathToOption);
                    // A new directory path also has to be persisted.
                    if (!applicationPath.equals(applicationPathToOption)) {
                        editPathInXml = true;
                        deploymentInformation.setApplicationPath(applicationPathToOption);
                    }

                }
            }
            //detect whether the new application supports graceful redeployment
            if (newDeploymentDescription.getDASApplicationPath() != null) {
                // Refreshes the graceful flag from the path the servers will receive.
                boolean isGracefulRedeployUsed = checkGracefulRedeploymentSupport(newDeploymentDescription.getDASApplicationPath());
                if (!isGracefulRedeployUsed) {
                    deploymentInformation.setSupportGracefulRedeploy(false);
                } else {
                    deploymentInformation.setSupportGracefulRedeploy(true);
                }
            }
        }

        // Switching from a graceful version to a non-graceful one is refused unless the caller
        // forces a normal redeploy; everything is rolled back.
        if (!newDeploymentDescription.isForceNormalRedeployment() &&
                (deploymentInformation.isOldSupportGracefulRedeploy() && !deploymentInformation.isSupportGracefulRedeploy())) {
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._34, applicationId));
            deploymentInformation.setApplicationPath(deploymentInformation.getOldApplicationPath());
            deploymentInformation.getDeploymentDescription().setDeploymentPlanName(deploymentInformation.getOldDeploymentPlan());
            deploymentInformation.setSupportGracefulRedeploy(deploymentInformation.isOldSupportGracefulRedeploy());
            deploymentInformation.setInstalled(deploymentInformation.isOldInstalled());

            deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,previousState);
            return deploymentResult;
        }


        // Without a compressed or requested path the servers receive the current application path.
        if (newDeploymentDescription.getDASApplicationPath() == null || newDeploymentDescription.getDASApplicationPath().isEmpty()) {
            newDeploymentDescription.setDASApplicationPath(deploymentInformation.getApplicationPath());
        }
        // Type, security domain, class loading, flags, auto-redeploy interval and context path
        // cannot change through redeploy; they are copied from the stored description.
        newDeploymentDescription.setApplicationName(originalDeploymentDescription.getApplicationName());
        newDeploymentDescription.setApplicationType(originalDeploymentDescription.getApplicationType());
        newDeploymentDescription.setSecurityDomainName(originalDeploymentDescription.getSecurityDomainName());
        newDeploymentDescription.setClassLoading(originalDeploymentDescription.getClassLoading());
        newDeploymentDescription.setFastDeploy(originalDeploymentDescription.isFastDeploy());
        newDeploymentDescription.setKeepGenerated(originalDeploymentDescription.isKeepGenerated());
        newDeploymentDescription.setAutoRedeployInterval(originalDeploymentDescription.getAutoRedeployInterval());
        newDeploymentDescription.setShared(originalDeploymentDescription.isShared());
        newDeploymentDescription.setContextPath(originalDeploymentDescription.getContextPath());


        // A request without a plan keeps the plan already in use.
        if (deploymentPlanName == null && originalDeploymentDescription.getDeploymentPlanName() != null) {
            newDeploymentDescription.setDeploymentPlanName(originalDeploymentDescription.getDeploymentPlanName());
        }

        switch (previousState) {
            case DISTRIBUTED:
                // A distributed application falls through to the same handling but is only
                // redistributed on the servers, not started.
                newDeploymentDescription.setDistributeOnlyOnRedeploy(true);
            case DEPLOYED:
            case RUNNING:
            case STARTING:
                //If there is no Problem with graceful redeploy.
                List<String> targetServers = getTargetServers(deploymentInformation);
                // One count per target; servers that are down count down without a task.
                CountDownLatch deploymentLatch = new CountDownLatch(targetServers.size());
                ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
                boolean taskScheduled = false;
                for (String target : targetServers) {
                    if (!ManagedServerManager.isServiceUp(target)) {
                        deploymentLatch.countDown();
                        // When every target is down the count reaches zero with no task scheduled,
                        // and the redeploy is reported successful with _343. Example: two targets
                        // both down give success; if only the first is down, the task on the
                        // second decides.
                        if (deploymentLatch.getCount() == 0 && !taskScheduled)  {
                            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._343));
                            deploymentResult.setSuccessful(true);
                        }
                        continue;
                    }
                    taskScheduled = true;
                    managedThreadPool.schedule(new DeployToServerTask(target,
                            "redeploy", newDeploymentDescription, SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
                }

                try {
                    deploymentLatch.await();
                } catch (InterruptedException e) {
                    logger.log(Level.FINE,
                            "exception occurred during waiting to CountDownLatch",
                            e);
                }

                if (deploymentResult.isSuccessful()) {
                    // The persistent edit is serialized with the other configuration edits that
                    // synchronize on this service.
                    synchronized (this) {
                        // Only a changed path or plan is written, and only when deployments are
                        // persistent and the descriptor already lists the application.
                        if ((editPathInXml || editPlanInXml) && JeusAppProperties.PERSISTENT_DEPLOY) {
                            if (doesApplicationExist(applicationId)) {
                                try {
                                    configurationManagerMBean.tryLock();
                                    DomainType domainType = (DomainType) configurationManagerMBean.getEditingDomainType();
                                    DeployedApplicationsType deployedApplicationsType = domainType.getDeployedApplications();

                                    if (deployedApplicationsType != null) {
                                        List<DeployedApplicationType> deployedApplicationTypeList = deployedApplicationsType.getDeployedApplication();
                                        for (DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
                                            if (deployedApplicationType.getId().equals(applicationId)) {
                                                if (editPathInXml) {
                                                    deployedApplicationType.setPath(deploymentInformation.getApplicationPath());
                                                }
                                                if (editPlanInXml) {
                                                    deployedApplicationType.getOptions().setPlan(newDeploymentDescription.getDeploymentPlanName());
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    // The change list names only the parts edited, so activation
                                    // touches nothing else.
                                    List<String> changeList = new ArrayList<String>();
                                    if (editPathInXml) {
                                        changeList.add(QueryFactory.getApplicationPath(applicationId));
                                    }

                                    if (editPlanInXml) {
                                        changeList.add(QueryFactory.getDeploymentPlan(applicationId));
                                    }

                                    boolean result = updateToXML(domainType, "redeploy application[" + applicationId + "]", changeList);

                                    if (result) {
                                        if (logger.isLoggable(JeusMessage_Deploy._10_LEVEL)) {
                                            logger.log(JeusMessage_Deploy._10_LEVEL, JeusMessage_Deploy._1, deploymentInformation.getApplicationPath());
                                        }
                                    } else {
                                        if (logger.isLoggable(JeusMessage_Deploy._21_LEVEL)) {
                                            logger.log(JeusMessage_Deploy._21_LEVEL, JeusMessage_Deploy._21);
                                        }
                                    }

                                } catch (ConfigurationException e) {
                                    if (logger.isLoggable(JeusMessage_Deploy._55_LEVEL)) {
                                        logger.log(JeusMessage_Deploy._55_LEVEL, JeusMessage_Deploy._55, e);
                                    }
                                    // The redeploy itself stays successful; only the message warns
                                    // that the persisted configuration was not updated.
                                    deploymentResult.setMessage("An exception occurred while writing XML. This application will be not deployed when the target servers restart.");
                                }
                            }
                        }
                    }

                    // The new description is stored before the status changes, so later operations
                    // read the new path and plan.
                    deploymentInformation.setDeploymentDescription(newDeploymentDescription);

                    // The distribute-only flag is recorded on the previous description object,
                    // which is no longer the stored one after the line above.
                    if(newDeploymentDescription.isDistributeOnlyOnRedeploy()){
                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,DASApplicationStatus.DISTRIBUTED);
                        originalDeploymentDescription.setOnlyDistribute(true);
                    }else{
                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,DASApplicationStatus.RUNNING);
                    }

                    // The auto-redeploy task is rebuilt with the interval copied from the stored
                    // description.
                    unsetAutoRedeployTask(deploymentInformation);
                    setAutoRedeployTask(newDeploymentDescription, deploymentInformation);

                    //deploymentPlanService REMOVE / ADD
                    try {
                        // The application's association moves from the old plan to the new one.
                        if (originalDeploymentDescription.getDeploymentPlanName() != null) {
                            deploymentPlanManagementService.removeApplicationDeploymentPlanApplied(originalDeploymentDescription.getDeploymentPlanName(), applicationId);
                        }
                        if (newDeploymentDescription.getDeploymentPlanName() != null) {
                            deploymentPlanManagementService.addApplicationDeploymentPlanApplied(newDeploymentDescription.getDeploymentPlanName(), applicationId);
                        }
                    } catch (DeploymentPlanManagementException deploymentPlanManagementException) {
                        if (logger.isLoggable(JeusMessage_Server._364_LEVEL)) {
                            logger.log(JeusMessage_Deploy._364_LEVEL, JeusMessage_Deploy._364, deploymentPlanManagementException);
                        }
                    }

                    deploymentInformation.getDeploymentDescription().setDeploymentPlanName(newDeploymentDescription.getDeploymentPlanName());

                    // Overrides any earlier message, including the _343 message for all-down
                    // targets.
                    if (deploymentInformation.isSupportGracefulRedeploy()) {
                        deploymentResult.setMessage("Successfully completed graceful redeployment.");
                    }
                } else {

                    //If graceful redeployment failed, restore the previous settings and state.
                    if (deploymentInformation.isOldSupportGracefulRedeploy() && deploymentInformation.isSupportGracefulRedeploy()) {
                        //resetting done
                        deploymentInformation.setApplicationPath(deploymentInformation.getOldApplicationPath());
                        deploymentInformation.getDeploymentDescription().setDeploymentPlanName(deploymentInformation.getOldDeploymentPlan());
                        deploymentInformation.setSupportGracefulRedeploy(deploymentInformation.isOldSupportGracefulRedeploy());
                        deploymentInformation.setInstalled(deploymentInformation.isOldInstalled());

                        // When both the old and the new version support graceful redeploy, a
                        // failure only restores the old values and the previous status, without
                        // undistributing anything.
                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,previousState);
                        break;
                    }

                    // The failure counts as happening before undeployment only when every recorded
                    // exception is a JeusRedeploymentException; an empty map counts as not.
                    // Example: a map holding one JeusRedeploymentException and one IOException
                    // gives false.
                    Map<String, Throwable> exceptions = deploymentResult.getException();
                    boolean failBeforeUndeploy = false;
                    for (Throwable t : exceptions.values()) {
                        if (!(t instanceof JeusRedeploymentException)) {
                            failBeforeUndeploy = false;
                            break;
                        }
                        failBeforeUndeploy = true;
                    }

                    // The servers still hold the old version, so restoring the old values and
                    // status suffices.
                    if (failBeforeUndeploy) {
                        //resetting done
                        deploymentInformation.setApplicationPath(deploymentInformation.getOldApplicationPath());
                        deploymentInformation.getDeploymentDescription().setDeploymentPlanName(deploymentInformation.getOldDeploymentPlan());
                        deploymentInformation.setSupportGracefulRedeploy(deploymentInformation.isOldSupportGracefulRedeploy());
                        deploymentInformation.setInstalled(deploymentInformation.isOldInstalled());

                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,previousState);

                        break;
                    }


                    // Otherwise the application is undistributed from every target that did not
                    // itself fail, its plan association is dropped and it returns to INSTALLED,
                    // and an absolute-path entry leaves the registry.
                    Map<String, String> failedServers = deploymentResult.getFailedTargetResult();
                    for (String failedServer : failedServers.keySet()) {
                        targetServers.remove(failedServer);
                    }

                    // Each undistribute task writes into a throwaway result so the returned result
                    // keeps the redeploy failure.
                    deploymentLatch = new CountDownLatch(targetServers.size());
                    for (String target : targetServers) {
                        managedThreadPool.schedule(new DeployToServerTask(target,
                                "undistribute", newDeploymentDescription, SecurityCommonService.getCurrentSubject(), deploymentLatch, new DeploymentResult()));
                    }

                    try {
                        deploymentLatch.await();
                    } catch (InterruptedException e) {
                        logger.log(Level.FINE,
                                "exception occurred during waiting to CountDownLatch",
                                e);
                    }


                    //deploymentPlanService REMOVE
                    try {
                        if (originalDeploymentDescription.getDeploymentPlanName() != null) {
                            deploymentPlanManagementService.removeApplicationDeploymentPlanApplied(originalDeploymentDescription.getDeploymentPlanName(), applicationId);
                        }
                    } catch (DeploymentPlanManagementException deploymentPlanManagementException) {
                        if (logger.isLoggable(JeusMessage_Server._364_LEVEL)) {
                            logger.log(JeusMessage_Deploy._364_LEVEL, JeusMessage_Deploy._364, deploymentPlanManagementException);
                        }
                    }

                    deploymentInformation.getDeploymentDescription().setDeploymentPlanName(null);

                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,DASApplicationStatus.INSTALLED);

                    if (deploymentInformation.isAbsolutePath()) {
                        applications.remove(applicationId);
                    }
                }
                break;
            default:
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._316, applicationId, "redeploy"));
                break;
        }
        return deploymentResult;
    }

    /**
     * Stops the application.
     * <p>First, checks the status of the application, and stops the application.
     * To do so, prepares target servers to stop the application.
     * To run the stop application task on each server in parallel,
     * first creates {@link DeployToServerTask} tasks with various parameters,
     * and runs them through {@link ManagedThreadPool}. If this stop task is successful,
     * the application is set back to the distributed state;
     * otherwise its previous state is restored.
     *
     * @param id the unique application ID
     * @param deploymentDescription consists of various deployment parameters, it determines the targets,
     *                              deployment plan, external properties, etc.
     * @return a {@link DeploymentResult} instance which consists of a success result and message.
     */
    @Override
    public DeploymentResult stopApplication(String id, ApplicationDeploymentDescription deploymentDescription) {
        // Stops a deployed or running application on servers that are up, failed or
        // failure-suspected. On success the application becomes a distribute-only DISTRIBUTED
        // application; otherwise the state read at the start is restored.
        SecurityCommonService.checkPermissionWithRuntimeException(stopAppPermission);
        DeploymentResult deploymentResult = new DeploymentResult();

        DeploymentInformation deploymentInformation = applications.get(id);

        if (deploymentInformation == null) {
            if (logger.isLoggable(JeusMessage_Deploy._16_LEVEL)) {
                logger.log(JeusMessage_Deploy._16_LEVEL, JeusMessage_Deploy._16, id);
            }
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._314, id));
            return deploymentResult;
        }

        // The claim below fails when another operation changed the state after this read.
        Object status = deploymentInformation.getStatus().get();

        DASApplicationStatus prevState = (DASApplicationStatus) status;
        if (!deploymentInformation.checkAndSetDASApplicationStatus(prevState, DASApplicationStatus.STOPPING)) {
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._363, id, prevState, DASApplicationStatus.STOPPING, "stop"));
            return deploymentResult;
        }

        switch (prevState) {
            case DEPLOYED:
            case RUNNING:
                final List<String> targetServers = getTargetServers(deploymentInformation);
                final List<String> tobeStoppedServers = new ArrayList<String>();

                for (String serverName : targetServers) {
                    ManagedServerState state = ManagedServerManager.getServerState(serverName);
                    // A failed or failure-suspected server is still sent the stop request.
                    if (ManagedServerManager.isServiceUp(serverName) || state.isFailed() || state.isFailureSuspected()) {
                        tobeStoppedServers.add(serverName);
                    }
                }

                // A DEPLOYED application with no reachable server is marked distribute-only and
                // reported successful, so it is not started at the next server start. A RUNNING
                // application in the same situation fails with _315.
                if (tobeStoppedServers.isEmpty() && ((DASApplicationStatus) status).equals(DASApplicationStatus.DEPLOYED)) {
                    deploymentInformation.setOnlyDistribute(true);
                    deploymentResult.setSuccessful(true);
                    deploymentResult.setMessage("The target servers are not alive or have not yet had this application deployed, so the application won't start at the next restart.");
                    break;
                }

                if (tobeStoppedServers.isEmpty()) {
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._315, "STOPPED"));
                    break;
                }

                // One count per server; each stop task receives the latch and writes into the
                // shared result.
                CountDownLatch deploymentLatch = new CountDownLatch(tobeStoppedServers.size());
                ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();

                List<WorkItem> workList = new ArrayList<WorkItem>();
                for (String targetServer : tobeStoppedServers) {
                    // The caller's description goes to the servers.
                    WorkItem work = managedThreadPool.schedule(new DeployToServerTask(targetServer, "stop", deploymentDescription,
                                    SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
                    workList.add(work);
                }

                try {
                    deploymentLatch.await();
                } catch (InterruptedException e) {
                    logger.log(Level.FINE, "exception occurred during waiting to CountDownLatch", e);
                    // Cancel all tasks
                    for (WorkItem work : workList) {
                        work.cancel();
                    }
                }

                break;
            default:
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._316, id, "stop"));
        }

        // Success always leaves the application distribute-only, whatever its earlier state.
        if (deploymentResult.isSuccessful()) {
            deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.STOPPING, DASApplicationStatus.DISTRIBUTED);
            deploymentInformation.setOnlyDistribute(true);
        } else {
            deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.STOPPING, prevState);
        }

        return deploymentResult;
    }

    /**
     * Requests a distributed application to be undistributed.
     * <p>
     * This method checks the undeploy permission and delegates to {@link #undeploy}.
     *
     * @param applicationId the application's unique ID
     * @param deploymentDescription has application's deployment information.
     * @return {@link DeploymentResult}, consists of whether undistribute is successful or not,
     * and if failed, a failure message.
     */
    @Override
    public DeploymentResult undistribute(String applicationId, ApplicationDeploymentDescription deploymentDescription) {
        // Same permission as undeploy, which performs the whole operation.
        SecurityCommonService.checkPermissionWithRuntimeException(undeployPermission);

        return undeploy(applicationId, deploymentDescription);
    }

    /**
     * requests to undeploy an application.
     * <p>
     * First, check if the application's unique ID exists within applications' IDs.
     * if not, this method returns {@link DeploymentResult} as failed.
     * if exists, set the state of the application as {@link DASApplicationStatus#UNDISTRIBUTING}.
     * <p>
     * second, check if the current application is fine for doing graceful-redeploy.
     * to do so, first get all servers which are currently deployed with the target application.
     * if there are more than one same application, or multiple applications with the same name,
     * the application is not undeployed.
     * if that is the case, this method returns {@link DeploymentResult} as failed.
     * <p>
     * third, check the current status of the application.
     * when either {@link DASApplicationStatus#DISTRIBUTED}, {@link DASApplicationStatus#DEPLOYED}
     * or {@link DASApplicationStatus#RUNNING}, it goes undeploy application process.
     * if servers are not running, they can't undeploy the application, so we skip this process.
     * to undeploy the application, first we get all server names, then make each task to process undeploy,
     * and put them into {@link ManagedThreadPool}.
     * if undeploy succeeds, the application's targets and configuration are removed,
     * or, for graceful-redeploy, the old application is restored.
     * otherwise, the application's previous state is restored.
     *
     * @param applicationId the application's unique ID.
     * @param deploymentDescription has application's deployment information.
     *                              It includes deployment options and deployment plan name.
     * @return {@link DeploymentResult}, consists of whether undeploy is successful or not,
     * and if failed, a failure message.
     */
    @Override
    public DeploymentResult undeploy(String applicationId, ApplicationDeploymentDescription deploymentDescription) {
        // Undeploys from the targets and, for a plain request, returns the application to
        // INSTALLED with its targets, persisted entry, observers, staging files, auto-redeploy
        // task and plan association removed. A request flagged as finding the new application
        // instead rolls a graceful redeploy back to the old path and plan and ends RUNNING. Any
        // other outcome restores the previous state.
        SecurityCommonService.checkPermissionWithRuntimeException(undeployPermission);
        DeploymentResult deploymentResult = new DeploymentResult();

        DeploymentInformation deploymentInformation = applications.get(applicationId);

        if (deploymentInformation == null) {
            if (logger.isLoggable(JeusMessage_Deploy._16_LEVEL)) {
                logger.log(JeusMessage_Deploy._16_LEVEL, JeusMessage_Deploy._16, applicationId);
            }
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._314, applicationId));
            return deploymentResult;
        }

        Object status = deploymentInformation.getStatus().get();

        DASApplicationStatus prevState = (DASApplicationStatus) status;
        // The claim below fails when another operation changed the state after this read.
        if (!deploymentInformation.checkAndSetDASApplicationStatus(prevState, DASApplicationStatus.UNDISTRIBUTING)) {
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._363, applicationId, prevState, DASApplicationStatus.UNDISTRIBUTING, "undeploy"));
            return deploymentResult;
        }

        // Check if target servers hold other instances of the same application besides the target.
        if (deploymentInformation.isSupportGracefulRedeploy()
                && !deploymentDescription.isFindingOldApplication() && !deploymentDescription.isFindingNewApplication()
                && !deploymentDescription.isUndeployOldAndNewApplication()) {
            // Running targets are gathered the same way getApplication does: alive servers of the
            // domain for all-target, otherwise direct targets plus alive cluster members, keeping
            // only servers whose service is up.
            Set<String> runningServers = new HashSet<String>();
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

            for (String server : runningServers) {
                try {
                    ServerDeploymentServiceMBean serverDeploymentService = getServerDeploymentService(server);
                    // The caller's description is the query, so the check concerns the application
                    // the request names.
                    Collection<DeployedApplicationInformation> applicationInformations = serverDeploymentService.getApplicationInformations(deploymentDescription);

                    // Two or more instances on one server, or an instance that knows others of the
                    // same name, mean more than one instance of the application resides there; the
                    // undeploy is refused and the state restored.
                    if (applicationInformations.size() > 1) {
                        // more than one same application instances reside
                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNDISTRIBUTING, prevState);
                        // can not undeploy cause there's more than one same-application instances
                        deploymentResult.setSuccessful(false);
                        deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._40, applicationId));
                        return deploymentResult;
                    }

                    // Set inside the inner loop so the method can return right after it.
                    boolean breakMark = false;
                    for (DeployedApplicationInformation applicationInformation : applicationInformations) {
                        if (!applicationInformation.getOtherApplicationInformations().isEmpty()) {
                            // same-name instances exist
                            deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNDISTRIBUTING, prevState);
                            // can not undeploy cause there's more than one same-application instances
                            deploymentResult.setSuccessful(false);
                            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._40, applicationId));
                            breakMark = true;
                            break;
                        }

                    }
                    // return immediately cause to prevent the next
                    // operation(undeploy each target) be executed
                    if (breakMark) {
                        return deploymentResult;
                    }
                } catch (JeusManagementException e) {
                    // skip this server
                }
            }
        }

        switch (prevState) {
            case DISTRIBUTED:
            case DEPLOYED:
            case RUNNING:

                // No targets at all counts as success, with a latch starting at zero.
                List<String> targetServers = getTargetServers(deploymentInformation);
                if (targetServers.isEmpty()) {
                    deploymentResult.setSuccessful(true);
                }
                CountDownLatch deploymentLatch = new CountDownLatch(targetServers.size());

                final ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
                boolean taskScheduled = false;

                // Down servers count down without a task; when all are down no task runs and the
                // undeploy is successful.
                for (String targetName : targetServers) {
                    if (!ManagedServerManager.isServiceUp(targetName)) {
                        deploymentLatch.countDown();
                        if (deploymentLatch.getCount() == 0L && !taskScheduled) {
                            deploymentResult.setSuccessful(true);
                        }
                        continue;
                    }
                    taskScheduled = true;
                    managedThreadPool.schedule(new DeployToServerTask(targetName, "undeploy",
                            deploymentDescription, SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
                }

                try {
                    deploymentLatch.await();
                } catch (InterruptedException e) {
                    logger.log(Level.FINE, "exception occurred during waiting to CountDownLatch", e);
                }

                // A plain undeploy: targets and flags are cleared before the persisted entry is
                // removed, so later queries see no targets.
                if (deploymentResult.isSuccessful() && !(deploymentDescription.isFindingOldApplication() || deploymentDescription.isFindingNewApplication())) {
                    deploymentInformation.getServerTargets().clear();
                    deploymentInformation.getClusterTargets().clear();
                    deploymentInformation.setAllTargetDeploy(false);
                    deploymentInformation.setOnlyDistribute(false);

                    if (appStatusInfo != null) {
                        appStatusInfo.removeApplication(applicationId);
                    }
                    // Exceptions from this cleanup are only logged; the undeploy result stays
                    // successful.
                    try {
                        ConfigurationManagerAgentService.removeDomainListener(new ApplicationPathTypeObserver(applicationId));
                        ConfigurationManagerAgentService.removeDomainListener(new DeploymentPlanTypeObserver(applicationId));
                        Observer serverTargetObserver = ObserverFactory.getObserver(new ApplicationServerTargetTypeModifyHandler(applicationId));
                        ConfigurationManagerAgentService.removeDomainListener(serverTargetObserver);
                        Observer clusterTargetObserver = ObserverFactory.getObserver(new ApplicationClusterTargetTypeModifyHandler(applicationId));
                        ConfigurationManagerAgentService.removeDomainListener(clusterTargetObserver);
                        removeApplicationFromXml(applicationId);
                        // Absolute-path entries leave the registry here; the cleanup below still
                        // runs on the detached entry.
                        if (deploymentInformation.isAbsolutePath()) {
                            applications.remove(applicationId);
                        }

                        // Removes the staging archive and marker written by distribute.
                        if (deploymentInformation.getDeploymentDescription().isStagingMode()) {
                            String stagingAppDirPath = JeusEnvironment.currentDomain().getStagingDirectoryPath() + File.separator + applicationId;
                            File stagingAppDir = new File(stagingAppDirPath);

                            if (stagingAppDir.exists()) {
                                try {
                                    FileUtils.deleteDirectoryRecursively(stagingAppDirPath);
                                } catch (IOException e) {
                                    logger.log(Level.FINE, "exception occurred during delete the staging directory", e);
                                }
                            }
                        }

                        unsetAutoRedeployTask(deploymentInformation);
                        try {
                            if (deploymentInformation.getDeploymentDescription().getDeploymentPlanName() != null) {
                                deploymentPlanManagementService.removeApplicationDeploymentPlanApplied(deploymentInformation.getDeploymentDescription().getDeploymentPlanName(), applicationId);
                            }
                        } catch (DeploymentPlanManagementException deploymentPlanManagementException) {
                            if (logger.isLoggable(JeusMessage_Server._364_LEVEL)) {
                                logger.log(JeusMessage_Deploy._364_LEVEL, JeusMessage_Deploy._364, deploymentPlanManagementException);
                            }
                        }
                        deploymentInformation.getDeploymentDescription().setDeploymentPlanName(null);
                        // The final step of the cleanup; it does not run when an earlier step
                        // throws.
                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNDISTRIBUTING, DASApplicationStatus.INSTALLED);
                    } catch (Exception e) {
                        if (logger.isLoggable(JeusMessage_Deploy._57_LEVEL)) {
                            logger.log(JeusMessage_Deploy._57_LEVEL, JeusMessage_Deploy._57, e);
                        }
                    }
                } else if (deploymentResult.isSuccessful() && deploymentDescription.isFindingNewApplication()) {
                    // Graceful-Redeploy process
                    // when both applications ID with undeployed ID on XML and a
                    // requesting application ID are the same.
                    // and, when application path and deployment plan are
                    // different between a requesting application and XML, the
                    // latter should be updated
                    String oldApplicationPath = deploymentInformation.getOldApplicationPath();
                    // Saved by install or redeploy before the new version was put in place.
                    String oldDeploymentPlan = deploymentInformation.getOldDeploymentPlan();

                    // The entry is switched back to the old version before the persisted
                    // configuration is rewritten.
                    deploymentInformation.setApplicationPath(oldApplicationPath);
                    deploymentInformation.getDeploymentDescription().setDeploymentPlanName(oldDeploymentPlan);
                    deploymentInformation.setSupportGracefulRedeploy(deploymentInformation.isOldSupportGracefulRedeploy());
                    deploymentInformation.setInstalled(deploymentInformation.isOldInstalled());

                    boolean shouldRollbackDeploymentPlan = false;

                    // Modify the domain configuration to redirect application path after
                    // undeploying
                    if (JeusAppProperties.PERSISTENT_DEPLOY && doesApplicationExist(applicationId)) {
                        try {
                            configurationManagerMBean.tryLock();
                            DomainType domainType = (DomainType) configurationManagerMBean.getEditingDomainType();
                            DeployedApplicationsType deployedApplicationsType = domainType.getDeployedApplications();
                            if (deployedApplicationsType != null) {
                                List<DeployedApplicationType> deployedApplicationTypeList = deployedApplicationsType.getDeployedApplication();
                                for (DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
                                    if (deployedApplicationType.getId().equals(applicationId)) {
                                        // The persisted path always goes back to the old one; the
                                        // plan is rewritten only when it differs.
                                        deployedApplicationType.setPath(oldApplicationPath);

                                        String newDeploymentPlan = null;
                                        assert deployedApplicationType.isSetOptions();
                                        if (deployedApplicationType.getOptions().isSetPlan()) {
                                            newDeploymentPlan = deployedApplicationType.getOptions().getPlan();
                                        }

                                        // Both null, or equal names, need no rollback; a null on
                                        // exactly one side or two different names do. Example: old
                                        // plan p1 and persisted plan p2 roll back to p1.
                                        if (oldDeploymentPlan == null && newDeploymentPlan == null) {
                                            shouldRollbackDeploymentPlan = false;
                                        } else if (oldDeploymentPlan == null && newDeploymentPlan != null) {
                                            shouldRollbackDeploymentPlan = true;
                                        } else if (oldDeploymentPlan != null && newDeploymentPlan == null) {
                                            shouldRollbackDeploymentPlan = true;
                                        } else if (!oldDeploymentPlan.equals(newDeploymentPlan)) {
                                            shouldRollbackDeploymentPlan = true;
                                        } else {
                                            shouldRollbackDeploymentPlan = false;
                                        }

                                        if (shouldRollbackDeploymentPlan) {
                                            assert deployedApplicationType.isSetOptions();
                                            deployedApplicationType.getOptions().setPlan(oldDeploymentPlan);
                                        }

                                        break;
                                    }
                                }
                            }

                            // The change list names the path and, when rolled back, the plan, so
                            // activation touches nothing else.
                            List<String> changeList = new ArrayList<String>();
                            changeList.add(QueryFactory.getApplicationPath(applicationId));
                            if (shouldRollbackDeploymentPlan) {
                                changeList.add(QueryFactory.getDeploymentPlan(applicationId));
                            }

                            boolean result = updateToXML(domainType, "undeploy application [" + applicationId + "]", changeList);
                            if (result) {
                                if (logger.isLoggable(JeusMessage_Deploy._10_LEVEL)) {
                                    logger.log(JeusMessage_Deploy._10_LEVEL, JeusMessage_Deploy._1, oldApplicationPath);
                                }
                            } else {
                                if (logger.isLoggable(JeusMessage_Deploy._21_LEVEL)) {
                                    logger.log(JeusMessage_Deploy._21_LEVEL, JeusMessage_Deploy._21);
                                }
                            }

                        } catch (ConfigurationException e) {
                            if (logger.isLoggable(JeusMessage_Deploy._55_LEVEL)) {
                                logger.log(JeusMessage_Deploy._55_LEVEL, JeusMessage_Deploy._55, e);
                            }
                            // The rollback on the servers stays successful; only the persisted
                            // configuration was not updated.
                            deploymentResult.setMessage("An exception occurred while writing XML. This application will be not deployed when the target servers restart.");
                        }
                    }

                    // The task is cancelled without being rescheduled.
                    unsetAutoRedeployTask(deploymentInformation);

                    try {
                        if (deploymentInformation.getDeploymentDescription().getDeploymentPlanName() != null) {
                            deploymentPlanManagementService.removeApplicationDeploymentPlanApplied(deploymentInformation.getDeploymentDescription().getDeploymentPlanName(), applicationId);
                        }

                        if (oldDeploymentPlan != null) {
                            deploymentPlanManagementService.addApplicationDeploymentPlanApplied(oldDeploymentPlan, applicationId);
                        }
                    } catch (DeploymentPlanManagementException deploymentPlanManagementException) {
                        if (logger.isLoggable(JeusMessage_Server._364_LEVEL)) {
                            logger.log(JeusMessage_Deploy._364_LEVEL, JeusMessage_Deploy._364, deploymentPlanManagementException);
                        }
                    }

                    // After the rollback the old version is the one running, hence RUNNING
                    // regardless of the earlier state.
                    deploymentInformation.getDeploymentDescription().setDeploymentPlanName(oldDeploymentPlan);
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNDISTRIBUTING, DASApplicationStatus.RUNNING);
                } else {
                    // otherwise restore the previous state
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNDISTRIBUTING, prevState);
                }

                break;
            default:
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._316, applicationId, "undeploy"));
        }
        return deploymentResult;
    }

	/**
	 * Adds server or cluster targets to a distributed or deployed application. Requested servers
	 * are checked for existence, service state and cluster membership; those already targeted are
	 * noted and dropped from the request. New servers receive a distribute task and, for deployed
	 * or running applications, a start task. On success the targets are recorded and persisted; on
	 * failure the new servers are undeployed again.
	 */
	@Override
	public DeploymentResult addApplicationTarget(String applicationId, ApplicationDeploymentDescription deploymentDescription) {
		SecurityCommonService.checkPermissionWithRuntimeException(addApplicationPermission);
		DeploymentResult deploymentResult = new DeploymentResult();
		final DeploymentInformation deploymentInformation = applications.get(applicationId);

		// verify application exists
		if(deploymentInformation == null) {
			if (logger.isLoggable(_16_LEVEL)) {
				logger.log(_16_LEVEL, _16, applicationId);
			}
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(getMessage(_314, applicationId));
			return deploymentResult;
		}

		final Set<String> originalTargetServers = deploymentInformation.getServerTargets();
		final Set<String> originalTargetClusters = deploymentInformation.getClusterTargets();
		// These are the request's own sets; duplicates are removed from them below and the rest
		// are handed to the entry as its targets.
		final Set<String> tobeDeployedTargetServers = deploymentDescription.getServerNames();
		final Set<String> tobeDeployedTargetClusters = deploymentDescription.getClusterNames();
		final String virtualHostName = deploymentDescription.getVirtualHostName();

		// verify newly added servers are running except duplicated servers
		List<String> tempServerList = new ArrayList<String>();
		List<String> targetServerList = new ArrayList<String>();
		// Checks run in order and the first that applies wins: unknown server, service not up,
		// cluster member, already a target. Example: an existing target is listed in the
		// failed-target map but does not make the result fail.
		for (String targetServer : tobeDeployedTargetServers) {
			ManagedServerState serverState = ManagedServerManager.getServerState(targetServer);
			if (serverState.isUnkown()) {
				deploymentResult.setSuccessful(false);
				if(logger.isLoggable(_7_LEVEL))
					logger.log(_7_LEVEL, _7, targetServer);
				deploymentResult.setMessage(getMessage(_302, targetServer));
				deploymentResult.setFailedTargetResult(targetServer, "The server does not exist in this domain.");
				continue;
			}
			if (!serverState.isServiceUp()) {
				deploymentResult.setSuccessful(false);
				if(logger.isLoggable(_17_LEVEL))
					logger.log(_17_LEVEL, _17, targetServer);
				deploymentResult.setMessage(getMessage(_304, tobeDeployedTargetServers));
				deploymentResult.setFailedTargetResult(targetServer, getMessage(_305, serverState));					
				continue;
			}

			if (ManagedServerManager.getClusterName(targetServer) != null) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(getMessage(_306, targetServer, ManagedServerManager.getClusterName(targetServer)));	
				deploymentResult.setFailedTargetResult(targetServer, "The server is part of the cluster, so this server should be deployed to the cluster target only.");
				continue;
			}

			if(originalTargetServers.contains(targetServer)){
				deploymentResult.setFailedTargetResult(targetServer, getMessage(_318, applicationId, targetServer));	
				tempServerList.add(targetServer);
				continue;
			}
			
			// Guards against the same server named twice in the request.
			if(!targetServerList.contains(targetServer))
				targetServerList.add(targetServer);
		}

		// verify newly added clusters are running
		List<String> tempClusterList = new ArrayList<String>();
		for(String targetCluster : tobeDeployedTargetClusters) {
			// Null or empty means no member can receive a task; the branch below tells an unknown
			// cluster apart from one with no live member by looking at all members.
			final List<String> clusterMembers = ManagedServerManager.aliveServerNamesInCluster(targetCluster);
			if (clusterMembers == null || clusterMembers.isEmpty()) {
				deploymentResult.setSuccessful(false);
				// this is a quick check. Even if the cluster exists here, there may not be
				// any running server instances inside it. 
				if (ManagedServerManager.allServerNamesInCluster(targetCluster).isEmpty()) {
					deploymentResult.setMessage(getMessage(_308, targetCluster));
					deploymentResult.setFailedTargetResult(targetCluster, "The cluster does not exist in this domain.");
				} else {
					deploymentResult.setMessage(getMessage(_310, targetCluster));
					deploymentResult.setFailedTargetResult(targetCluster, "No cluster members are alive.");
				}
				continue;
			}

			// A cluster already targeted is noted in the map without failing, like a duplicate
			// server.
			if(originalTargetClusters.contains(targetCluster)) {
				deploymentResult.setFailedTargetResult(targetCluster, getMessage(_319, applicationId, targetCluster));						
				tempClusterList.add(targetCluster);
				continue;
			}

			// Members that are up join the servers that receive tasks, without duplicates.
			for (String clusterMember : clusterMembers) {
				if(!targetServerList.contains(clusterMember) && ((ManagedServerManager.isServiceUp(clusterMember)))) 
					targetServerList.add(clusterMember);
			}
		}
		// Any real validation failure ends the request before any task runs.
		if(!deploymentResult.isSuccessful() && deploymentResult.getMessage() != null && !deploymentResult.getMessage().isEmpty() && !deploymentResult.getFailedTargetResult().isEmpty())
			return deploymentResult;
		// Nothing new to deploy, for example when every requested target was already present,
		// fails without a message.
		if(targetServerList.isEmpty()) {
			deploymentResult.setSuccessful(false);
			return deploymentResult;
		}

		// Duplicate targets are removed from the request's sets so that only new ones are recorded
		// and persisted.
		for(String targetServer: tempServerList)
			tobeDeployedTargetServers.remove(targetServer);
		for(String targetCluster: tempClusterList)
			tobeDeployedTargetClusters.remove(targetCluster);

		CountDownLatch deploymentLatch = new CountDownLatch(targetServerList.size());
		// The live reference; the switch reads its value but does not claim the state, unlike the
		// lifecycle operations above.
		final AtomicReference<DASApplicationStatus> status = deploymentInformation.getStatus();
		final ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
		
		switch (status.get()) {
			// A distributed application is only distributed to the new servers, using the stored
			// description.
			case DISTRIBUTED :
				// distribute on new servers
				for (String targetServer : targetServerList) {
					managedThreadPool.schedule(new DeployToServerTask( targetServer, "distribute", deploymentInformation.getDeploymentDescription(), SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
				}
				
				try {
					deploymentLatch.await();
				} catch (InterruptedException e) {
					logger.log(java.util.logging.Level.FINE, "exception occurred during waiting for CountDownLatch", e);
				}
			break;
			// A deployed or running application is distributed and, when that succeeds, started on
			// each new server that is running; a server not running is logged and counted down.
			case DEPLOYED :
			case STARTING :
			case RUNNING :
				// distribute on new servers, then start on the running ones
				for (String targetServer : targetServerList) {
					managedThreadPool.schedule(new DeployToServerTask( targetServer, "distribute", deploymentInformation.getDeploymentDescription(), SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
				}
				
				try {
					deploymentLatch.await();
				} catch (InterruptedException e) {
					logger.log(java.util.logging.Level.FINE, "exception occurred during waiting for CountDownLatch", e);
				}
				
				if (deploymentResult.isSuccessful()) {
					// A fresh latch of the same size is used because every server must count down,
					// started or not.
					deploymentLatch = new CountDownLatch(targetServerList.size());
					for (String targetServer : targetServerList) {
						if (ManagedServerManager.isRunning(targetServer)) {
							// The start uses the caller's description, unlike the distribute
							// above.
							managedThreadPool.schedule(new DeployToServerTask( targetServer, "start", deploymentDescription, SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
						} else {
							if (logger.isLoggable(_18_LEVEL)) {
								logger.log(_18_LEVEL, _18, applicationId, targetServer);
							}
							deploymentLatch.countDown();
						}
					}

					try {
						deploymentLatch.await();
					} catch (InterruptedException e) {
						logger.log(java.util.logging.Level.FINE, "exception occurred during waiting for CountDownLatch", e);
					}
				}
			break;

			// Any other state is refused; no task has run, so nothing needs undoing.
			default :
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(getMessage(_316, applicationId, status.get(), "add application target"));
				if (logger.isLoggable(_19_LEVEL)) {
					logger.log(_19_LEVEL, _19, applicationId, deploymentInformation.getApplicationPath(), status.get());
				}
		}

		if (deploymentResult.isSuccessful()) {
			synchronized (this) {
				// The request's de-duplicated sets are handed to the entry as its server and
				// cluster targets.
				deploymentInformation.setServerTargets(tobeDeployedTargetServers);
				deploymentInformation.setClusterTarget(tobeDeployedTargetClusters);
	
				// Persisted only when deployments are persistent and the descriptor lists the
				// application.
				if (PERSISTENT_DEPLOY && doesApplicationExist(applicationId)) {
					try {
						configurationManagerMBean.tryLock();
						DomainType domainType = (DomainType) configurationManagerMBean.getEditingDomainType();
						List<String> changeList = new ArrayList<String>();
						
						DeployedApplicationsType deployedApplicationsType = domainType.getDeployedApplications();
						List<DeployedApplicationType> deployedApplicationTypeList = deployedApplicationsType.getDeployedApplication();
						
						for (DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
							if (deployedApplicationType.getId().equals(applicationId)) {
								ApplicationTargetsType targetsType = deployedApplicationType.getTargets();
								// Only the target lists that change are named for activation.
								if (!tobeDeployedTargetServers.isEmpty()) {
									changeList.add(QueryFactory.getTargetsOfDeployedApplication(applicationId, false));
								}
								if (!tobeDeployedTargetClusters.isEmpty()) {
									changeList.add(QueryFactory.getTargetsOfDeployedApplication(applicationId, true));
								}
								// One new target element per added server or cluster, each with
								// the request's virtual host when one was given.
								List<ServerTargetType> serverTargetList = targetsType.getServer();
								for (String targetServer : tobeDeployedTargetServers) {
									ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
									ServerTargetType serverTargetType = objectFactory.createServerTargetType();
									serverTargetType.setName(targetServer);
	
									if (virtualHostName != null) {
										VirtualHostTargetType virtualHostTargetType = objectFactory.createVirtualHostTargetType();
										virtualHostTargetType.setName(virtualHostName);
										serverTargetType.setVirtualHost(virtualHostTargetType);
									}
									serverTargetList.add(serverTargetType);
								}
								List<ServerTargetType> clusterTargetList = targetsType.getCluster();
								for (String targetCluster : tobeDeployedTargetClusters) {
									ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
									ServerTargetType serverTargetType = objectFactory.createServerTargetType();
									serverTargetType.setName(targetCluster);
									
									if (virtualHostName != null) {
										VirtualHostTargetType virtualHostTargetType = objectFactory.createVirtualHostTargetType();
										virtualHostTargetType.setName(virtualHostName);
										serverTargetType.setVirtualHost(virtualHostTargetType);
	
	
									}
									clusterTargetList.add(serverTargetType);
								}
								break;
							}
						}
						
						boolean result = updateToXML(domainType, "add [" + applicationId + "] to server " + tobeDeployedTargetServers + ", " + tobeDeployedTargetClusters, changeList);
						if (result) {
							if (!tobeDeployedTargetServers.isEmpty() && logger.isLoggable(_20_LEVEL)) {
								logger.log(_20_LEVEL, _20, "servers", tobeDeployedTargetServers, applicationId);
							}
							if (!tobeDeployedTargetClusters.isEmpty() && logger.isLoggable(_20_LEVEL)) {
								logger.log(_20_LEVEL, _20, "clusters", tobeDeployedTargetClusters, applicationId);
							}
						} else {
							if (logger.isLoggable(_21_LEVEL)) {
								logger.log(_21_LEVEL, _21);
							}
						}
					} catch (Exception e) {
						if (logger.isLoggable(_57_LEVEL)) {
							logger.log(_57_LEVEL, _57, e);
						}
						// The targets stay recorded in memory even though persisting failed; only
						// the message warns.
						deploymentResult.setMessage("An exception occurred while writing XML. This application will be not deployed when the target servers restart.");
					}
				}
			}
		} else {
			// Servers that failed are left out of the rollback; the others are undeployed with a
			// separate result so the returned result keeps the failure.
			Map<String, String> failedServers = deploymentResult.getFailedTargetResult();
			for(String failedServer : failedServers.keySet()){
				targetServerList.remove(failedServer);
			}
			final DeploymentResult undeployResult = new DeploymentResult();
			
			// undeploy
			deploymentLatch = new CountDownLatch(targetServerList.size());
			for (String target : targetServerList) {
				managedThreadPool.schedule(new DeployToServerTask( target, "undeploy", deploymentDescription, SecurityCommonService.getCurrentSubject(), deploymentLatch, undeployResult));
			}
			try {
				deploymentLatch.await();
			} catch (InterruptedException e) {
				logger.log(java.util.logging.Level.FINE, "exception occurred during waiting for CountDownLatch", e);
			}
		}
		return deploymentResult;
	}

	/**
	 * Removes server or cluster targets: each must exist, a server must not be a cluster member,
	 * and each must currently be a target. The servers involved are undeployed, and on success the
	 * targets are removed in memory and in the persisted configuration. When no target remains the
	 * application returns to INSTALLED.
	 */
	@Override
	public DeploymentResult removeApplicationTarget(String applicationId, ApplicationDeploymentDescription deploymentDescription) {

		SecurityCommonService.checkPermissionWithRuntimeException(removeApplicationPermission);


		final DeploymentResult deploymentResult = new DeploymentResult();

		final DeploymentInformation deploymentInformation = applications.get(applicationId);


		if (deploymentInformation == null) {
			if (logger.isLoggable(_16_LEVEL)) {
				logger.log(_16_LEVEL, _16, applicationId);
			}

			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_314, applicationId));

			return deploymentResult;
		}

		Set<String> originalTargetServers = deploymentInformation.getServerTargets();
		Set<String> originalTargetClusters = deploymentInformation.getClusterTargets();

		// The request's own sets; they are subtracted from the entry's targets on success.
		Set<String> tobeUndeployedTargetServers = deploymentDescription.getServerNames();
		Set<String> tobeUndeployedTargetClusters = deploymentDescription.getClusterNames();

		List<String> targetServerList = new ArrayList<String>();

		for (String targetServer : tobeUndeployedTargetServers) {
			if (ManagedServerManager.getServerState(targetServer).isUnkown()) {
				deploymentResult.setSuccessful(false);

				if (logger.isLoggable(_7_LEVEL)) {
					logger.log(_7_LEVEL, _7, targetServer);
				}

				deploymentResult.setMessage(JeusMessageBundles.getMessage(_302, targetServer));
				deploymentResult.setFailedTargetResult(targetServer, "The server does not exist in this domain.");

				continue;
			}

			if (ManagedServerManager.getClusterName(targetServer) != null) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_321, targetServer, ManagedServerManager.getClusterName(targetServer)));
				deploymentResult.setFailedTargetResult(targetServer, JeusMessageBundles.getMessage(_322, ManagedServerManager.getClusterName(targetServer)));

				continue;
			}

			if (!originalTargetServers.contains(targetServer)) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_323, tobeUndeployedTargetServers));
				deploymentResult.setFailedTargetResult(targetServer, "The application has not been deployed to this server.");

				continue;
			}

			if (!targetServerList.contains(targetServer)) {
				targetServerList.add(targetServer);
			}
		}

		for (String targetCluster : tobeUndeployedTargetClusters) {
			// All configured members, not only alive ones, are collected; members that are down
			// count down in the loop below.
			List<String> clusterMembers = ManagedServerManager.allServerNamesInCluster(targetCluster);

			if (clusterMembers == null || clusterMembers.isEmpty()) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_308, targetCluster));
				deploymentResult.setFailedTargetResult(targetCluster, "The cluster does not exist in this domain.");

				continue;
			}

			if (!originalTargetClusters.contains(targetCluster)) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_323, tobeUndeployedTargetClusters));
				deploymentResult.setFailedTargetResult(targetCluster, "The application is not part of this cluster.");

				continue;
			}

			for (String clusterMember : clusterMembers) {
				if (!targetServerList.contains(clusterMember)) {
					targetServerList.add(clusterMember);
				}
			}
		}

		// The request proceeds unless validation recorded a failure with both a message and a
		// failed target. Example: one unknown server sets all three, so nothing is undeployed; a
		// fully valid request passes.
		if (deploymentResult.isSuccessful() || deploymentResult.getMessage() == null || deploymentResult.getMessage().isEmpty() || deploymentResult.getFailedTargetResult().isEmpty()) {
			// Nothing to undeploy is reported as a failure without a message.
			if (targetServerList.isEmpty()) {
				deploymentResult.setSuccessful(false);

				return deploymentResult;
			}

			CountDownLatch deploymentLatch = new CountDownLatch(targetServerList.size());
			ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
			AtomicReference<DASApplicationStatus> status = deploymentInformation.getStatus();
			// DISTRIBUTING is accepted here too; this operation does not claim the state.
			switch (status.get()) {
				case DISTRIBUTED:
				case DEPLOYED:
				case RUNNING:
				case STARTING:
				case DISTRIBUTING:

					boolean taskScheduled = false;
					// Down servers count down without a task; when every one is down no task runs
					// and the removal is successful.
					for (String targetServer : targetServerList) {

						if (ManagedServerManager.isServiceUp(targetServer)) {
							taskScheduled = true;
							// The undeploy uses the stored description, not the caller's.
							managedThreadPool.schedule(new DeployToServerTask(targetServer, "undeploy", deploymentInformation.getDeploymentDescription(),
									SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
						} else {
							deploymentLatch.countDown();

							// If no task was scheduled and the final count-down happens here, this
							// branch marks the result successful.
							if (deploymentLatch.getCount() == 0 && !taskScheduled) {
								deploymentResult.setSuccessful(true);
							}
						}
					}

					try {
						deploymentLatch.await();
					} catch (InterruptedException e) {
						logger.log(Level.FINE, "exception occurred during waiting for CountDownLatch", e);
					}

					if (deploymentResult.isSuccessful()) {
						// In-memory targets change first, so the persistent edit below can test
						// whether any remain.
						deploymentInformation.getServerTargets().removeAll(tobeUndeployedTargetServers);
						deploymentInformation.getClusterTargets().removeAll(tobeUndeployedTargetClusters);

						synchronized (this) {
							if (JeusAppProperties.PERSISTENT_DEPLOY && doesApplicationExist(applicationId)) {

								try {
									configurationManagerMBean.tryLock();

									DomainType domainType = (DomainType)configurationManagerMBean.getEditingDomainType();

									List<String> changeList = new ArrayList<String>();

									DeployedApplicationsType deployedApplicationsType = domainType.getDeployedApplications();

									List<DeployedApplicationType> deployedApplicationTypeList = deployedApplicationsType.getDeployedApplication();

									for (DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
										if (deployedApplicationType.getId().equals(applicationId)) {

											ApplicationTargetsType targetsType = deployedApplicationType.getTargets();

											// With no target left the whole deployed-application
											// list is named as changed, since the element itself
											// is removed below.
											if (deploymentInformation.getServerTargets().isEmpty() && deploymentInformation.getClusterTargets().isEmpty()) {
												changeList.add(QueryFactory.getDeployedApplicationList());
											} else {
												if (!tobeUndeployedTargetServers.isEmpty()) {
													changeList.add(QueryFactory.getTargetsOfDeployedApplication(applicationId, false));
												}

												if (!tobeUndeployedTargetClusters.isEmpty()) {
													changeList.add(QueryFactory.getTargetsOfDeployedApplication(applicationId, true));
												}
											}

											List<ServerTargetType> serverTargetList = targetsType.getServer();

											for (String targetServer : tobeUndeployedTargetServers) {
												Iterator<ServerTargetType> iterator = serverTargetList.iterator();
												while (iterator.hasNext()) {
													ServerTargetType type = iterator.next();
													if (type.getName().equals(targetServer)) {
														iterator.remove();
														break;
													}
												}
											}

											List<ServerTargetType> clusterTargetList = targetsType.getCluster();

											for (String targetCluster : tobeUndeployedTargetClusters) {
												Iterator<ServerTargetType> iterator = clusterTargetList.iterator();
												while (iterator.hasNext()) {
													ServerTargetType type = iterator.next();
													if (type.getName().equals(targetCluster)) {
														iterator.remove();
														break;
													}
												}
											}

											if (serverTargetList.isEmpty() && clusterTargetList.isEmpty()) {
												// The break that follows ends the iteration right
												// after this removal.
												deployedApplicationTypeList.remove(deployedApplicationType);
											}

											break;
										}
									}

									// An empty list removes the deployed-applications element from
									// the domain.
									if (deployedApplicationTypeList.isEmpty()) {
										deployedApplicationsType = null;
										domainType.setDeployedApplications(deployedApplicationsType);
									}

									boolean result = updateToXML(domainType, "remove [" + applicationId + "] to server " + tobeUndeployedTargetServers + ", " + tobeUndeployedTargetClusters, changeList);

									if (result) {
										if (logger.isLoggable(_56_LEVEL)) {
											logger.log(_56_LEVEL, _56, applicationId);
										}
									} else {
										if (logger.isLoggable(_57_LEVEL)) {
											logger.log(_57_LEVEL, _57, applicationId);
										}
									}

								} catch (Exception e) {
									if (logger.isLoggable(_57_LEVEL)) {
										logger.log(_57_LEVEL, _57, e);
									}

									// The in-memory targets are already removed, so only the
									// persisted configuration keeps the old targets.
									deploymentResult.setMessage("An exception occurred while delete application information from  XML. This application will be " +
											"deployed after the target servers restart.");
								}
							}
						}

						// With no target left and no all-target flag, the observers are removed
						// and the entry returns to INSTALLED, leaving the registry when it was an
						// absolute-path entry and leaving the status file.
						if (!deploymentInformation.isAllTargetDeploy() && deploymentInformation.getServerTargets().isEmpty() && deploymentInformation.getClusterTargets().isEmpty()) {
							ConfigurationManagerAgentService.removeDomainListener(new ApplicationPathTypeObserver(applicationId));
							ConfigurationManagerAgentService.removeDomainListener(new DeploymentPlanTypeObserver(applicationId));

							Observer serverTargetObserver = ObserverFactory.getObserver(new ApplicationServerTargetTypeModifyHandler(applicationId));
							ConfigurationManagerAgentService.removeDomainListener(serverTargetObserver);

							Observer clusterTargetObserver = ObserverFactory.getObserver(new ApplicationClusterTargetTypeModifyHandler(applicationId));
							ConfigurationManagerAgentService.removeDomainListener(clusterTargetObserver);

							deploymentInformation.setStatus(DASApplicationStatus.INSTALLED);
							deploymentInformation.setOnlyDistribute(false);

							if (deploymentInformation.isAbsolutePath()) {
								applications.remove(applicationId);
							}

							if (appStatusInfo != null) {
								appStatusInfo.removeApplication(applicationId);
							}
						}
					}

					break;

				default:
					deploymentResult.setSuccessful(false);
					deploymentResult.setMessage(JeusMessageBundles.getMessage(_316, applicationId, status.get(), "remove application target"));
					if (logger.isLoggable(_19_LEVEL)) {
						logger.log(_19_LEVEL, _19, applicationId, deploymentInformation.getApplicationPath(), status.get());
					}
			}
		}

		return deploymentResult;
	}

	/**
	 * Checks the uninstall permission and logs _16 when the id is unknown; it changes nothing in
	 * the registry.
	 */
	@Override
	public void prepareUninstall(String applicationId) {
		SecurityCommonService.checkPermissionWithRuntimeException(uninstallPermission);

		final DeploymentResult deploymentResult = new DeploymentResult();
		final DeploymentInformation deploymentInformation = applications.get(applicationId);

		if (deploymentInformation == null) {
			if (logger.isLoggable(_16_LEVEL)) {
				logger.log(_16_LEVEL, _16, applicationId);
			}

			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_314, applicationId));

			return;
		}

	}

	/**
	 * Removes an application from the registry, the persisted configuration and, for an installed
	 * one, the disk. Its directories under the domain application directory and the upload
	 * directory are deleted; an absolute-path entry is only forgotten; any other entry, such as a
	 * repository application, is refused and its file is kept.
	 */
	@Override
	public DeploymentResult uninstall(String applicationId) {
		SecurityCommonService.checkPermissionWithRuntimeException(uninstallPermission);

		DeploymentResult deploymentResult = new DeploymentResult();

		if (logger.isLoggable(_339_LEVEL)) {
			logger.log(_339_LEVEL, _339, applicationId);
		}

		DeploymentInformation deploymentInformation = applications.get(applicationId);

		if (deploymentInformation == null) {
			if (logger.isLoggable(_16_LEVEL)) {
				logger.log(_16_LEVEL, _16, applicationId);
			}

			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_314, applicationId));

			return deploymentResult;
		}

		// The claim below fails when another operation changed the state after this read.
		DASApplicationStatus previousState = deploymentInformation.getStatus().get();

		if (!deploymentInformation.checkAndSetDASApplicationStatus(previousState, DASApplicationStatus.UNINSTALLING)) {
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_363, applicationId, previousState, DASApplicationStatus.UNINSTALLING, "uninstall"));

			return deploymentResult;
		}

		// A failure to update the persisted configuration is only logged and the uninstall
		// continues.
		try {
			removeApplicationFromXml(applicationId);
		}catch (Exception e) {
			if (logger.isLoggable(_57_LEVEL)) {
				logger.log(_57_LEVEL, _57, e);
			}
		}

		if (deploymentInformation.isInstalled()) {
			String appRepositoryPath = JeusEnvironment.currentDomain().getAppDirPath();
			String filePath =  appRepositoryPath + File.separator + applicationId;
			// Both the installed copy and any leftover upload for the id are removed.
			String uploadedPath = JeusEnvironment.currentDomain().getUploadDirPath() + File.separator + applicationId;

			try {
				File appFile = new File(filePath);
				File uploadedFile = new File(uploadedPath);

				if (appFile.exists()) {
					FileUtils.deleteDirectoryRecursively(filePath);
				}

				if (uploadedFile.exists()) {
					FileUtils.deleteDirectoryRecursively(uploadedPath);
				}

				// The entry leaves the registry before its status becomes UNINSTALLED; a caller
				// still holding the object sees the final status.
				applications.remove(applicationId);

				if (logger.isLoggable(_328_LEVEL)) {
					logger.log(_328_LEVEL, _328, applicationId);
				}

				deploymentResult.setSuccessful(true);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_328, applicationId));
				deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNINSTALLING, DASApplicationStatus.UNINSTALLED);
			} catch (IOException e) {
				logger.log(_329_LEVEL, _329, e.getMessage(), e);

				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_329, e.getMessage()));
			}
		} else if (deploymentInformation.isAbsolutePath()) {
			// Nothing is deleted from disk for an absolute-path entry.
			applications.remove(applicationId);

			if (logger.isLoggable(_330_LEVEL)) {
				logger.log(_330_LEVEL, _330, applicationId);
			}

			deploymentResult.setSuccessful(true);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_330, applicationId));
			deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNINSTALLING, DASApplicationStatus.UNINSTALLED);
		} else {
			if (logger.isLoggable(_331_LEVEL)) {
				logger.log(_331_LEVEL, _331, applicationId);
			}

			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_331, applicationId));
			// The entry stays registered and gets its state back.
			deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNINSTALLING, previousState);
		}

		return deploymentResult;
	}

    /**
     * Uninstalls every registered application in INSTALLED, DEPLOYED or UNINSTALLING state and
     * reports each one, successes included, through the failed-target map with its message.
     * Entries in other states are skipped and make the result fail; statuses are not moved through
     * checkAndSetDASApplicationStatus here.
     */
    @Override
    public DeploymentResult uninstallAllApplications() {
        SecurityCommonService.checkPermissionWithRuntimeException(uninstallPermission);

        DeploymentResult deploymentResult = new DeploymentResult();
        deploymentResult.setSuccessful(true);
        List<String> successList = new ArrayList<>();
        for (DeploymentInformation deploymentInformation : applications.values()) {
            String applicationId = deploymentInformation.getApplicationID();
            DASApplicationStatus status = deploymentInformation.getStatus().get();
            // Example: a RUNNING application is reported with _327 and left in place.
            if (status != DASApplicationStatus.UNINSTALLING && status != DASApplicationStatus.INSTALLED && status != DASApplicationStatus.DEPLOYED) {
                deploymentResult.setSuccessful(false);
                deploymentResult.setFailedTargetResult(applicationId, jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._327, status));
                continue;
            }
            try {
                removeApplicationFromXml(applicationId);
            } catch (Exception e) {
                if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._57_LEVEL)) {
                    logger.log(jeus.util.message.JeusMessage_Deploy._57_LEVEL, jeus.util.message.JeusMessage_Deploy._57, e);
                }
            }
            if (deploymentInformation.isInstalled()) {
                String appRepositoryPath = JeusEnvironment.currentDomain().getAppDirPath();
                String filePath = appRepositoryPath + File.separator + applicationId;
                String uploadedPath = JeusEnvironment.currentDomain().getUploadDirPath() + File.separator + applicationId;
                try {
                    File appFile = new File(filePath);
                    File uploadedFile = new File(uploadedPath);
                    if (appFile.exists()) {
                        FileUtils.deleteDirectoryRecursively(filePath);
                    }
                    if (uploadedFile.exists()) {
                        FileUtils.deleteDirectoryRecursively(uploadedPath);
                    }
                    successList.add(applicationId);
                    // The per-application map doubles as the report for successes.
                    deploymentResult.setFailedTargetResult(applicationId, jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._328, applicationId));
                } catch (IOException e) {
                    logger.log(Level.FINE, "exception occurred delete application file", e);
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setFailedTargetResult(applicationId, jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._329, e.getMessage()));
                }
            } else if (deploymentInformation.isAbsolutePath()) {
                // Absolute-path entries only leave the registry; no file is deleted.
                successList.add(applicationId);
                deploymentResult.setFailedTargetResult(applicationId, jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._330, applicationId));
            } else {
                deploymentResult.setSuccessful(false);
                deploymentResult.setFailedTargetResult(applicationId, jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._331, applicationId));
            }
        }
        if (!successList.isEmpty()) {
            // When every registered application succeeded the registry is cleared in one step;
            // otherwise only the successful ids are removed.
            if (successList.size() == applications.size()) {
                deploymentResult.setMessage(jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._330, "all applications"));
                applications.clear();
            } else {
                for (String id : successList) {
                    applications.remove(id);
                }
            }
        } else {
            deploymentResult.setMessage(jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._329, "all applications"));
        }
        return deploymentResult;
    }

    /**
     * Copies each application's distribute-only flag from the registry onto the description the
     * server sent, so the server knows which applications to keep unstarted. Every id in the list
     * is expected to be registered.
     */
    @Override
    public List<ApplicationDeploymentDescription> getApplicationsStatusToServer(List<ApplicationDeploymentDescription> distributedApplicationList) {
        SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);
        List<ApplicationDeploymentDescription> onlyDistributeList = new ArrayList<>();
        for (ApplicationDeploymentDescription applicationDeploymentDescription : distributedApplicationList) {
            String applicationId = applicationDeploymentDescription.getApplicationId();

            DeploymentInformation deploymentInformation = applications.get(applicationId);

            if (deploymentInformation.isOnlyDistribute()) {
                applicationDeploymentDescription.setOnlyDistribute(true);
            } else {
                applicationDeploymentDescription.setOnlyDistribute(false);
            }
            onlyDistributeList.add(applicationDeploymentDescription);
        }
        return onlyDistributeList;
    }

    /**
     * Builds the list a server reconciles against. An INSTALLED application the server still holds
     * is marked undeployed. An application targeted at the server, through all-target, a server
     * target or membership of a target cluster, carries its distribute-only flag. One the server
     * holds but is not targeted at is marked undeployed; the rest are left out.
     */
    @Override
    public List<ApplicationDeploymentDescription> getApplicationsStatusToServer(String serverName, List<ApplicationDeploymentDescription> applicationList, List<ApplicationDeploymentDescription> failedApplicationList) {
        SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

        List<ApplicationDeploymentDescription> applicationListInDAS = new ArrayList<>();
        for (DeploymentInformation deploymentInformation : applications.values()) {
            // get application information in DAS.
            String applicationId = deploymentInformation.getApplicationID();
            ApplicationDeploymentDescription applicationDeploymentDescription = deploymentInformation.getDeploymentDescription();
            // An entry never distributed has no description, so a bare one carrying only the id is
            // used for the comparisons below.
            if (applicationDeploymentDescription == null) {
                applicationDeploymentDescription = new ApplicationDeploymentDescription();
                applicationDeploymentDescription.setApplicationId(applicationId);
            }

            // an installed-only application that the server still holds is to be undeployed there.
            if (deploymentInformation.getStatus().get() == DASApplicationStatus.INSTALLED) {
                // Whether the server holds it is decided by membership in either list the server
                // supplied.
                if (applicationList.contains(applicationDeploymentDescription) || failedApplicationList.contains(applicationDeploymentDescription)) {
                    applicationDeploymentDescription.setUndeployed(true);
                } else {
                    continue;
                }
            } else {
                Set<String> serverNames = applicationDeploymentDescription.getServerNames();
                Set<String> clusterNames = applicationDeploymentDescription.getClusterNames();

                // all servers belonging to the target clusters
                List<String> clusterMembers = new ArrayList<>();
                // All configured members are considered, not only alive ones.
                for (String clusterName : clusterNames) {
                    clusterMembers.addAll(ManagedServerManager.allServerNamesInCluster(clusterName));
                }

                // if the application is for the server, distribute. Otherwise, mark it to be undeployed.
                if (applicationDeploymentDescription.isAllTarget() || serverNames.contains(serverName) || clusterMembers.contains(serverName)) {
                    if (deploymentInformation.isOnlyDistribute()) {
                        applicationDeploymentDescription.setOnlyDistribute(true);
                    } else {
                        applicationDeploymentDescription.setOnlyDistribute(false);
                    }
                    // log when the server does not hold the application yet.
                    if (!applicationList.contains(applicationDeploymentDescription) && logger.isLoggable(jeus.util.message.JeusMessage_Deploy._125_LEVEL)) {
                        logger.log(jeus.util.message.JeusMessage_Deploy._125_LEVEL, jeus.util.message.JeusMessage_Deploy._125, applicationId, serverName);
                    }
                } else if (applicationList.contains(applicationDeploymentDescription) || failedApplicationList.contains(applicationDeploymentDescription)) {
                    applicationDeploymentDescription.setUndeployed(true);
                } else {
                    // neither targeted at nor held by the server: nothing to report.
                    continue;
                }
            }

            // Targeted applications are returned whether or not the server already holds them.
            applicationListInDAS.add(applicationDeploymentDescription);
        }
        return applicationListInDAS;
    }

    /**
     * Resolves the servers to send work to: every alive server for all-target, otherwise the
     * direct server targets as stored, followed by the alive members of each target cluster.
     */
    private List<String> getTargetServers(DeploymentInformation deploymentInformation) {
        List<String> targetServers = new ArrayList<>();
        if (deploymentInformation.isAllTargetDeploy()) {
            targetServers.addAll(ManagedServerManager.aliveServerNamesInDomain());
        } else {
            Set<String> serverTargets = deploymentInformation.getServerTargets();
            Set<String> clusterTargets = deploymentInformation.getClusterTargets();

            // Direct targets are added whether alive or not; callers check service state
            // themselves.
            if (!serverTargets.isEmpty()) {
                targetServers.addAll(serverTargets);
            }

            if (!clusterTargets.isEmpty()) {
                for (String clusterName : clusterTargets) {
                    targetServers.addAll(ManagedServerManager.aliveServerNamesInCluster(clusterName));
                }
            }
        }
        return targetServers;
    }

    /**
     * Schedules change polling only when the interval is above zero. The task records the current
     * modification time as its baseline and runs with the interval as both initial delay and
     * period. Any failure is logged and leaves no task on the entry.
     */
    private void setAutoRedeployTask(ApplicationDeploymentDescription deploymentDescription, DeploymentInformation deploymentInformation) {
        long autoRedeployInterval = deploymentDescription.getAutoRedeployInterval();
        if (autoRedeployInterval > 0) {
            try {
                AutoRedeployTask autoRedeployTask = new AutoRedeployTask(deploymentInformation);
                autoRedeployTask.setModifiedTime();

                timer.scheduleWithFixedDelay(autoRedeployTask, autoRedeployInterval, autoRedeployInterval);
                deploymentInformation.setAutoRedeployTask(autoRedeployTask);
                if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._226_LEVEL)) {
                    logger.log(jeus.util.message.JeusMessage_Deploy._226_LEVEL, jeus.util.message.JeusMessage_Deploy._226, deploymentInformation.getApplicationID());
                }
            } catch (Exception e) {
                if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._59_LEVEL)) {
                    logger.log(jeus.util.message.JeusMessage_Deploy._59_LEVEL, jeus.util.message.JeusMessage_Deploy._59, e);
                }
            }
        }
    }

    /**
     * Cancels and forgets the entry's polling task; does nothing when there is none.
     */
    private void unsetAutoRedeployTask(DeploymentInformation deploymentInformation) {
        AutoRedeployTask autoRedeployTask = deploymentInformation.getAutoRedeployTask();
        if (autoRedeployTask != null) {
            autoRedeployTask.cancel();
            deploymentInformation.setAutoRedeployTask(null);
            if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._227_LEVEL)) {
                logger.log(jeus.util.message.JeusMessage_Deploy._227_LEVEL, jeus.util.message.JeusMessage_Deploy._227, deploymentInformation.getApplicationID());
            }
        }
    }

    /**
     * Adds a deployed-application element for a first distribution, only when deployments are
     * persistent and the descriptor does not list the id yet. It creates the deployed-applications
     * container when absent, copies targets with the virtual host and every option, and activates
     * the change. The type and class loading names must match constants of the XML enums, or
     * valueOf throws.
     */
    private synchronized void writeApplicationToXML(DeploymentInformation deploymentInformation) throws IOException, JAXBException, ApplicationAlreadyExistsException, InterruptedException, MalformedObjectNameException {
        if (JeusAppProperties.PERSISTENT_DEPLOY && !doesApplicationExist(deploymentInformation.getApplicationID())) {
            ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();

            // The configuration lock is taken before the editing copy of the domain is read.
            configurationManagerMBean.tryLock();
            DomainType domainType = (DomainType) configurationManagerMBean.getEditingDomainType();
            DeployedApplicationsType deployedApplicationsType;
            List<DeployedApplicationType> deployedAppTypeList;
            if ((deployedApplicationsType = domainType.getDeployedApplications()) == null) {
                deployedApplicationsType = objectFactory.createDeployedApplicationsType();
                domainType.setDeployedApplications(deployedApplicationsType);
            }
            deployedAppTypeList = deployedApplicationsType.getDeployedApplication();

            DeployedApplicationType deployedAppType = objectFactory.createDeployedApplicationType();
            deployedAppTypeList.add(deployedAppType);
            deployedAppType.setId(deploymentInformation.getApplicationID());
            deployedAppType.setPath(deploymentInformation.getApplicationPath());
            String appType = deploymentInformation.getDeploymentDescription().getApplicationType().name();
            deployedAppType.setType(ApplicationTypeType.valueOf(appType));

            ApplicationTargetsType targetsType = objectFactory.createApplicationTargetsType();
            Set<String> serverTargets = deploymentInformation.getServerTargets();
            Set<String> clusterTargets = deploymentInformation.getClusterTargets();
            // All-target is written as a single element instead of server or cluster lists.
            if (deploymentInformation.isAllTargetDeploy()) {
                AllTargetType allTargetType = objectFactory.createAllTargetType();
                targetsType.setAllTarget(allTargetType);
            } else {
                String virtualHostName = deploymentInformation.getDeploymentDescription().getVirtualHostName();
                if (!serverTargets.isEmpty()) {
                    List<ServerTargetType> serverType = targetsType.getServer();
                    for (String targetName : serverTargets) {
                        ServerTargetType serverTargetType = objectFactory.createServerTargetType();
                        serverTargetType.setName(targetName);
                        serverType.add(serverTargetType);
                        if (virtualHostName != null) {
                            VirtualHostTargetType virtualHostTargetType = objectFactory.createVirtualHostTargetType();
                            virtualHostTargetType.setName(virtualHostName);
                            serverTargetType.setVirtualHost(virtualHostTargetType);
                        }
                    }
                }
                if (!clusterTargets.isEmpty()) {
                    List<ServerTargetType> clusterType = targetsType.getCluster();
                    for (String targetName : clusterTargets) {
                        ServerTargetType serverTargetType = objectFactory.createServerTargetType();
                        serverTargetType.setName(targetName);
                        clusterType.add(serverTargetType);
                        if (virtualHostName != null) {
                            VirtualHostTargetType virtualHostTargetType = objectFactory.createVirtualHostTargetType();
                            virtualHostTargetType.setName(virtualHostName);
                            serverTargetType.setVirtualHost(virtualHostTargetType);
                        }
                    }
                }
            }

            deployedAppType.setTargets(targetsType);

            DeploymentOptionsType optionsType = objectFactory.createDeploymentOptionsType();
            ApplicationDeploymentDescription dd = deploymentInformation.getDeploymentDescription();
            // An empty security domain name is not written.
            if (dd.getSecurityDomainName() != null && !dd.getSecurityDomainName().isEmpty()) {
                optionsType.setSecurityDomainName(dd.getSecurityDomainName());
            }

            // A zero or negative interval means no auto-redeploy and is left out.
            long autoRedeploy = dd.getAutoRedeployInterval();
            if (autoRedeploy > 0) {
                optionsType.setAutoRedeployInterval(autoRedeploy);
            }
            optionsType.setClassloading(ClassloadingType.valueOf(dd.getClassLoading().name()));
            optionsType.setFastDeploy(dd.isFastDeploy());
            optionsType.setKeepGenerated(dd.isKeepGenerated());
            optionsType.setShared(dd.isShared());
            optionsType.setPlan(dd.getDeploymentPlanName());
            optionsType.setContextPath(dd.getContextPath());

            deployedAppType.setOptions(optionsType);

            // The whole deployed-application list is named as changed because an element was
            // added.
            List<String> changeList = new ArrayList<>();
            changeList.add(QueryFactory.getDeployedApplicationList());
            boolean result = updateToXML(domainType, "distribute application [" + deploymentInformation.getApplicationID() + "]", changeList);
            if (result) {
                if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._60_LEVEL)) {
                    logger.log(jeus.util.message.JeusMessage_Deploy._60_LEVEL, jeus.util.message.JeusMessage_Deploy._60, deploymentInformation.getApplicationID());
                }
            } else if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._57_LEVEL)) {
                logger.log(jeus.util.message.JeusMessage_Deploy._57_LEVEL, jeus.util.message.JeusMessage_Deploy._57);
            }
        }
    }

    /**
     * Removes the first deployed-application element with this id and drops the container when it
     * becomes empty, then activates the change. Does nothing when deployments are not persistent
     * or the descriptor does not list the id.
     */
    private synchronized void removeApplicationFromXml(String applicationId) throws IOException, JAXBException, InterruptedException, MalformedObjectNameException {
        if (JeusAppProperties.PERSISTENT_DEPLOY && doesApplicationExist(applicationId)) {

            configurationManagerMBean.tryLock();
            DomainType domainType = (DomainType) configurationManagerMBean.getEditingDomainType();
            DeployedApplicationsType deployedApplicationsType = domainType.getDeployedApplications();
            List<DeployedApplicationType> deployedApplicationTypeList = deployedApplicationsType.getDeployedApplication();
            // A read-only view of the same list; the removal below goes to the underlying list and
            // the loop stops right after it.
            List<DeployedApplicationType> tempList = Collections.unmodifiableList(deployedApplicationTypeList);
            for (DeployedApplicationType deployedApplicationType : tempList) {
                if (deployedApplicationType.getId().equals(applicationId)) {
                    deployedApplicationTypeList.remove(deployedApplicationType);
                    break;
                }
            }

            if (deployedApplicationTypeList.isEmpty()) {
                deployedApplicationsType = null;
                domainType.setDeployedApplications(deployedApplicationsType);
            }

            List<String> changeList = new ArrayList<>();
            changeList.add(QueryFactory.getDeployedApplicationList());
            boolean result = updateToXML(domainType, "remove application [" + applicationId + "]", changeList);
            if (result) {
                if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._61_LEVEL)) {
                    logger.log(jeus.util.message.JeusMessage_Deploy._61_LEVEL, jeus.util.message.JeusMessage_Deploy._61, applicationId);
                }
            } else if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._57_LEVEL)) {
                logger.log(jeus.util.message.JeusMessage_Deploy._57_LEVEL, jeus.util.message.JeusMessage_Deploy._57);
            }
        }
    }

    /**
     * Asks the loaded domain descriptor whether it lists the application id.
     */
    private boolean doesApplicationExist(String applicationName) throws NullPointerException {
        JEUSConfigurationRoot root = JEUSConfigurationRoot.getInstance();
        JEUSDomainDescriptor domainDesc = root.getDomainDescriptor();
        return domainDesc.doesApplicationExist(applicationName);
    }

    /**
     * Stores the description on the domain, saves it with the change list and activates it, then
     * logs each child change of the domain-level result at FINE. Only ConfigurationException is
     * turned into false; other exceptions reach the caller.
     */
    private boolean updateToXML(DomainType domainType, String description, List<String> changeList) {
        try {
            if (description != null && !description.isEmpty()) {
                domainType.setDescription(description);
            }

            configurationManagerMBean.saveDomainType(domainType, changeList);
            Map<ConfigurationType, ConfigurationChange> changeConfigResultMap = configurationManagerMBean.activate();

            ConfigurationChange configurationChange = changeConfigResultMap.get(ConfigurationType.DOMAIN_TYPE);
            List<ConfigurationChange> childChanges = configurationChange.getChildChanges();
            if (!childChanges.isEmpty() && logger.isLoggable(Level.FINE)) {
                for (ConfigurationChange childChange : childChanges) {
                    logger.log(childChange.getResult().toString());
                    logger.log(childChange.getDetails());
                }
            }
            return true;
        } catch (ConfigurationException e) {
            if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._55_LEVEL)) {
                logger.log(jeus.util.message.JeusMessage_Deploy._55_LEVEL, jeus.util.message.JeusMessage_Deploy._55, e);
            }
        }

        return false;
    }

	private ServerDeploymentServiceMBean getServerDeploymentService(String serverName)
			throws JeusManagementException {
		ServerDeploymentServiceMBean serverDeploymentService = null;
		// The admin server itself is served by the local singleton instead of a remote proxy.
		if (serverName.equals(JeusEnvironment.getCurrentServerName())) {
			// if target server is the current server, local access
			serverDeploymentService = ServerDeploymentService.getInstance();
		} else {
			// if target server is another server, remote access
			Hashtable<String, String> table = new Hashtable<String, String>();
			// These keys identify the remote ServerDeploymentService MBean on the target server.
			table.put("j2eeType", "JeusService");
			table.put("jeusType", "ServerDeploymentService");
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
			
			MBeanServerConnection serverConnection = MBeanServerConnectionManager2
					.getInstance().getMBeanServerConnection(serverName);
			ObjectName objectName = JMXUtility.queryObjectNameWithTable(
					serverConnection, table);

			// A JMX proxy whose calls go over the server's connection; the false argument means
			// the proxy does not implement NotificationEmitter.
			serverDeploymentService = MBeanServerInvocationHandler
					.newProxyInstance(serverConnection, objectName,
							ServerDeploymentServiceMBean.class, false);
		}
		return serverDeploymentService;
	}

	/**
	 * Returns the stored string for a repository equal to the given path, or null. java.io.File
	 * equality compares normalized abstract paths, so a trailing separator does not matter, but a
	 * relative and an absolute path to the same directory differ.
	 */
	public String hasThisApplicationRepository(String applicationRepositoryPath) {
		File addedAppRepositoryFile = new File(applicationRepositoryPath);
		for (String applicationRepository : applicationRepositoryList) {
			File appRepoFile = new File(applicationRepository);

			if (appRepoFile.equals(addedAppRepositoryFile))
				return applicationRepository;
		}
		return null;
	}

	/**
	 * Look up the application files in the application repository and add the
	 * application repository to the managed repository list.
	 * 
	 * @param applicationRepositoryPath
	 *            application repository path
	 */
	public void addApplicationsOfRepository(String applicationRepositoryPath) {
		// check whether the application repository path has been added
		String registeredPath = hasThisApplicationRepository(applicationRepositoryPath);
		// Already managed, so nothing to do.
		if (registeredPath != null) {
			return;
		}

		// get the list of applications in the repository
		File appRepository = new File(applicationRepositoryPath);
		// The list stores the absolute form.
		applicationRepositoryPath = appRepository.getAbsolutePath();

		// Only an existing absolute directory path is processed.
		if (appRepository.exists() && appRepository.isAbsolute()
				&& appRepository.isDirectory()) {

			// Collect the applications not yet in the application list.
			List<String> addedApplications = new ArrayList<String>();

			// Used only for logging: ids already registered are reported, and new ones are not
			// registered here but are picked up by the next repository scan.
			File[] appFiles = appRepository.listFiles(this);
			if (appFiles != null) {
				for(File appFile : appFiles) {
					String applicationId = appFile.getName();
					DeploymentInformation deploymentInformation = applications.get(applicationId);

					// add to the list in case it does not exist in the application
					// list
					if (deploymentInformation == null) {
						addedApplications.add(applicationId);
					} else if (logger.isLoggable(JeusMessage_Deploy._5_LEVEL)) {
						logger.log(JeusMessage_Deploy._5_LEVEL,
								JeusMessage_Deploy._5, applicationId,
								deploymentInformation.getApplicationPath(), appFile
										.getAbsolutePath());
					}
				}
			}

			// Log when the repository cannot be listed or none of its
			// applications is new.
			if ((appFiles == null || appFiles.length > 0 && addedApplications.isEmpty())
					&& logger.isLoggable(JeusMessage_Deploy._62_LEVEL)) {
				logger.log(JeusMessage_Deploy._62_LEVEL,
						JeusMessage_Deploy._62, applicationRepositoryPath);
			}

			// add application repository to the list
			applicationRepositoryList.add(applicationRepositoryPath);
		}
	}

	/**
	 * Look up the application files in the application repository and remove
	 * the application from the managed application list.
	 * 
	 * @param applicationRepositoryPath
	 *            application repository path
	 */
	public void removeApplicationsOfRepository(String applicationRepositoryPath) {
		// Resolved to the stored form, so the path removed from the list below is the one that was
		// added.
		applicationRepositoryPath = hasThisApplicationRepository(applicationRepositoryPath);
		if (applicationRepositoryPath == null)
			return;

		// get the list of applications in the repository
		File appRepository = new File(applicationRepositoryPath);
		applicationRepositoryPath = appRepository.getAbsolutePath();

		// Only an existing absolute directory path is processed.
		if (appRepository.exists() && appRepository.isAbsolute()
				&& appRepository.isDirectory()) {
			// List of applications to remove
			List<String> toBeRemoved = new ArrayList<String>();

			for (DeploymentInformation deploymentInformation : applications.values()) {
				File applicationFile = new File(deploymentInformation
						.getApplicationPath());
				File appRepositoryFile = new File(applicationRepositoryPath);

				// Only applications whose file sits directly in the repository directory are
				// affected.
				if (appRepositoryFile.equals(applicationFile.getParentFile())) {
					// get status
					DASApplicationStatus status = deploymentInformation
							.getStatus().get();

					// Applications that are only installed are forgotten; any other state keeps
					// the entry and turns it into an absolute-path entry, so it leaves the
					// registry when later undeployed or uninstalled.
					if (status == DASApplicationStatus.INSTALLED) {
						toBeRemoved.add(deploymentInformation
								.getApplicationID());
					} else {
						// The application is still in use, so it is kept and
						// marked as having an absolute path.
						if (logger
								.isLoggable(JeusMessage_Deploy._124_LEVEL)) {
							logger.log(JeusMessage_Deploy._124_LEVEL,
									JeusMessage_Deploy._124,
									deploymentInformation.getApplicationID(),
									status, applicationRepositoryPath);
						}
						deploymentInformation.setAbsolutePath(true);
					}
				}
			}

			// remove the applicationRepository list in which the application
			// path is managed
			applicationRepositoryList.remove(applicationRepositoryPath);

			// remove applications from the application list
			for (String id : toBeRemoved)
				applications.remove(id);
		}
	}

	/**
	 * Remove an application from the deployment application list.
	 * 
	 * @param applicationId
	 *            application ID
	 */
	public void removeApplication(String applicationId, String target,
			boolean isClustered) {
		// Update information of remaining applications by eliminating the
		// influence of target server from them. If there is no target server
		// remaining, delete them from the application list.
		DeploymentInformation deploymentInformation = applications.get(applicationId);
		// The target is removed from the description's target names and, only when it was present
		// there, from the entry's own target set.
		if (isClustered) {
			Set<String> clusterNames = deploymentInformation.getDeploymentDescription().getClusterNames();
			boolean isRemoved = clusterNames.remove(target);
			if (isRemoved) {
				deploymentInformation.getClusterTargets().remove(target);
			}
		} else {
			Set<String> serverNames = deploymentInformation.getDeploymentDescription().getServerNames();
			boolean isRemoved = serverNames.remove(target);
			if (isRemoved) {
				deploymentInformation.getServerTargets().remove(target);
			}
		}

		Set<String> serverTargets = deploymentInformation.getServerTargets();
		Set<String> clusterTargets = deploymentInformation.getClusterTargets();

		// With nothing left to deploy to, the entry returns to INSTALLED, an absolute-path entry
		// leaves the registry and the status file forgets the id.
		if (!deploymentInformation.isAllTargetDeploy() && serverTargets.isEmpty()
				&& clusterTargets.isEmpty()) {
			deploymentInformation.setStatus(DASApplicationStatus.INSTALLED);
			deploymentInformation.setOnlyDistribute(false);
			// In case of having an absolute path, application management has
			// been removed since no application repository is managed.
			if (deploymentInformation.isAbsolutePath())
				applications.remove(applicationId);

			// Status file
			if (appStatusInfo != null)
				appStatusInfo.removeApplication(applicationId);
		}
	}
	

	/**
	 * Periodic task that retries deploying an application to the members of its target clusters.
	 * Each run logs in as the code subject and logs out afterwards, checks the entry's retry flag,
	 * and for each member that is up but does not report DISTRIBUTED or RUNNING calls deploy with
	 * a description holding only the id. It cancels itself on success, when the flag is cleared,
	 * or after the fifth attempt.
	 */
	private class MonitoringApplicationToClusterTarget extends ScheduleTask {
		private String applicationId;

		private static final int MAX_RETRY_COUNT = 5;

		/**
		 * Starts at 1 and grows before each attempt. Example: runs one to five find values 1 to 5
		 * and attempt; the sixth run finds 6 and gives up.
		 */
		int retryCount = 1;

		MonitoringApplicationToClusterTarget(String applicationId) {
			super();
			this.applicationId = applicationId;
		}

		@Override
		public void run() {
			// Paired with the logout in the finally block below.
			SecurityCommonService.loginCodeSubjectWithRuntimeException();
			try {
				if (retryCount <= MAX_RETRY_COUNT) {
					// Output log.
					if (logger
							.isLoggable(JeusMessage_Deploy._63_LEVEL)) {
						logger.log(JeusMessage_Deploy._63_LEVEL,
								JeusMessage_Deploy._63, applicationId);
					}

					DeploymentInformation deploymentInformation = applications.get(applicationId);

					// A cleared flag means the application no longer needs monitoring.
					if (deploymentInformation.isRetry()) {
						retryCount++;

						// Check the status of Cluster in the deployment
						// application information.
						Set<String> clusterTargets = deploymentInformation
								.getClusterTargets();

						for(String clusterName : clusterTargets) {
							List<String> clusterMemberList = ManagedServerManager
									.allServerNamesInCluster(clusterName);

							for(String clusterMember : clusterMemberList) {
								// Confirm service start.
								if (ManagedServerManager
										.isServiceUp(clusterMember)) {
									try {
										// Same value as the task's field.
										String applicationId = deploymentInformation.getApplicationID();

										ServerDeploymentServiceMBean serverDeploymentService = getServerDeploymentService(clusterMember);
										ApplicationState state = serverDeploymentService
												.getApplicationState(applicationId);

										// A null state, meaning the member does not hold the
										// application, also triggers a deploy.
										if ((state != ApplicationState.DISTRIBUTED)
												&& (state != ApplicationState.RUNNING)) {
											if (logger
													.isLoggable(JeusMessage_Deploy._64_LEVEL)) {
												logger.log(
														JeusMessage_Deploy._64_LEVEL,
														JeusMessage_Deploy._64,
														applicationId,
														clusterMember,
														clusterName);
											}

											ApplicationDeploymentDescription deploymentDescription = new ApplicationDeploymentDescription();
											deploymentDescription
													.setApplicationId(applicationId);

											// A full deploy of the application through distribute
											// and start, not a deploy to this member alone.
											DeploymentResult result = deploy(applicationId, deploymentDescription);

											if (result.isSuccessful()) {
												if (logger
														.isLoggable(JeusMessage_Deploy._65_LEVEL)) {
													logger.log(
															JeusMessage_Deploy._65_LEVEL,
															JeusMessage_Deploy._65,
															applicationId);
												}
												deploymentInformation
														.setRetry(false);
												// Cancelling does not leave the loops; remaining
												// members are still checked in this run.
												cancel();
											}
										}
									} catch (JeusManagementException e) {
										logger.log(Level.FINE, "exception occurred", e);
									}
								}
							}
						}
					}
					// Can stop monitoring a dropped application.
					else {
						deploymentInformation.setRetry(false);
						cancel();
					}
				} else {
					// Terminate application deployment when it exceeds MAX
					if (logger
							.isLoggable(JeusMessage_Deploy._66_LEVEL)) {
						logger.log(JeusMessage_Deploy._66_LEVEL,
								JeusMessage_Deploy._66, applicationId,
								MAX_RETRY_COUNT);
					}

					DeploymentInformation deploymentInformation = applications
							.get(applicationId);

					deploymentInformation.setRetry(false);
					cancel();
				}
			} finally {
				// Runs in finally so the login above is always undone.
				SecurityCommonService.logoutWithRuntimeException();
			}
		}
	}
	
	/**
	 * Starts at most one monitor per application: the retry flag is set before scheduling, and
	 * only a cleared flag lets another monitor start. 300000 is used for both the initial delay
	 * and the period.
	 */
	@Override
	public void setRetryToDeployApplication(String applicationId) {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		DeploymentInformation deploymentInformation = applications
				.get(applicationId);

		// If the application is already removed (already undeployed).
		if (deploymentInformation == null) {
			return;
		}

		if (!deploymentInformation.isRetry()) {
			deploymentInformation.setRetry(true);

			MonitoringApplicationToClusterTarget retryTask = new MonitoringApplicationToClusterTarget(
					applicationId);
			timer.scheduleWithFixedDelay(retryTask, 300000L, 300000L);
		}
	}

	/**
	 * Return a list of applications that have changed ApplicationDeploymentDescription.lastModifiedTime and filesize on DAS compared to the information that exists on the server.
	 * @param appFileInfoMapInServer Application file information existing on the server
	 * @return application file list
	 */
	@Override
	public List<ApplicationDeploymentDescription> getDownloadableApplication(Map<String, ApplicationFileInfo> appFileInfoMapInServer) {
		// Returns the DAS descriptions of applications whose file on the admin server differs from
		// the server's copy in last-modified time or size. Unknown and merely installed ids are
		// skipped. Example: equal times but sizes 100 and 120 mean the application is returned. A
		// missing DAS file reports 0 for both values.
		List<ApplicationDeploymentDescription> applicationDeploymentDescriptionList = new ArrayList<ApplicationDeploymentDescription>();
		
		for (String applicationId : appFileInfoMapInServer.keySet()) {
			ApplicationFileInfo applicationFileInfo = appFileInfoMapInServer.get(applicationId);

			DeploymentInformation appInfo = applications.get(applicationId);

			// if the application does not exist on DAS or is undeployed.
			if (appInfo == null || appInfo.getStatus().get() == DASApplicationStatus.INSTALLED) {
				continue;
			}
			
			ApplicationDeploymentDescription appDD = appInfo.getDeploymentDescription();
			// The DAS path, which may be the staging archive rather than the application path.
			String applicationFileName = appDD.getDASApplicationPath();
			File appFile = new File(applicationFileName);
			long lastModifiedTime = appFile.lastModified();
			long filesize = appFile.length();

			long lmtOnServer = applicationFileInfo.getLastModifiedTime();
			long filesizeOnServer = applicationFileInfo.getFilesize();

			if (lastModifiedTime == lmtOnServer && filesize == filesizeOnServer) {
				continue;
			}

			applicationDeploymentDescriptionList.add(appDD);
		}
		return applicationDeploymentDescriptionList;
	}

	/**
	 * Returns the target module ids recorded by the last successful distribution; an unknown id
	 * throws JeusDeploymentException with _314.
	 */
	@Override
	public List<TargetModuleID> getTargetModuleID(String applicationId)
			throws JeusDeploymentException {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		DeploymentInformation deploymentInformation = applications.get(applicationId);

		if (deploymentInformation == null) {
			throw new JeusDeploymentException(JeusMessageBundles.getMessage(
					JeusMessage_Deploy._314, applicationId));
		}

		return deploymentInformation.getTargetModuleIDs();
	}

	/**
	 * Asks every given target server for its available modules of the given type in parallel; all
	 * tasks add to one shared result, and an unsuccessful result yields an empty collection
	 * instead of partial data.
	 */
	@Override
	public Collection<TargetModuleID> getAvailableModules(
			JeusModuleType moduleType, Target[] targetList) throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		DeploymentResult deploymentResult = new DeploymentResult();
		// The description carries only the type and the target names for the query.
		ApplicationDeploymentDescription deploymentDescription = new ApplicationDeploymentDescription();
		deploymentDescription.setApplicationType(moduleType);

		List<String> targetServers = new ArrayList<String>();

		for(Target target : targetList) {
			String serverName = target.getName();
			targetServers.add(serverName);
			deploymentDescription.getServerNames().add(serverName);
		}

		ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory
				.getSystemThreadPool();

		// Sized to the number of targets; an empty array gives a zero latch and an immediate
		// answer.
		CountDownLatch deploymentLatch = new CountDownLatch(targetServers.size());

		for(String targetServer : targetServers) {
			managedThreadPool.schedule(new DeployToServerTask(targetServer,
					"getAvailableModules", deploymentDescription,
					SecurityCommonService.getCurrentSubject(),
					deploymentLatch, deploymentResult));
		}

		try {
			deploymentLatch.await();
		} catch (InterruptedException e) {
			logger.log(Level.FINE, "exception occurred during waiting for CountDownLatch", e);
		}

		if (deploymentResult.isSuccessful()) {
			return deploymentResult.getTargetModuleIDList();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Same fan-out as getAvailableModules, asking each server for modules of the type that are not
	 * running.
	 */
	@Override
	public Collection<TargetModuleID> getNonRunningModules(
			JeusModuleType moduleType, Target[] targetList) throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		DeploymentResult deploymentResult = new DeploymentResult();
		ApplicationDeploymentDescription deploymentDescription = new ApplicationDeploymentDescription();
		deploymentDescription.setApplicationType(moduleType);

		List<String> targetServers = new ArrayList<String>();

		for(Target target : targetList) {
			String serverName = target.getName();
			targetServers.add(serverName);
			deploymentDescription.getServerNames().add(serverName);
		}

		ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory
				.getSystemThreadPool();

		CountDownLatch deploymentLatch = new CountDownLatch(targetServers.size());

		for(String targetServer : targetServers) {
			managedThreadPool.schedule(new DeployToServerTask(targetServer,
					"getNonRunningModules", deploymentDescription,
					SecurityCommonService.getCurrentSubject(),
					deploymentLatch, deploymentResult));
		}

		try {
			deploymentLatch.await();
		} catch (InterruptedException e) {
			logger.log(Level.FINE, "exception occurred during waiting for CountDownLatch", e);
		}

		if (deploymentResult.isSuccessful()) {
			return deploymentResult.getTargetModuleIDList();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Same fan-out, asking for running modules; here the target names are not added to the
	 * description's server names.
	 */
	@Override
	public Collection<TargetModuleID> getRunningModules(JeusModuleType moduleType,
			Target[] targetList) throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		DeploymentResult deploymentResult = new DeploymentResult();
		ApplicationDeploymentDescription deploymentDescription = new ApplicationDeploymentDescription();
		deploymentDescription.setApplicationType(moduleType);

		List<String> targetServers = new ArrayList<String>();

		for(Target target : targetList) {
			String serverName = target.getName();
			targetServers.add(serverName);
		}

		ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory
				.getSystemThreadPool();

		CountDownLatch deploymentLatch = new CountDownLatch(targetServers.size());

		for(String targetServer : targetServers) {
			managedThreadPool.schedule(new DeployToServerTask(targetServer,
					"getRunningModules", deploymentDescription,
					SecurityCommonService.getCurrentSubject(),
					deploymentLatch, deploymentResult));
		}

		try {
			deploymentLatch.await();
		} catch (InterruptedException e) {
			logger.log(Level.FINE, "exception occurred during waiting for CountDownLatch", e);
		}

		if (deploymentResult.isSuccessful()) {
			return deploymentResult.getTargetModuleIDList();
		} else {
			return Collections.emptyList();
		}
	}
}
