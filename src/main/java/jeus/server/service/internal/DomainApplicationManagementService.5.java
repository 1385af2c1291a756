package jeus.server.service.internal;

import static jeus.util.message.JeusMessage_Deploy.*;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.enterprise.deploy.shared.ModuleType;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.DeployToServerTask;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.util.ModuleTypeResolver;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.WorkItem;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * The Class DomainApplicationManagementService.
 */
public class DomainApplicationManagementService extends JEUSService implements
        DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {
	/**
	 * permission to execute deploy command.
	 */
	private ResourcePermission deployPermission;

	/**
	 * permission to execute start command.
	 */
	private ResourcePermission startAppPermission;

	/**
	 * a table(application id, deployment information).
	 */
	private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<>();

	/**
	 * The logger for 'jeus.deploy' category.
	 */
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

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
		// A named deployment plan must already be installed. A null name skips this check.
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
		// A type given in the description wins when it matches the archive. When the archive type
		// cannot be resolved, the description type is taken unchecked.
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
			// With no type in the description, the archive type decides. A null or unlisted type
			// fails the check.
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
		// The resolved type is written back into the description, so later steps see it even when
		// the caller gave none.
		applicationDeploymentDescription.setApplicationType(applicationTypeDetermined);
		if (logger.isLoggable(_360_LEVEL)) {
			logger.log(_360_LEVEL, _360, deploymentInformation.getApplicationID(), applicationTypeDetermined);
		}
		// A context path is only accepted for WAR applications.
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
		SecurityCommonService.checkPermissionWithRuntimeException(startAppPermission);
		DeploymentResult deploymentResult = new DeploymentResult();
		DeploymentInformation deploymentInformation = applications.get(applicationId);
		if (deploymentInformation == null) {
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_314, applicationId));
			return deploymentResult;
		}
		DASApplicationStatus previousState = deploymentInformation.getStatus().get();
		// The switch to STARTING is a compare-and-set against the state read just above. If it
		// fails, another call changed the status in between, so this call gives up instead of
		// starting twice.
		if (!deploymentInformation.checkAndSetDASApplicationStatus(previousState, DASApplicationStatus.STARTING)) {
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_363, applicationId, previousState,
					DASApplicationStatus.STARTING, "start"));
			return deploymentResult;
		}
		// Only DISTRIBUTED, DEPLOYED and RUNNING can be started. Any other earlier state falls to
		// the default case and fails.
		switch (previousState) {
		case DISTRIBUTED:
		case DEPLOYED:
		case RUNNING:
			deploymentInformation.setOnlyDistribute(false);
			List<String> targetServers = getTargetServers(deploymentInformation);
			List<String> tobeStartedServers = new ArrayList<String>();
			for (String serverName : targetServers) {
				try {
					ManagedServerState serverState = ManagedServerManager.getServerState(serverName);
					// Running servers are started. A stopped server is also started when it is
					// failed or failure-suspected. Any other state is recorded as a failed target
					// and skipped.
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
				// This path returns before the final status update below, so the status has to be
				// put back from STARTING to previousState here.
				deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.STARTING, previousState);
				return deploymentResult;
			}
            // The count equals the number of tasks scheduled below. Each DeployToServerTask must
            // count this latch down once, or await() never returns.
            CountDownLatch deploymentLatch = new CountDownLatch(tobeStartedServers.size());
            ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
            List<WorkItem> workList = new ArrayList<WorkItem>();

            for (String targetServer : tobeStartedServers) {
				WorkItem work = managedThreadPool.schedule(new DeployToServerTask(
						targetServer, "start", deploymentDescription, SecurityCommonService.getCurrentSubject(),
						deploymentLatch, deploymentResult));
				workList.add(work);
			}

            try {
                deploymentLatch.await();
            } catch (InterruptedException e) {
                logger.log(Level.FINE, "exception occurred during waiting to CountDownLatch", e);

                for (WorkItem workItem : workList) {
                    workItem.cancel();
                }
            }

            break;
		default:
			deploymentResult.setSuccessful(false);
			deploymentResult.setMessage(JeusMessageBundles.getMessage(_316, applicationId, "start"));
			break;
		}
		// Success moves STARTING to RUNNING. Failure restores the state seen before the call.
		if (deploymentResult.isSuccessful()) {
			deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.STARTING,
					DASApplicationStatus.RUNNING);
		} else {
			// This branch also restores the status after the default case. The message set there
			// is replaced here by _341.
			deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.STARTING, previousState);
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
		// Plain deploy is a deploy with upgrade set to false.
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
		SecurityCommonService.checkPermissionWithRuntimeException(deployPermission);
		// Distribution runs first. If it fails, nothing is started and the distribute result is
		// returned as-is.
		DeploymentResult deploymentResult = distribute(applicationId, deploymentDescription, upgrade);
		if (!deploymentResult.isSuccessful()) {
			return deploymentResult;
		}
		// A null id is resolved from the description only after distribute has run.
		if (applicationId == null) {
			applicationId = deploymentDescription.getApplicationId();
		}
		// startApplication checks startAppPermission on its own, so a caller needs both
		// permissions.
		DeploymentResult startResult = startApplication(applicationId, deploymentDescription);
		// Failed targets from distribution are copied into the start result, so the caller sees
		// failures from both phases.
		for (String target : deploymentResult.getFailedTargetResult().keySet()) {
			startResult.setFailedTargetResult(target, deploymentResult.getFailedTargetResult().get(target));
		}
		return startResult;
	}
}
