package jeus.server.service.internal;

import static jeus.util.message.JeusMessage_Deploy.*;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import jeus.application.das.ApplicationsStatusInDASInfo;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.DeployToServerTask;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.server.JeusEnvironment;
import jeus.server.admin.ManagedServerManager;
import jeus.server.config.ApplicationClusterTargetTypeModifyHandler;
import jeus.server.config.ApplicationPathTypeObserver;
import jeus.server.config.ApplicationServerTargetTypeModifyHandler;
import jeus.server.config.DeploymentPlanTypeObserver;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusAppProperties;
import jeus.xml.binding.jeusDD.ApplicationTargetsType;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DeployedApplicationsType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerTargetType;

/**
 * Manages the applications deployed in the domain.
 */
public class DomainApplicationManagementService extends JEUSService implements DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	/**
	 * Keyed by application id; every operation starts with a lookup here.
	 */
	private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<String, DeploymentInformation>();
	private ApplicationsStatusInDASInfo appStatusInfo;
	

	private ResourcePermission uninstallPermission;
	private ResourcePermission removeApplicationPermission;

	private final ConfigurationManagerMBean configurationManagerMBean = ConfigurationManager.getInstance();

	@Override
	public DeploymentResult removeApplicationTarget(String applicationId, ApplicationDeploymentDescription deploymentDescription) {

		// Throws before any lookup when the caller lacks the permission.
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

			// A server that belongs to a cluster is rejected here; it leaves the application only
			// when its cluster is removed.
			if (ManagedServerManager.getClusterName(targetServer) != null) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_321, targetServer, ManagedServerManager.getClusterName(targetServer)));
				deploymentResult.setFailedTargetResult(targetServer, JeusMessageBundles.getMessage(_322, ManagedServerManager.getClusterName(targetServer)));

				continue;
			}

			if (!originalTargetServers.contains(targetServer)) {
				deploymentResult.setSuccessful(false);
				// This message names every requested server, not just the one that failed.
				deploymentResult.setMessage(JeusMessageBundles.getMessage(_323, tobeUndeployedTargetServers));
				deploymentResult.setFailedTargetResult(targetServer, "The application has not been deployed to this server.");

				continue;
			}

			// Clusters added below can repeat these servers. The list stays distinct so the latch
			// count equals the number of undeploys.
			if (!targetServerList.contains(targetServer)) {
				targetServerList.add(targetServer);
			}
		}

		for (String targetCluster : tobeUndeployedTargetClusters) {
			List<String> clusterMembers = ManagedServerManager.allServerNamesInCluster(targetCluster);

			// A cluster with no members is treated as absent from the domain.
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

			// A cluster target expands into its member servers, which are all undeployed.
			for (String clusterMember : clusterMembers) {
				if (!targetServerList.contains(clusterMember)) {
					targetServerList.add(clusterMember);
				}
			}
		}

		// A rejected target sets the success flag, the message and a failed-target entry together,
		// so one bad target stops the whole removal. The result then holds the message of the last
		// rejection.
		if (deploymentResult.isSuccessful() || deploymentResult.getMessage() == null || deploymentResult.getMessage().isEmpty() || deploymentResult.getFailedTargetResult().isEmpty()) {
			// Nothing is left to undeploy, so the result is failed with no message.
			if (targetServerList.isEmpty()) {
				deploymentResult.setSuccessful(false);

				return deploymentResult;
			}

			// Each listed server counts down once, either through its task or through the offline
			// branch below.
			CountDownLatch deploymentLatch = new CountDownLatch(targetServerList.size());
			ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
			AtomicReference<DASApplicationStatus> status = deploymentInformation.getStatus();
			// Only these states allow removing targets. Any other state is rejected and reported.
			switch (status.get()) {
				case DISTRIBUTED:
				case DEPLOYED:
				case RUNNING:
				case STARTING:
				case DISTRIBUTING:

					for (String targetServer : targetServerList) {

						if (ManagedServerManager.isServiceUp(targetServer)) {
							managedThreadPool.schedule(new DeployToServerTask(targetServer, "undeploy", deploymentInformation.getDeploymentDescription(),
									SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
						} else {
							// Servers that are not up get no undeploy task; they are counted down
							// at once.
							deploymentLatch.countDown();

							// If the final count-down happens here rather than in a task, this
							// branch marks the result successful.
							if (deploymentLatch.getCount() == 0) {
								deploymentResult.setSuccessful(true);
							}
						}
					}

					try {
						// An interrupt is only logged. The method then goes on with whatever the
						// tasks have recorded.
						deploymentLatch.await();
					} catch (InterruptedException e) {
						logger.log(Level.FINE, "exception occurred during waiting for CountDownLatch", e);
					}

					if (deploymentResult.isSuccessful()) {
						// In-memory targets change only after the undeploy succeeded.
						deploymentInformation.getServerTargets().removeAll(tobeUndeployedTargetServers);
						deploymentInformation.getClusterTargets().removeAll(tobeUndeployedTargetClusters);

						// Locks this service so that its domain XML edits run one at a time.
						synchronized (this) {
							// The XML is edited only when deployments persist and the application
							// is still registered.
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

											// With no targets left, the whole deployed-application
											// list changes. Otherwise only the server or cluster
											// target entries change.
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

											// For each name, only the first matching entry is
											// removed.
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

											// The entry is dropped once it has neither server nor
											// cluster targets. The break right after keeps the
											// loop from going on over the changed list.
											if (serverTargetList.isEmpty() && clusterTargetList.isEmpty()) {
												deployedApplicationTypeList.remove(deployedApplicationType);
											}

											break;
										}
									}

									// When the last application is gone, the deployed-applications
									// element itself is cleared.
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

									// The servers are already undeployed and the success flag
									// stays as it was. Only the message changes, because the XML
									// still lists these targets.
									deploymentResult.setMessage("An exception occurred while delete application information from  XML. This application will be " +
											"deployed after the target servers restart.");
								}
							}
						}

						// An application that is not deployed to all targets and has no targets
						// left stops observing its configuration and drops back to INSTALLED.
						if (!deploymentInformation.isAllTargetDeploy() && deploymentInformation.getServerTargets().isEmpty() && deploymentInformation.getClusterTargets().isEmpty()) {
							ConfigurationManagerAgentService.removeDomainListener(new ApplicationPathTypeObserver(applicationId));
							ConfigurationManagerAgentService.removeDomainListener(new DeploymentPlanTypeObserver(applicationId));

							Observer serverTargetObserver = ObserverFactory.getObserver(new ApplicationServerTargetTypeModifyHandler(applicationId));
							ConfigurationManagerAgentService.removeDomainListener(serverTargetObserver);

							Observer clusterTargetObserver = ObserverFactory.getObserver(new ApplicationClusterTargetTypeModifyHandler(applicationId));
							ConfigurationManagerAgentService.removeDomainListener(clusterTargetObserver);

							deploymentInformation.setStatus(DASApplicationStatus.INSTALLED);
							deploymentInformation.setOnlyDistribute(false);

							// Only absolute-path applications leave the map; the rest stay
							// registered as installed.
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
	 * Checks the uninstall permission and logs an unknown application id. It changes no state.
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

		// The status changes only if it still equals the value read here, so a concurrent
		// operation that changed it makes this uninstall fail.
		DASApplicationStatus previousState = deploymentInformation.getStatus().get();

		if (!deploymentInformation.checkAndSetDASApplicationStatus(previousState, DASApplicationStatus.UNINSTALLING)) {
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_363, applicationId, previousState, DASApplicationStatus.UNINSTALLING, "uninstall"));

			return deploymentResult;
		}

		// A failure to update the XML is only logged; file removal still goes ahead.
		try {
			removeApplicationFromXml(applicationId);
		}catch (Exception e) {
			if (logger.isLoggable(_57_LEVEL)) {
				logger.log(_57_LEVEL, _57, e);
			}
		}

		// Installed applications own two directories, each named by the id under its parent: for
		// "app1", <app dir>/app1 and <upload dir>/app1.
		if (deploymentInformation.isInstalled()) {
			String appRepositoryPath = JeusEnvironment.currentDomain().getAppDirPath();
			String filePath =  appRepositoryPath + File.separator + applicationId;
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

				// The map entry is removed only after both deletions succeed. On an IOException
				// the entry stays and the status remains UNINSTALLING.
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
			deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNINSTALLING, previousState);
		}

		return deploymentResult;
	}

}
