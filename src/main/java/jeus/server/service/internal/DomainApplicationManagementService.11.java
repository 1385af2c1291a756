package jeus.server.service.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.application.das.ApplicationsStatusInDASInfo;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.ApplicationFileInfo;
import jeus.deploy.DeployToServerTask;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.server.JeusEnvironment;
import jeus.server.admin.ManagedServerManager;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;

/**
 * Domain-level service that tracks every application's deployment information by application ID
 * and the repository directories the applications were found in. As a FilenameFilter it filters
 * its own repository listings.
 */
public class DomainApplicationManagementService extends JEUSService
		implements DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {
	/**
	 * Checked before the MBean operations that read or change application information.
	 */
	private ResourcePermission appInfoPermission;
	/**
	 * Map that manages deployment status information of all applications.
	 */
	private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<String, DeploymentInformation>();
	/**
	 * List of application repositories being managed.
	 */
	private final List<String> applicationRepositoryList = new ArrayList<String>();

	/**
	 * May be null; removeApplication only updates the status file when it is set.
	 */
	private ApplicationsStatusInDASInfo appStatusInfo;

	/**
	 * Shared by all instances; runs the cluster retry tasks.
	 */
	private static final ScheduledExecutor timer = ScheduledExecutor.getInstance();

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	/**
	 * Uses the local singleton for the current server. For any other server it builds a JMX proxy
	 * to that server's ServerDeploymentService MBean, without notification support.
	 */
	private ServerDeploymentServiceMBean getServerDeploymentService(String serverName)
			throws JeusManagementException {
		ServerDeploymentServiceMBean serverDeploymentService = null;
		if (serverName.equals(JeusEnvironment.getCurrentServerName())) {
			// if target server is the current server, local access
			serverDeploymentService = ServerDeploymentService.getInstance();
		} else {
			// if target server is another server, remote access
			Hashtable<String, String> table = new Hashtable<String, String>();
			table.put("j2eeType", "JeusService");
			table.put("jeusType", "ServerDeploymentService");
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
			
			MBeanServerConnection serverConnection = MBeanServerConnectionManager2
					.getInstance().getMBeanServerConnection(serverName);
			ObjectName objectName = JMXUtility.queryObjectNameWithTable(
					serverConnection, table);

			serverDeploymentService = MBeanServerInvocationHandler
					.newProxyInstance(serverConnection, objectName,
							ServerDeploymentServiceMBean.class, false);
		}
		return serverDeploymentService;
	}

	/**
	 * Returns the registered string, not the argument, so callers can remove the exact stored
	 * entry. Paths are compared with File.equals, which compares abstract pathnames, so two
	 * spellings of one directory are not matched. Returns null when the path is not registered.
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
		if (registeredPath != null) {
			return;
		}

		// get the list of applications in the repository
		File appRepository = new File(applicationRepositoryPath);
		// Stored entries are absolute paths. The isAbsolute check below tests the File built from
		// the argument, so a relative argument is ignored and nothing is registered.
		applicationRepositoryPath = appRepository.getAbsolutePath();

		// Only an existing absolute directory path is processed.
		if (appRepository.exists() && appRepository.isAbsolute()
				&& appRepository.isDirectory()) {

			// Collect the applications not yet in the application list.
			List<String> addedApplications = new ArrayList<String>();

			// listFiles returns null if the directory cannot be read.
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
				// Because && binds tighter than ||, an empty directory is not logged. Only an
				// unreadable one, or a non-empty one with no new IDs, is logged.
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
		// Replaced with the registered string so that the list removal below matches the stored
		// entry.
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

			// IDs are collected first and removed from the map only after the loop.
			for (DeploymentInformation deploymentInformation : applications.values()) {
				File applicationFile = new File(deploymentInformation
						.getApplicationPath());
				File appRepositoryFile = new File(applicationRepositoryPath);

				// Only files directly inside the repository match; files in subdirectories do not.
				if (appRepositoryFile.equals(applicationFile.getParentFile())) {
					// get status
					DASApplicationStatus status = deploymentInformation
							.getStatus().get();

					// Only undeployed applications are dropped. The others stay flagged as
					// absolute-path, so removeApplication drops them once their last target is
					// gone.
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
		if (isClustered) {
			Set<String> clusterNames = deploymentInformation.getDeploymentDescription().getClusterNames();
			// The target is removed from the current target set only if it was listed in the
			// deployment description.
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

		// An all-target deployment is never reset here, even when no explicit server or cluster
		// targets remain.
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
	 * Timer task that redeploys an application to cluster members where it is neither DISTRIBUTED
	 * nor RUNNING. retryCount starts at 1 and grows only on runs that attempt a retry. Runs 1 to 5
	 * retry, and the sixth run gives up. With the 300000 ms delay used below, that is about 30
	 * minutes.
	 */
	private class MonitoringApplicationToClusterTarget extends ScheduleTask {
		private String applicationId;

		private static final int MAX_RETRY_COUNT = 5;

		int retryCount = 1;

		MonitoringApplicationToClusterTarget(String applicationId) {
			super();
			this.applicationId = applicationId;
		}

		@Override
		public void run() {
			// Timer threads carry no caller subject, so the code subject is logged in for each run
			// and logged out in finally.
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

					// Retry was switched off elsewhere, so monitoring stops without another
					// attempt.
					if (deploymentInformation.isRetry()) {
						retryCount++;

						// Check the status of Cluster in the deployment
						// application information.
						Set<String> clusterTargets = deploymentInformation
								.getClusterTargets();

						// Every member of every cluster target is checked on each run. Members
						// whose service is not up are skipped until a later run.
						for(String clusterName : clusterTargets) {
							List<String> clusterMemberList = ManagedServerManager
									.allServerNamesInCluster(clusterName);

							for(String clusterMember : clusterMemberList) {
								// Confirm service start.
								if (ManagedServerManager
										.isServiceUp(clusterMember)) {
									try {
										// Shadows the task's field with the ID held by the
										// deployment information.
										String applicationId = deploymentInformation.getApplicationID();

										ServerDeploymentServiceMBean serverDeploymentService = getServerDeploymentService(clusterMember);
										ApplicationState state = serverDeploymentService
												.getApplicationState(applicationId);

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

											// The description carries only the application ID.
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
												cancel();
											}
										}
									} catch (JeusManagementException e) {
										// A failure on one member is logged at FINE and the loop
										// moves on to the next member.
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
				SecurityCommonService.logoutWithRuntimeException();
			}
		}
	}
	
	@Override
	public void setRetryToDeployApplication(String applicationId) {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		DeploymentInformation deploymentInformation = applications
				.get(applicationId);

		// If the application is already removed (already undeployed).
		if (deploymentInformation == null) {
			return;
		}

		// The retry flag ensures at most one monitoring task per application. Calls made while it
		// is set schedule nothing.
		if (!deploymentInformation.isRetry()) {
			deploymentInformation.setRetry(true);

			MonitoringApplicationToClusterTarget retryTask = new MonitoringApplicationToClusterTarget(
					applicationId);
			// First run after 5 minutes (300000 ms), then 5 minutes between the end of one run and
			// the start of the next.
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
		List<ApplicationDeploymentDescription> applicationDeploymentDescriptionList = new ArrayList<ApplicationDeploymentDescription>();
		
		for (String applicationId : appFileInfoMapInServer.keySet()) {
			ApplicationFileInfo applicationFileInfo = appFileInfoMapInServer.get(applicationId);

			DeploymentInformation appInfo = applications.get(applicationId);

			// if the application does not exist on DAS or is undeployed.
			if (appInfo == null || appInfo.getStatus().get() == DASApplicationStatus.INSTALLED) {
				continue;
			}
			
			ApplicationDeploymentDescription appDD = appInfo.getDeploymentDescription();
			String applicationFileName = appDD.getDASApplicationPath();
			File appFile = new File(applicationFileName);
			// File.lastModified and File.length return 0 for a missing file.
			long lastModifiedTime = appFile.lastModified();
			long filesize = appFile.length();

			long lmtOnServer = applicationFileInfo.getLastModifiedTime();
			long filesizeOnServer = applicationFileInfo.getFilesize();

			// Both values must match to skip. For example, an equal size with a different
			// modification time is still listed.
			if (lastModifiedTime == lmtOnServer && filesize == filesizeOnServer) {
				continue;
			}

			applicationDeploymentDescriptionList.add(appDD);
		}
		return applicationDeploymentDescriptionList;
	}

	@Override
	public List<TargetModuleID> getTargetModuleID(String applicationId)
			throws JeusDeploymentException {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		DeploymentInformation deploymentInformation = applications.get(applicationId);

		if (deploymentInformation == null) {
			// An unknown ID is reported as an error rather than an empty list.
			throw new JeusDeploymentException(JeusMessageBundles.getMessage(
					JeusMessage_Deploy._314, applicationId));
		}

		return deploymentInformation.getTargetModuleIDs();
	}

	@Override
	public Collection<TargetModuleID> getAvailableModules(
			JeusModuleType moduleType, Target[] targetList) throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		// One result object and one description are shared by all per-server tasks.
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

		// One count per target server. An empty targetList gives a zero count, so await returns at
		// once.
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

		// Any failure yields an empty collection; partial results are not returned.
		if (deploymentResult.isSuccessful()) {
			return deploymentResult.getTargetModuleIDList();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public Collection<TargetModuleID> getNonRunningModules(
			JeusModuleType moduleType, Target[] targetList) throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		// Same fan-out as getAvailableModules, with the getNonRunningModules operation.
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

	@Override
	public Collection<TargetModuleID> getRunningModules(JeusModuleType moduleType,
			Target[] targetList) throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

		DeploymentResult deploymentResult = new DeploymentResult();
		ApplicationDeploymentDescription deploymentDescription = new ApplicationDeploymentDescription();
		deploymentDescription.setApplicationType(moduleType);

		List<String> targetServers = new ArrayList<String>();

		// Unlike the other two queries, target names are not added to the description's server
		// names; each task gets the server name directly.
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
