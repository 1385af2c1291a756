package jeus.server.service.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.enterprise.deploy.shared.ModuleType;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.DeployToServerTask;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.JeusModuleType;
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
import jeus.server.exceptions.DeploymentPlanManagementException;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.util.file.ZipUtility;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;
import jeus.util.message.JeusMessage_Server;

/**
 * Domain-wide service that registers applications and distributes them to managed servers. Each
 * application's state is tracked as a DASApplicationStatus on its DeploymentInformation.
 */
public class DomainApplicationManagementService extends JEUSService implements DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {

	/**
	 * Checked on every distribute call before any state is read or changed.
	 */
	private ResourcePermission distributePermission;

	/**
	 * DeploymentList which includes deployments for all applications in this domain
	 */
	private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<>();


	/**
	 * Used after a first successful distribution to link the application to its deployment plan.
	 */
	DeploymentPlanManagementService deploymentPlanManagementService = DeploymentPlanManagementService.getInstance();

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	/**
	 * Distributes an application to its target servers. A null applicationId means the application
	 * is given by an absolute path and is registered first. Once the status is switched to
	 * DISTRIBUTING, every return must switch it back to previousState, or to DISTRIBUTED or
	 * RUNNING on success. Otherwise the application stays in DISTRIBUTING. Entries registered from
	 * an absolute path are removed again on failure.
	 */
	@Override
	public DeploymentResult distribute(String applicationId, ApplicationDeploymentDescription applicationDeploymentDescription, boolean upgrade) {
		SecurityCommonService.checkPermissionWithRuntimeException(distributePermission);

		DeploymentResult deploymentResult = new DeploymentResult();
		boolean distributeWithoutInstalling = false;

		DeploymentInformation deploymentInformation;

		// Path-based registration: the id is the file name, so /apps/foo.war becomes "foo.war". A
		// second path with the same file name is rejected even if its directory differs.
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
			// Relative paths are rejected along with missing ones, so the stored path does not
			// depend on the working directory.
			if (!appFile.isAbsolute() || !appFile.exists()) {
				if (logger.isLoggable(JeusMessage_Deploy._14_LEVEL)) {
					logger.log(JeusMessage_Deploy._14_LEVEL, JeusMessage_Deploy._14, applicationPath);
				}
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._300, applicationPath));
				return deploymentResult;
			}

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
			// Walks UNINSTALLED to INSTALLING to INSTALLED, so the code below sees this entry
			// exactly like an installed one.
			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.UNINSTALLED, DASApplicationStatus.INSTALLING);
			deploymentInformation.setApplicationID(applicationId);
			deploymentInformation.setApplicationPath(applicationPath);
			deploymentInformation.setInstalled(false);
			deploymentInformation.setAbsolutePath(true);
			// If another call registered the same id after the check above, putIfAbsent keeps that
			// entry. The lookup below then continues with whichever entry is in the map.
			applications.putIfAbsent(applicationId, deploymentInformation);
			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.INSTALLING, DASApplicationStatus.INSTALLED);

			distributeWithoutInstalling = true;
		}

		// Re-read so later code always works on the entry that is actually in the map.
		deploymentInformation = applications.get(applicationId);

		if (deploymentInformation == null) {
			// First, find application.
			deploymentInformation = getApplicationsInAppRepositories().get(applicationId);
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
			// Graceful redeploy support is decided from the stored path. It is checked again for
			// the archive if staging compresses a directory.
			boolean isGracefulRedeployUsed = checkGracefulRedeploymentSupport(applicationAbsolutePath);
			deploymentInformation.setSupportGracefulRedeploy(isGracefulRedeployUsed);

			try {
				if (upgrade) {
					upgradeApplicationDD(applicationId, applicationAbsolutePath, deploymentResult);
				}

				// A non-null message after the descriptor upgrade is treated as failure, even
				// though no exception was thrown.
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

		// Snapshot of the state before distribution. Every exit after the switch below restores
		// it, except on success.
		DASApplicationStatus previousState = deploymentInformation.getStatus().get();

		if (!deploymentInformation.checkAndSetDASApplicationStatus(previousState, DASApplicationStatus.DISTRIBUTING)) {
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._363,
					applicationId, previousState, DASApplicationStatus.DISTRIBUTING, "distribute")
			);

			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.DISTRIBUTING, previousState);

			return deploymentResult;
		}

		// checkOptions fills deploymentResult itself when it rejects the description.
		if(!checkOptions(applicationDeploymentDescription, deploymentInformation, deploymentResult)) {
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

		// Only INSTALLED accepts a full new description. DISTRIBUTED, DEPLOYED and RUNNING accept
		// a request only if it changes no target or option, and then reuse the stored description.
		// Any other state is rejected.
		switch (previousState) {
			case INSTALLED:
				break;

			case DISTRIBUTED:
			case DEPLOYED:
			case RUNNING:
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
				// Because any explicit target was rejected above, target lists, staging mode and
				// plan come from the earlier distribution from here on.
				applicationDeploymentDescription = deploymentInformation.getDeploymentDescription();
				break;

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
		applicationDeploymentDescription.setDASApplicationPath(applicationPath);

		File appFile = new File(applicationPath);

		// In staging mode an exploded directory is zipped into the staging area. For example,
		// staging path /st, id app1 and directory /apps/web give /st/app1/web.war for a WAR.
		// Servers then receive the archive path instead of the directory.
		if (appFile.isDirectory() && applicationDeploymentDescription.isStagingMode()) {
			String compressFileName = JeusEnvironment.currentDomain().getStagingDirectoryPath() +
					File.separator + applicationId + File.separator + appFile.getName();
			JeusModuleType appType = applicationDeploymentDescription.getApplicationType();

			// The archive extension depends on the module type, so a missing or unlisted type
			// cannot be staged.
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

			// An existing archive is deleted so the new one is built from scratch. Otherwise the
			// parent directories are created on first use.
			if (compressFile.exists()) {
				compressFile.delete();
			} else {
				compressFile.getParentFile().mkdirs();
			}

			try {
				ZipUtility.compressFiles(appFile, compressFile, null);
				// The modification time is set to now so each compression counts as a new file.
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
			deploymentInformation.setSupportGracefulRedeploy(gracefulRedeploymentSupport);
		}

		ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();

		List<String> targetServers = new ArrayList<>();
		Set<String> tobeDistributedServerList = applicationDeploymentDescription.getServerNames();
		Set<String> tobeDistributedClusterList = applicationDeploymentDescription.getClusterNames();
		// A single snapshot of live servers is used for all checks below.
		List<String> aliveServers = ManagedServerManager.aliveServerNamesInDomain();

		if (applicationDeploymentDescription.isAllTarget()) {
			targetServers.addAll(aliveServers);
		} else {
			// Each bad server records its own failure, and the loop goes on, so the result lists
			// every rejected server. Duplicates are added only once.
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
					// A null member list means the cluster is unknown. An empty list means no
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
						List<String> allClusterMembers = Collections.unmodifiableList(ManagedServerManager
								.allServerNamesInCluster(clusterName));

						List<String> notAliveClusterMembers = new ArrayList<>();
						for (String clusterMember : allClusterMembers) {
							if (!aliveClusterMembers.contains(clusterMember)) {
								notAliveClusterMembers.add(clusterMember);
							}
						}

						// Dead members are reported per cluster but do not mark the result
						// unsuccessful. Distribution goes ahead on the live members.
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

						// Members already targeted or whose service is not up are skipped. This
						// way no server gets the application twice, and a cluster fails only if
						// none is left.
						for (String clusterMember : aliveClusterMembers) {
							if (targetServers.contains(clusterMember)
									|| !ManagedServerManager.isServiceUp(clusterMember)) {
								allTargetServersInCluster.remove(clusterMember);
							} else {
								targetServers.add(clusterMember);
							}
						}

						if (allTargetServersInCluster.isEmpty()) {
							deploymentResult.setSuccessful(false);
							deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._310, clusterName));
							deploymentResult.setFailedTargetResult(clusterName, "No cluster members are alive.");
						}
					}
				}
			}
		}

		// Fails when the request named no target at all. With the all-targets flag and no live
		// server, the target list is empty and the latch below does not wait.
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

		// Any target error found above aborts before any server is contacted, so distribution is
		// all-or-nothing at the validation stage.
		if (!deploymentResult.isSuccessful() && deploymentResult.getMessage() != null && !deploymentResult.getMessage().isEmpty()) {
			if (deploymentInformation.isAbsolutePath()) {
				applications.remove(applicationId);
			}

			deploymentInformation.checkAndSetDASApplicationStatus(
					DASApplicationStatus.DISTRIBUTING, previousState);
			return deploymentResult;
		}

		// One count per target server. All tasks write into the same deploymentResult, so one
		// failing server makes the whole result unsuccessful.
		CountDownLatch deploymentLatch = new CountDownLatch(targetServers.size());

		for (String targetServer : targetServers) {
			managedThreadPool.schedule(new DeployToServerTask(targetServer, "distribute",
					applicationDeploymentDescription, SecurityCommonService.getCurrentSubject(), deploymentLatch,
					deploymentResult));
		}

		try {
			// If interrupted, the wait ends early and the result is evaluated as far as it has
			// been filled.
			deploymentLatch.await();
		} catch (InterruptedException e) {
			logger.log(Level.FINE, "exception occurred during waiting to CountDownLatch", e);
		}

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

			// Only a first distribution persists the application, registers configuration
			// observers and links the deployment plan. Errors there are only logged, and the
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

			// Marker file named "staging" under the application's staging directory. A failure to
			// create it is ignored.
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

			// The auto-redeploy task is set up only when coming from INSTALLED or RUNNING.
			if (previousState != DASApplicationStatus.DISTRIBUTED && previousState != DASApplicationStatus.DEPLOYED) {
				setAutoRedeployTask(applicationDeploymentDescription, deploymentInformation);
			}
		} else {
			// Rollback of a failed first distribution: servers that did not report a failure are
			// asked to undistribute. A fresh DeploymentResult keeps rollback outcomes out of the
			// returned result. Cluster names among the failed keys match no server and remove
			// nothing.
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

		// Final state: failure restores previousState, RUNNING stays RUNNING, and every other
		// success ends in DISTRIBUTED.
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

}
