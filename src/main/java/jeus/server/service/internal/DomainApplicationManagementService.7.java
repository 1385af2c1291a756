package jeus.server.service.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import jeus.application.das.ApplicationsStatusInDASInfo;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.DeployToServerTask;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.DeployedApplicationInformation;
import jeus.management.JeusManagementException;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.server.JeusEnvironment;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.config.ApplicationClusterTargetTypeModifyHandler;
import jeus.server.config.ApplicationPathTypeObserver;
import jeus.server.config.ApplicationServerTargetTypeModifyHandler;
import jeus.server.config.DeploymentPlanTypeObserver;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.config.util.QueryFactory;
import jeus.server.exceptions.DeploymentPlanManagementException;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.WorkItem;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;
import jeus.util.message.JeusMessage_Server;
import jeus.util.properties.JeusAppProperties;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DeployedApplicationsType;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * This internal service receives a request to deploy from {@link DomainApplicationManagementServiceMBean},
 * and distributes the application to target servers or clusters.
 * It also has applications' information in DAS,
 * and stores it into configuration file in order to deploy at starting time of target
 */
public class DomainApplicationManagementService extends JEUSService implements DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {

    /**
     * Permission to undeploy an application.
     */
    private ResourcePermission undeployPermission;

    /**
     * Permission to stop an application.
     */
    private ResourcePermission stopAppPermission;

    /**
     * A place to store applications' deployment information with their ID
     */
    private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<>();
    /**
     * A {@link ConfigurationManagerMBean} instance to modify the domain configuration
     */
    private final ConfigurationManagerMBean configurationManagerMBean = ConfigurationManager.getInstance();
    /**
     * A {@link ApplicationsStatusInDASInfo} instance to store applications' information in DAS
     */
    private ApplicationsStatusInDASInfo appStatusInfo;

    /**
     * A {@link DeploymentPlanManagementService} instance to manage the deployment plans applied to applications
     */
    DeploymentPlanManagementService deploymentPlanManagementService = DeploymentPlanManagementService.getInstance();


    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger ("jeus.deploy");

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
        // The permission check comes before any lookup, so an unauthorized caller gets a runtime
        // exception and never a DeploymentResult.
        SecurityCommonService.checkPermissionWithRuntimeException(stopAppPermission);
        DeploymentResult deploymentResult = new DeploymentResult();

        // An unknown ID fails without changing any state.
        DeploymentInformation deploymentInformation = applications.get(id);

        if (deploymentInformation == null) {
            if (logger.isLoggable(JeusMessage_Deploy._16_LEVEL)) {
                logger.log(JeusMessage_Deploy._16_LEVEL, JeusMessage_Deploy._16, id);
            }
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._314, id));
            return deploymentResult;
        }

        Object status = deploymentInformation.getStatus().get();

        DASApplicationStatus prevState = (DASApplicationStatus) status;
        // The status is read at 121 and then swapped in one compare-and-set, so a concurrent
        // operation that moved the status in between makes this call fail instead of both
        // proceeding. From here on the status stays STOPPING until 183 or 186 moves it out again,
        // so every path below must reach line 182.
        if (!deploymentInformation.checkAndSetDASApplicationStatus(prevState, DASApplicationStatus.STOPPING)) {
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._363, id, prevState, DASApplicationStatus.STOPPING, "stop"));
            return deploymentResult;
        }

        // The switch uses the state saved before the swap, because the current status is already
        // STOPPING.
        switch (prevState) {
            case DEPLOYED:
            case RUNNING:
                final List<String> targetServers = getTargetServers(deploymentInformation);
                final List<String> tobeStoppedServers = new ArrayList<String>();

                for (String serverName : targetServers) {
                    ManagedServerState state = ManagedServerManager.getServerState(serverName);
                    // A server that has failed or is suspected of failure is still sent the stop
                    // task, not only a server whose service is up.
                    if (ManagedServerManager.isServiceUp(serverName) || state.isFailed() || state.isFailureSuspected()) {
                        tobeStoppedServers.add(serverName);
                    }
                }

                // Only a DEPLOYED application with no reachable target counts as stopped. It is
                // marked distribute-only, and the success path at 182 then moves it to DISTRIBUTED
                // without contacting any server.
                if (tobeStoppedServers.isEmpty() && ((DASApplicationStatus) status).equals(DASApplicationStatus.DEPLOYED)) {
                    deploymentInformation.setOnlyDistribute(true);
                    deploymentResult.setSuccessful(true);
                    deploymentResult.setMessage("The target servers are not alive or have not yet had this application deployed, so the application won't start at the next restart.");
                    break;
                }

                // A RUNNING application with no reachable target fails. The failure path at 186
                // puts it back to RUNNING.
                if (tobeStoppedServers.isEmpty()) {
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._315, "STOPPED"));
                    break;
                }

                // The latch is sized to the number of servers being stopped and is handed to every
                // task together with the one shared result object. The wait at 167 returns only
                // when the count reaches zero, so the outcome is whatever the tasks wrote into
                // that result.
                CountDownLatch deploymentLatch = new CountDownLatch(tobeStoppedServers.size());
                ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();

                List<WorkItem> workList = new ArrayList<WorkItem>();
                for (String targetServer : tobeStoppedServers) {
                    WorkItem work = managedThreadPool.schedule(new DeployToServerTask(targetServer, "stop", deploymentDescription,
                                    SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
                    workList.add(work);
                }

                try {
                    // There is no timeout, so the caller blocks until every scheduled stop task
                    // has counted down.
                    deploymentLatch.await();
                } catch (InterruptedException e) {
                    // On interrupt, the scheduled work items are cancelled, and the outcome is
                    // whatever the shared result holds at that moment.
                    logger.log(Level.FINE, "exception occurred during waiting to CountDownLatch", e);
                    // Cancel all tasks
                    for (WorkItem work : workList) {
                        work.cancel();
                    }
                }

                break;
            default:
                // Any state other than DEPLOYED or RUNNING cannot be stopped. The status goes back
                // to that state at 186.
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._316, id, "stop"));
        }

        // Success leaves the application distributed but not deployed. Any failure restores the
        // state it had before STOPPING.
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
        // The undeploy called below checks the same permission again.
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
        // Same compare-and-set guard as in stopApplication: a status changed by another request
        // since 254 makes this undeploy fail. UNDISTRIBUTING then stays set until one of the
        // branches below replaces it.
        if (!deploymentInformation.checkAndSetDASApplicationStatus(prevState, DASApplicationStatus.UNDISTRIBUTING)) {
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._363, applicationId, prevState, DASApplicationStatus.UNDISTRIBUTING, "undeploy"));
            return deploymentResult;
        }

        // Check if target servers hold other instances of the same application besides the target.
        if (deploymentInformation.isSupportGracefulRedeploy()
                && !deploymentDescription.isFindingOldApplication() && !deploymentDescription.isFindingNewApplication()
                && !deploymentDescription.isUndeployOldAndNewApplication()) {
            // A set is used, so a server that is both a direct target and a cluster member is
            // queried only once.
            Set<String> runningServers = new HashSet<String>();
            if (deploymentInformation.isAllTargetDeploy()) {
                // An all-target deployment checks every alive server in the domain instead of the
                // listed targets.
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
                    // A server whose deployment service throws JeusManagementException is skipped.
                    // It does not block the undeploy.
                    ServerDeploymentServiceMBean serverDeploymentService = getServerDeploymentService(server);
                    Collection<DeployedApplicationInformation> applicationInformations = serverDeploymentService.getApplicationInformations(deploymentDescription);

                    // More than one instance matching this description on a single server blocks
                    // the undeploy. The status is restored to its state before UNDISTRIBUTING
                    // before returning.
                    if (applicationInformations.size() > 1) {
                        // more than one same application instances reside
                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNDISTRIBUTING, prevState);
                        // can not undeploy cause there's more than one same-application instances
                        deploymentResult.setSuccessful(false);
                        deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._40, applicationId));
                        return deploymentResult;
                    }

                    // The inner break only leaves the loop over application informations, so this
                    // flag carries the failure out and returns before the per-target undeploy
                    // starts.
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

                // With no targets the latch starts at zero, the wait returns at once, and the
                // result is successful.
                List<String> targetServers = getTargetServers(deploymentInformation);
                if (targetServers.isEmpty()) {
                    deploymentResult.setSuccessful(true);
                }
                CountDownLatch deploymentLatch = new CountDownLatch(targetServers.size());

                final ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();

                for (String targetName : targetServers) {
                    // A target whose service is down is counted down right away instead of getting
                    // a task. When every target is down, the last countdown here marks the result
                    // successful; for example, two stopped targets take the count 2, then 1, then
                    // 0.
                    if (!ManagedServerManager.isServiceUp(targetName)) {
                        deploymentLatch.countDown();
                        if (deploymentLatch.getCount() == 0L) {
                            deploymentResult.setSuccessful(true);
                        }
                        continue;
                    }
                    managedThreadPool.schedule(new DeployToServerTask(targetName, "undeploy",
                            deploymentDescription, SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
                }

                try {
                    deploymentLatch.await();
                } catch (InterruptedException e) {
                    logger.log(Level.FINE, "exception occurred during waiting to CountDownLatch", e);
                }

                // Full removal happens only for a plain undeploy. A request that is looking for
                // the old or the new application keeps the targets, the configuration and the map
                // entry.
                if (deploymentResult.isSuccessful() && !(deploymentDescription.isFindingOldApplication() || deploymentDescription.isFindingNewApplication())) {
                    deploymentInformation.getServerTargets().clear();
                    deploymentInformation.getClusterTargets().clear();
                    deploymentInformation.setAllTargetDeploy(false);
                    deploymentInformation.setOnlyDistribute(false);

                    // The DAS status info may be null, and then there is nothing to remove from
                    // it.
                    if (appStatusInfo != null) {
                        appStatusInfo.removeApplication(applicationId);
                    }
                    try {
                        ConfigurationManagerAgentService.removeDomainListener(new ApplicationPathTypeObserver(applicationId));
                        ConfigurationManagerAgentService.removeDomainListener(new DeploymentPlanTypeObserver(applicationId));
                        Observer serverTargetObserver = ObserverFactory.getObserver(new ApplicationServerTargetTypeModifyHandler(applicationId));
                        ConfigurationManagerAgentService.removeDomainListener(serverTargetObserver);
                        Observer clusterTargetObserver = ObserverFactory.getObserver(new ApplicationClusterTargetTypeModifyHandler(applicationId));
                        ConfigurationManagerAgentService.removeDomainListener(clusterTargetObserver);
                        removeApplicationFromXml(applicationId);
                        // Only an application with an absolute path leaves the map. Any other
                        // entry stays and ends in INSTALLED at 406.
                        if (deploymentInformation.isAbsolutePath()) {
                            applications.remove(applicationId);
                        }

                        if (deploymentInformation.getDeploymentDescription().isStagingMode()) {
                            // The staging directory of an application is its ID under the domain
                            // staging directory.
                            String stagingAppDirPath = JeusEnvironment.currentDomain().getStagingDirectoryPath() + File.separator + applicationId;
                            File stagingAppDir = new File(stagingAppDirPath);

                            if (stagingAppDir.exists()) {
                              stagingAppDir.delete();
                            }
                        }

                        // The auto-redeploy task is unset before the deployment plan mapping is
                        // dropped.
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
                        // The plan name is cleared even when removing the plan mapping threw.
                        deploymentInformation.getDeploymentDescription().setDeploymentPlanName(null);
                        // INSTALLED is the final status of a full undeploy and is set only after
                        // the configuration and plan cleanup above.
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
                    // The graceful-redeploy branch puts back the path, plan, graceful-redeploy
                    // flag and installed flag saved for the old application.
                    String oldDeploymentPlan = deploymentInformation.getOldDeploymentPlan();

                    deploymentInformation.setApplicationPath(oldApplicationPath);
                    deploymentInformation.getDeploymentDescription().setDeploymentPlanName(oldDeploymentPlan);
                    deploymentInformation.setSupportGracefulRedeploy(deploymentInformation.isOldSupportGracefulRedeploy());
                    deploymentInformation.setInstalled(deploymentInformation.isOldInstalled());

                    boolean shouldRollbackDeploymentPlan = false;

                    // Modify the domain configuration to redirect application path after
                    // undeploying
                    if (JeusAppProperties.PERSISTENT_DEPLOY && doesApplicationExist(applicationId)) {
                        try {
                            // The configuration lock is requested before the editing domain tree
                            // is read and changed.
                            configurationManagerMBean.tryLock();
                            DomainType domainType = (DomainType) configurationManagerMBean.getEditingDomainType();
                            DeployedApplicationsType deployedApplicationsType = domainType.getDeployedApplications();
                            if (deployedApplicationsType != null) {
                                List<DeployedApplicationType> deployedApplicationTypeList = deployedApplicationsType.getDeployedApplication();
                                for (DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
                                    if (deployedApplicationType.getId().equals(applicationId)) {
                                        deployedApplicationType.setPath(oldApplicationPath);

                                        String newDeploymentPlan = null;
                                        assert deployedApplicationType.isSetOptions();
                                        if (deployedApplicationType.getOptions().isSetPlan()) {
                                            newDeploymentPlan = deployedApplicationType.getOptions().getPlan();
                                        }

                                        // A rollback is needed whenever the two plans differ, with
                                        // null treated as its own value. An old null with a new
                                        // plan "p" gives true, and null with null gives false.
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

                            // The change list always names the application path entry. The
                            // deployment plan entry is added only when the plan was rolled back.
                            List<String> changeList = new ArrayList<String>();
                            changeList.add(QueryFactory.getApplicationPath(applicationId));
                            if (shouldRollbackDeploymentPlan) {
                                changeList.add(QueryFactory.getDeploymentPlan(applicationId));
                            }

                            // A false result from the XML update is only logged, and the undeploy
                            // result stays successful.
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
                            // A configuration failure keeps the result successful but replaces its
                            // message, so the caller learns that the configuration was not
                            // written.
                            deploymentResult.setMessage("An exception occurred while writing XML. This application will be not deployed when the target servers restart.");
                        }
                    }

                    unsetAutoRedeployTask(deploymentInformation);

                    try {
                        if (deploymentInformation.getDeploymentDescription().getDeploymentPlanName() != null) {
                            deploymentPlanManagementService.removeApplicationDeploymentPlanApplied(deploymentInformation.getDeploymentDescription().getDeploymentPlanName(), applicationId);
                        }

                        // The old plan is registered again as applied to this application.
                        if (oldDeploymentPlan != null) {
                            deploymentPlanManagementService.addApplicationDeploymentPlanApplied(oldDeploymentPlan, applicationId);
                        }
                    } catch (DeploymentPlanManagementException deploymentPlanManagementException) {
                        if (logger.isLoggable(JeusMessage_Server._364_LEVEL)) {
                            logger.log(JeusMessage_Deploy._364_LEVEL, JeusMessage_Deploy._364, deploymentPlanManagementException);
                        }
                    }

                    deploymentInformation.getDeploymentDescription().setDeploymentPlanName(oldDeploymentPlan);
                    // After a graceful-redeploy undeploy, the remaining old application is marked
                    // RUNNING, whatever its state was before.
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNDISTRIBUTING, DASApplicationStatus.RUNNING);
                } else {
                    // otherwise restore the previous state
                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.UNDISTRIBUTING, prevState);
                }

                break;
            default:
                // Any state other than DISTRIBUTED, DEPLOYED or RUNNING cannot be undeployed.
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._316, applicationId, "undeploy"));
        }
        return deploymentResult;
    }

}
