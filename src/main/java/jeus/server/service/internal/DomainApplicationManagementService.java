package jeus.server.service.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.application.das.ApplicationsStatusInDASInfo;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusEnvironment;
import jeus.server.JeusServerPermissions;
import jeus.server.admin.ManagedServerManager;
import jeus.server.config.ApplicationClusterTargetTypeModifyHandler;
import jeus.server.config.ApplicationPathTypeObserver;
import jeus.server.config.ApplicationServerTargetTypeModifyHandler;
import jeus.server.config.DeploymentPlanTypeObserver;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.util.JeusException;
import jeus.util.ScheduledExecutor;
import jeus.util.file.ZipUtility;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Deploy;
import jeus.xml.binding.jeusDD.ApplicationTargetsType;
import jeus.xml.binding.jeusDD.ClassloadingType;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DeploymentOptionsType;
import jeus.xml.binding.jeusDD.ServerTargetType;

/**
 * Singleton service that runs only on the admin server. It keeps one DeploymentInformation per
 * application id, built at start from the domain application directory and the domain descriptor.
 */
public class DomainApplicationManagementService extends JEUSService
		implements DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {
	/**
	 * Eager singleton. getInstance still refuses to hand it out on servers that are not the admin
	 * server.
	 */
	private static final DomainApplicationManagementService instance = new DomainApplicationManagementService();

	private ResourcePermission appInfoPermission, installPermission, uninstallPermission, deployPermission,
			undeployPermission, distributePermission, startAppPermission, stopAppPermission, redeployPermission,
			addApplicationPermission, removeApplicationPermission;

	/**
	 * Keyed by application id. Entries are added with putIfAbsent, so the first object registered
	 * for an id stays; later passes update that same object in place.
	 */
	private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<>();

	/**
	 * Appended to on every startService call and never cleared here, so starting twice would
	 * repeat the entries.
	 */
	private final List<String> applicationRepositoryList = new ArrayList<>();

	private final ConfigurationManagerMBean configurationManagerMBean = ConfigurationManager.getInstance();
    private ApplicationsStatusInDASInfo appStatusInfo;

    private final static ScheduledExecutor timer = ScheduledExecutor.getInstance();

	private final static long RETRY_DEPLOY_PERIOD = 300 * 1000;

    DeploymentPlanManagementService deploymentPlanManagementService = DeploymentPlanManagementService.getInstance();

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	private DomainApplicationManagementService() {
		setParentType(1);
	}

	public static DomainApplicationManagementService getInstance() {
		// Throws IllegalStateException on any server that is not the admin server.
		if (JeusEnvironment.currentServerContext().isAdminServer()) {
			return instance;
		}

		throw new IllegalStateException("DomainApplicationManagementService is DAS service.");
	}

	@Override
	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException, IOException {
		// Registers the singleton itself, whichever object this method is called on.
		instance.createMBean(srvName, "JeusService", parent, parentKeyMap, "DomainApplicationManagementService");
	}

	@Override
	protected String initPermissionName() {
		return JeusServerPermissions.getDomainPermissionName();
	}

	@Override
	protected void makePermissions() {
		// The superclass runs first, then each permission is built from permissionName plus a
		// fixed action string.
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

    @Override
    public String getJeusType() {
		return "DomainApplicationManagementService";
	}

    @Override
    public boolean isStartOnBoot() {
        // Always starts on boot; the setter below ignores its argument.
        return true;
    }

    @Override
    public void setStartOnBoot(boolean start) {
    }

	@Override
	public String getServiceName() {
		return DomainApplicationManagementService.class.getName();
	}

	@Override
	public void startService() throws JeusException {
        // The caller's code subject is checked before any state is loaded.
        SecurityCommonService.checkCodeSubject();

		JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
		applicationRepositoryList.addAll(domainDesc.getApplicationRepositoryList());

		// Order matters. Directory scanning runs first so readXMLDeployedApplications can update
		// those entries in place, marking listed ids DEPLOYED. The saved status file is applied
		// last so it can override that.
		initilizeApplications();

		getApplicationsInAppRepositories();

		readXMLDeployedApplications();

        appStatusInfo = ApplicationsStatusInDASInfo.load();
        if (appStatusInfo != null) {
            Map<String, DASApplicationStatus> appStatusInfoMap = appStatusInfo.getApplications();

            for (String applicationId: appStatusInfoMap.keySet()) {
                DeploymentInformation deploymentInformation = applications.get(applicationId);

                // Ids in the status file with no entry or no status are skipped.
                if (deploymentInformation != null && deploymentInformation.getStatus() != null) {
                    DASApplicationStatus tmpStatus = (DASApplicationStatus) deploymentInformation.getStatus().get();
                    DASApplicationStatus status = appStatusInfoMap.get(applicationId);

                    // The only correction is a downgrade. An application saved as DISTRIBUTED but
                    // loaded as DEPLOYED goes back to distribute-only. Every other combination
                    // keeps the loaded status.
                    if (status == DASApplicationStatus.DISTRIBUTED && tmpStatus == DASApplicationStatus.DEPLOYED) {
                        deploymentInformation.setOnlyDistribute(true);
                        deploymentInformation.setStatus(DASApplicationStatus.DISTRIBUTED);
                    }
                }
            }
        }

	}

	@Override
	public void stopService() throws JeusException {
        // The caller's code subject is checked before the status file is written.
        SecurityCommonService.checkCodeSubject();

        ApplicationsStatusInDASInfo info = new ApplicationsStatusInDASInfo();
        for (String applicationId: applications.keySet()) {
            DeploymentInformation deploymentInformation = applications.get(applicationId);
            DASApplicationStatus status = (DASApplicationStatus) deploymentInformation.getStatus().get();

            // Distribute-only wins over the current status, so such applications are restored as
            // DISTRIBUTED.
            if (deploymentInformation.isOnlyDistribute()) {
                info.addApplication(applicationId, DASApplicationStatus.DISTRIBUTED);
                continue;
            }

            // RUNNING is saved as DEPLOYED. Any other status is left out of the file, so
            // startService leaves it as loaded.
            if (status == DASApplicationStatus.DEPLOYED || status == DASApplicationStatus.RUNNING) {
                info.addApplication(applicationId, DASApplicationStatus.DEPLOYED);
            }
        }

        try {
            // A failed write is only logged at FINE, so stopping continues without the file.
            info.store();
        } catch (IOException e) {
            logger.log(Level.FINE, "exception occurred during store application state file", e);
        }
	}

	/**
	 * Each directory under the domain application directory is one application, and the directory
	 * name is its id. A plain file directly inside it is taken at once as the application path,
	 * with no extension check. Otherwise candidate archives are collected one level deeper. The
	 * archive whose id and absolute path both match a descriptor entry is chosen; failing that,
	 * the newest candidate is used.
	 */
	private void initilizeApplications() {
		String installRepositoryPath = JeusEnvironment.currentDomain().getAppDirPath();
		File installRepository = new File(installRepositoryPath);

		if (!installRepository.exists()) {
			installRepository.mkdir();
		}

		// listFiles gives no guaranteed order, so when both a plain file and subdirectories exist,
		// which one is seen first decides the result.
		for (File installedApplication : installRepository.listFiles()) {
			boolean selected = false;
			List applicationFilesForSelection = new ArrayList();
			if (installedApplication.isDirectory()) {
                String applicationId = installedApplication.getName();

				DeploymentInformation deploymentInformation = applications.get(applicationId);
				if (deploymentInformation == null) {
					deploymentInformation = new DeploymentInformation();

					for (File appFile : installedApplication.listFiles()) {
						if (appFile.isDirectory()) {
							for (File appFileVersioned : appFile.listFiles()) {
								if (!appFileVersioned.isDirectory()) {
									String applicationName = appFileVersioned.getName();
									// Only .jar, .war, .rar and .ear files become candidates;
									// other files are ignored.
									if (applicationName.endsWith(".jar") || applicationName.endsWith(".war")
											|| applicationName.endsWith(".rar")
											|| applicationName.endsWith(".ear")) {
                                        applicationFilesForSelection.add(appFileVersioned);

										JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
										List<DeployedApplicationType> deployedApplicationList = domainDesc.getDeployedApplicationList();

										for (DeployedApplicationType deployedApplicationType : deployedApplicationList) {
											// Needs an exact match on both id and absolute path. A
											// path written differently in the descriptor falls
											// through to the newest-file choice.
											if (deployedApplicationType.getId().equals(applicationId)
													&& deployedApplicationType.getPath()
															.equals(appFileVersioned.getAbsolutePath())) {
                                                deploymentInformation.setApplicationID(applicationId);
                                                deploymentInformation.setApplicationPath(appFileVersioned.getAbsolutePath());
                                                deploymentInformation.setInstalled(true);
                                                deploymentInformation.setStatus(DASApplicationStatus.INSTALLED);
                                                deploymentInformation.setSupportGracefulRedeploy(checkGracefulRedeploymentSupport(appFileVersioned.getAbsolutePath()));

                                                applications.putIfAbsent(applicationId, deploymentInformation);

												selected = true;
												break;
											}
										}

									}
								}
								// A match ends the scan of both loops, so later candidates are
								// never examined.
								if (selected)
									break;
							}
							if (selected)
								break;
						} else {
                            deploymentInformation.setApplicationID(applicationId);
                            deploymentInformation.setApplicationPath(appFile.getAbsolutePath());
                            deploymentInformation.setInstalled(true);
                            deploymentInformation.setStatus(DASApplicationStatus.INSTALLED);

                            applications.putIfAbsent(applicationId, deploymentInformation);

							selected = true;
							break;
						}
					}

					// Reached when no descriptor match and no plain file was found. With no
					// candidates nothing is registered for this id.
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
	 * Returns null for an empty list. Because the comparison is strict, the earlier file wins a
	 * tie. For modification times 100, 300 and 300, the file at index 1 is returned.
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
	 * Every descriptor entry is marked DEPLOYED and given a fresh deployment description, even
	 * when a directory scan already registered it.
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
			deploymentInformation.setStatus(DASApplicationStatus.DEPLOYED);

			final ApplicationDeploymentDescription deploymentDescription = new ApplicationDeploymentDescription();
			deploymentInformation.setDeploymentDescription(deploymentDescription);

			deploymentDescription.setApplicationId(applicationId);
			deploymentDescription.setDASApplicationPath(deployedApplicationType.getPath());

			// Both paths use the platform separator so the containment test also works for paths
			// written with '/'.
			final String applicationPath = deployedApplicationType.getPath().replace('/', File.separatorChar);
			final String applicationHome = JeusEnvironment.currentDomain().getAppDirPath().replace('/', File.separatorChar);
            // This is a substring test, not a prefix test. A path that is not under the domain
            // application home counts as not installed. It is marked as an absolute path unless
            // its parent directory is one of the application repositories.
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

			// The descriptor type name is upper-cased to match a JeusModuleType constant. valueOf
			// throws IllegalArgumentException when none matches.
			deploymentDescription
					.setApplicationType(JeusModuleType.valueOf(deployedApplicationType.getType().name().toUpperCase()));

			ApplicationTargetsType targetsType = deployedApplicationType.getTargets();

			if (targetsType.isSetAllTarget()) {
				deploymentInformation.setAllTargetDeploy(true);
				deploymentDescription.setAllTarget(true);
			} else {

				if (targetsType.isSetServer()) {
					List<ServerTargetType> serverTargetList = targetsType.getServer();
					// A set, so a server listed twice becomes one target.
					Set<String> serverNameList = new HashSet<>();

					for (ServerTargetType serverTarget : serverTargetList) {
						String serverName = serverTarget.getName();
						String clusterName = ManagedServerManager.getClusterName(serverName);
						// A server that belongs to a cluster is not kept as a server target. The
						// application is flagged for undeploy and a warning is logged.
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

				if (targetsType.isSetCluster()) {
					List<ServerTargetType> clusterTargetList = targetsType.getCluster();
					Set<String> clusterNameList = new HashSet<>();

					for (ServerTargetType clusterTarget : clusterTargetList) {
						String clusterName = clusterTarget.getName();
						clusterNameList.add(clusterName);
					}
					deploymentInformation.setClusterTarget(clusterNameList);
					deploymentDescription.setClusterNames(clusterNameList);
				}
			}

			if (deployedApplicationType.isSetOptions()) {

				DeploymentOptionsType deploymentOptions = deployedApplicationType.getOptions();

				if (deploymentOptions.isSetClassloading()) {
					// Values other than ISOLATED and SHARED leave the class loading setting
					// untouched.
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

				if (deploymentOptions.isSetSecurityDomainName()) {
					deploymentDescription.setSecurityDomainName(deploymentOptions.getSecurityDomainName());
				}

				if (deploymentOptions.isSetAutoRedeployInterval()) {
					// The interval is stored on the description before the auto-redeploy task is
					// set up from it.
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

            deploymentInformation.setSupportGracefulRedeploy(checkGracefulRedeploymentSupport(deployedApplicationType.getPath()));

            // Adds the entry only if no directory scan created one. Otherwise the existing object
            // was already updated above.
            applications.putIfAbsent(applicationId,deploymentInformation);

            // check staging application
            String stagingFileName = JeusEnvironment.currentDomain().getStagingDirectoryPath() + File.separator + applicationId + File.separator + "staging";
            File stagingFile = new File(stagingFileName);
            // A "staging" marker under the staging directory for this id switches the application
            // to staging mode.
            if (stagingFile.exists()) {
                ApplicationDeploymentDescription appDD = deploymentInformation.getDeploymentDescription();
                if (appDD != null) {
                    appDD.setStagingMode(true);

                    File appFile = new File(deploymentInformation.getApplicationPath());
                    String extension = JeusModuleType.getModuleType(appDD.getApplicationType()).getModuleExtension();
                    // Built as <staging dir>/<id>/<application file name><module extension>.
                    String appStagingFileName = JeusEnvironment.currentDomain().getStagingDirectoryPath() + File.separator + applicationId + File.separator + appFile.getName() + extension;
                    File appStagingFile = new File(appStagingFileName);
                    // An existing staging archive is reused, not rebuilt.
                    if (!appStagingFile.exists()) {
                        try {
                            ZipUtility.compressFiles(appFile, new File(appStagingFileName), null);
                        } catch (IOException ignored) {
                        }
                    }
                    appDD.setDASApplicationPath(appStagingFileName);
                }
            }

			// Path, plan, server-target and cluster-target observers are registered for each
			// application id on every call.
			ConfigurationManagerAgentService.addDomainListener(new ApplicationPathTypeObserver(applicationId));
            ConfigurationManagerAgentService.addDomainListener(new DeploymentPlanTypeObserver(applicationId));
			Observer serverTargetObserver = ObserverFactory.getObserver(new ApplicationServerTargetTypeModifyHandler(applicationId));
			ConfigurationManagerAgentService.addDomainListener(serverTargetObserver);
            Observer clusterTargetObserver = ObserverFactory.getObserver(new ApplicationClusterTargetTypeModifyHandler(applicationId));
            ConfigurationManagerAgentService.addDomainListener(clusterTargetObserver);
		}
	}
}
