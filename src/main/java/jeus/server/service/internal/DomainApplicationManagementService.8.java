package jeus.server.service.internal;
import static jeus.util.message.JeusMessageBundles.getMessage;
import static jeus.util.message.JeusMessage_Deploy.*;
import static jeus.util.properties.JeusAppProperties.PERSISTENT_DEPLOY;

import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.DeployToServerTask;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.ApplicationTargetsType;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DeployedApplicationsType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.ServerTargetType;
import jeus.xml.binding.jeusDD.VirtualHostTargetType;

/**
 * This service manages the life cycle of applications.
 * These operations are invoked on servers via a DeployToServerTask.
 */
public class DomainApplicationManagementService extends JEUSService implements DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	private ResourcePermission addApplicationPermission;

	private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<String, DeploymentInformation>();

	private final ConfigurationManagerMBean configurationManagerMBean = ConfigurationManager.getInstance();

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
		final Set<String> tobeDeployedTargetServers = deploymentDescription.getServerNames();
		final Set<String> tobeDeployedTargetClusters = deploymentDescription.getClusterNames();
		final String virtualHostName = deploymentDescription.getVirtualHostName();

		// verify newly added servers are running except duplicated servers
		List<String> tempServerList = new ArrayList<String>();
		List<String> targetServerList = new ArrayList<String>();
		for (String targetServer : tobeDeployedTargetServers) {
			ManagedServerState serverState = ManagedServerManager.getServerState(targetServer);
			// An unknown state means the server is not part of this domain.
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

			// A server belonging to a cluster must be targeted through its cluster, not on its
			// own.
			if (ManagedServerManager.getClusterName(targetServer) != null) {
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(getMessage(_306, targetServer, ManagedServerManager.getClusterName(targetServer)));	
				deploymentResult.setFailedTargetResult(targetServer, "The server is part of the cluster, so this server should be deployed to the cluster target only.");
				continue;
			}

			// Already-deployed servers are reported and set aside for removal from the request
			// rather than failing it.
			if(originalTargetServers.contains(targetServer)){
				deploymentResult.setFailedTargetResult(targetServer, getMessage(_318, applicationId, targetServer));	
				tempServerList.add(targetServer);
				continue;
			}
			
			if(!targetServerList.contains(targetServer))
				targetServerList.add(targetServer);
		}

		// verify newly added clusters are running
		List<String> tempClusterList = new ArrayList<String>();
		for(String targetCluster : tobeDeployedTargetClusters) {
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

			if(originalTargetClusters.contains(targetCluster)) {
				deploymentResult.setFailedTargetResult(targetCluster, getMessage(_319, applicationId, targetCluster));						
				tempClusterList.add(targetCluster);
				continue;
			}

			// Only members whose service is up and that are not already listed are added. A server
			// named both directly and through a cluster therefore gets a single task.
			for (String clusterMember : clusterMembers) {
				if(!targetServerList.contains(clusterMember) && ((ManagedServerManager.isServiceUp(clusterMember)))) 
					targetServerList.add(clusterMember);
			}
		}
		// Validation failures return before any task is scheduled. Targets that were already
		// deployed are recorded in the failed-target map without clearing the success flag, so on
		// their own they do not trigger this return.
		if(!deploymentResult.isSuccessful() && deploymentResult.getMessage() != null && !deploymentResult.getMessage().isEmpty() && !deploymentResult.getFailedTargetResult().isEmpty())
			return deploymentResult;
		// Reached when every requested server or cluster was already a target, or a new cluster
		// had no member whose service is up. The result is unsuccessful but carries no message.
		if(targetServerList.isEmpty()) {
			deploymentResult.setSuccessful(false);
			return deploymentResult;
		}

		// Drop the already-deployed targets so that the target sets stored and written to the
		// domain XML below hold only the new ones.
		for(String targetServer: tempServerList)
			tobeDeployedTargetServers.remove(targetServer);
		for(String targetCluster: tempClusterList)
			tobeDeployedTargetClusters.remove(targetCluster);

		// One count per server. Each DeployToServerTask receives the latch, so await() returns
		// only after every scheduled server has reported.
		CountDownLatch deploymentLatch = new CountDownLatch(targetServerList.size());
		final AtomicReference<DASApplicationStatus> status = deploymentInformation.getStatus();
		final ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
		
		switch (status.get()) {
			case DISTRIBUTED :
				// distribute on new servers
				for (String targetServer : targetServerList) {
					managedThreadPool.schedule(new DeployToServerTask( targetServer, "distribute", deploymentInformation.getDeploymentDescription(), SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
				}
				
				try {
					// An interrupted wait is only logged. The method then goes on with whatever
					// results the tasks have recorded so far.
					deploymentLatch.await();
				} catch (InterruptedException e) {
					logger.log(java.util.logging.Level.FINE, "exception occurred during waiting for CountDownLatch", e);
				}
			break;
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
					// The first latch is already at zero, so the start phase needs a fresh one
					// sized to the same server list.
					deploymentLatch = new CountDownLatch(targetServerList.size());
					for (String targetServer : targetServerList) {
						if (ManagedServerManager.isRunning(targetServer)) {
							managedThreadPool.schedule(new DeployToServerTask( targetServer, "start", deploymentDescription, SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
						} else {
							if (logger.isLoggable(_18_LEVEL)) {
								logger.log(_18_LEVEL, _18, applicationId, targetServer);
							}
							// Servers that are not running get no start task and must count down
							// here. Otherwise await() below would block forever.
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

			// Any other status rejects the request. Because the result is then unsuccessful,
			// execution continues into the undeploy branch below.
			default :
				deploymentResult.setSuccessful(false);
				deploymentResult.setMessage(getMessage(_316, applicationId, status.get(), "add application target"));
				if (logger.isLoggable(_19_LEVEL)) {
					logger.log(_19_LEVEL, _19, applicationId, deploymentInformation.getApplicationPath(), status.get());
				}
		}

		if (deploymentResult.isSuccessful()) {
			// Target sets and the persisted domain configuration are updated under this instance's
			// lock, so concurrent target additions do not interleave their edits.
			synchronized (this) {
				deploymentInformation.setServerTargets(tobeDeployedTargetServers);
				deploymentInformation.setClusterTarget(tobeDeployedTargetClusters);
	
				// The target change is written to the domain configuration only when persistent
				// deploy is on and the application is still registered.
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
								// Only the target kinds that actually changed, servers or
								// clusters, are added to the change list passed to updateToXML.
								if (!tobeDeployedTargetServers.isEmpty()) {
									changeList.add(QueryFactory.getTargetsOfDeployedApplication(applicationId, false));
								}
								if (!tobeDeployedTargetClusters.isEmpty()) {
									changeList.add(QueryFactory.getTargetsOfDeployedApplication(applicationId, true));
								}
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
						// A failed XML update is only logged. The deployment result stays
						// successful.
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
						// An exception while persisting leaves the result successful and replaces
						// only the message. The new targets stay active until their servers
						// restart.
						deploymentResult.setMessage("An exception occurred while writing XML. This application will be not deployed when the target servers restart.");
					}
				}
			}
		} else {
			// Rollback: servers with a recorded failure are removed, and the application is
			// undeployed from the rest. Keys for clusters or duplicate servers in this map are
			// simply absent from the list.
			Map<String, String> failedServers = deploymentResult.getFailedTargetResult();
			for(String failedServer : failedServers.keySet()){
				targetServerList.remove(failedServer);
			}
			// A separate result object keeps the undeploy outcome from overwriting the failure
			// that is returned to the caller.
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

}
