package jeus.server.service.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.enterprise.deploy.shared.ModuleType;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.DeployToServerTask;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.JeusRedeploymentException;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.server.JeusEnvironment;
import jeus.server.admin.ManagedServerManager;
import jeus.server.config.util.QueryFactory;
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
import jeus.util.properties.JeusAppProperties;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DeployedApplicationsType;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * A class used for domain service. It contains methods of JSR-88's
 * DeploymentManager and DeploymentStatus and related methods.
 */

public class DomainApplicationManagementService extends JEUSService implements
  DomainApplicationManagementServiceMBean, JeusLifeCycleService,
  FilenameFilter {
    private ResourcePermission redeployPermission;

    /**
     * Holds deployed or distributed application informations.
     */
    private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<String, DeploymentInformation>();

    private final ConfigurationManagerMBean configurationManagerMBean = ConfigurationManager.getInstance();

    DeploymentPlanManagementService  deploymentPlanManagementService = DeploymentPlanManagementService.getInstance();

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

    /**
     * Redeploys a registered application to its target servers. The status moves to DISTRIBUTING
     * for the duration of the call. On success it ends in RUNNING or DISTRIBUTED. On failure it
     * either returns to the previous status or, after an undistribute, becomes INSTALLED.
     */
    @Override
    public DeploymentResult redeploy(String applicationId,
                                     ApplicationDeploymentDescription newDeploymentDescription) {
        // The permission check comes first, so a caller without permission changes no status.
        SecurityCommonService.checkPermissionWithRuntimeException(redeployPermission);

        DeploymentResult deploymentResult = new DeploymentResult();

        DeploymentInformation deploymentInformation = applications.get(applicationId);
        // An unknown id fails at once, without any status change.
        if (deploymentInformation == null) {
            if (logger.isLoggable(JeusMessage_Deploy._16_LEVEL))
                logger.log(JeusMessage_Deploy._16_LEVEL, JeusMessage_Deploy._16, applicationId);

            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._314, applicationId));
            return deploymentResult;
        }

        DASApplicationStatus previousState = deploymentInformation.getStatus().get();
        // Claiming DISTRIBUTING with a compare-and-set lets only one operation proceed on this
        // application. If another caller changed the status since it was read, this call fails
        // without touching anything. Every later early return must set the status back from
        // DISTRIBUTING.
        if (!deploymentInformation.checkAndSetDASApplicationStatus(previousState, DASApplicationStatus.DISTRIBUTING)) {
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._363, applicationId, previousState, DASApplicationStatus.DISTRIBUTING, "redeploy"));
            return deploymentResult;
        }

        // INSTALLED is checked only after the claim. So this branch must restore the old path,
        // plan and flags and move the status back from DISTRIBUTING to INSTALLED.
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

        // A path is written back to the XML only when it differs from the DAS path and is not a
        // directory.
        if (!orignalApplicationPath.equals(applicationPath)) {
            if (!appFile.isDirectory())
                editPathInXml = true;
        }

        boolean editPlanInXml = false;
        String deploymentPlanName = newDeploymentDescription.getDeploymentPlanName();
        // A named plan must already be installed. Otherwise the status is returned to its previous
        // value and nothing else is changed.
        if (deploymentPlanName != null) {
            if (!DeploymentPlanManagementService.getInstance().isDeploymentPlanInstalled(deploymentPlanName)) {
                if (logger.isLoggable(JeusMessage_Deploy._202_LEVEL)) {
                    logger.log(JeusMessage_Deploy._202_LEVEL, JeusMessage_Deploy._202, deploymentPlanName);
                }
                deploymentResult.setSuccessful(false);
                deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._345, deploymentPlanName));
                deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,previousState);
                return deploymentResult;
            }
            // A plan change is recorded in the XML only when the name differs from the current
            // plan.
            if (!deploymentPlanName.equals(originalDeploymentDescription.getDeploymentPlanName())) {
                editPlanInXml = true;
            }
        }

        // The current path, plan and graceful flag are saved here, before anything below changes
        // them, so that every rollback branch can restore them from the old values.
        deploymentInformation.setOldApplicationPath(orignalApplicationPath);
        if (originalDeploymentDescription != null) {
            deploymentInformation.setOldDeploymentPlan(originalDeploymentDescription.getDeploymentPlanName());
        }

        deploymentInformation.setOldSupportGracefulRedeploy(deploymentInformation.isSupportGracefulRedeploy());


        if (appFile.isDirectory()) {
            if (originalDeploymentDescription.isStagingMode()) {
                // The archive goes under the staging directory in a folder named by the
                // application id. For example, id "app1", directory "web" and type WAR give
                // <staging>/app1/web.war.
                String compressFileName = JeusEnvironment.currentDomain().getStagingDirectoryPath()
                        + File.separator + applicationId + File.separator +appFile.getName();
                if (newDeploymentDescription.getApplicationPath() != null) {
                    // The archive name was already taken from the original directory's name, so a
                    // new source path changes what is zipped but not the archive's file name.
                    appFile = new File(newDeploymentDescription.getApplicationPath());
                }

                JeusModuleType appType = originalDeploymentDescription.getApplicationType();

                // A missing or unlisted module type cannot be given an archive extension, so the
                // redeploy fails and the status is restored.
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
                // For a directory outside staging mode, the given path is used as is, and a
                // changed path is also stored for the XML update.
                String applicationPathToOption = newDeploymentDescription.getApplicationPath();
                if (applicationPathToOption != null) {
                    newDeploymentDescription.setDASApplicationPath(applicationPathToOption);
                    if (!applicationPath.equals(applicationPathToOption)) {
                        editPathInXml = true;
                        deploymentInformation.setApplicationPath(applicationPathToOption);
                    }

                }
            }
            //detect whether the new application supports graceful redeployment
            if (newDeploymentDescription.getDASApplicationPath() != null) {
                boolean isGracefulRedeployUsed = checkGracefulRedeploymentSupport(newDeploymentDescription.getDASApplicationPath());
                if (!isGracefulRedeployUsed) {
                    deploymentInformation.setSupportGracefulRedeploy(false);
                } else {
                    deploymentInformation.setSupportGracefulRedeploy(true);
                }
            }
        }

        // A redeploy is refused when the old version supported graceful redeployment and the new
        // one does not, unless a normal redeployment is forced. All saved values and the previous
        // status are restored.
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


        // When the request gives no DAS path, the currently stored application path is used.
        if (newDeploymentDescription.getDASApplicationPath() == null || newDeploymentDescription.getDASApplicationPath().isEmpty()) {
            newDeploymentDescription.setDASApplicationPath(deploymentInformation.getApplicationPath());
        }
        // These settings always come from the original description. A redeploy request cannot
        // change them.
        newDeploymentDescription.setApplicationName(originalDeploymentDescription.getApplicationName());
        newDeploymentDescription.setApplicationType(originalDeploymentDescription.getApplicationType());
        newDeploymentDescription.setSecurityDomainName(originalDeploymentDescription.getSecurityDomainName());
        newDeploymentDescription.setClassLoading(originalDeploymentDescription.getClassLoading());
        newDeploymentDescription.setFastDeploy(originalDeploymentDescription.isFastDeploy());
        newDeploymentDescription.setKeepGenerated(originalDeploymentDescription.isKeepGenerated());
        newDeploymentDescription.setAutoRedeployInterval(originalDeploymentDescription.getAutoRedeployInterval());
        newDeploymentDescription.setShared(originalDeploymentDescription.isShared());
        newDeploymentDescription.setContextPath(originalDeploymentDescription.getContextPath());


        // When no plan is named, the original plan is carried over.
        if (deploymentPlanName == null && originalDeploymentDescription.getDeploymentPlanName() != null) {
            newDeploymentDescription.setDeploymentPlanName(originalDeploymentDescription.getDeploymentPlanName());
        }

        // DISTRIBUTED has no break. It marks the description distribute-only and then runs the
        // same server loop as DEPLOYED, RUNNING and STARTING. Any other state ends in the default
        // branch as a failure.
        switch (previousState) {
            case DISTRIBUTED:
                newDeploymentDescription.setDistributeOnlyOnRedeploy(true);
            case DEPLOYED:
            case RUNNING:
            case STARTING:
                //If there is no Problem with graceful redeploy.
                List<String> targetServers = getTargetServers(deploymentInformation);
                // The latch counts one per target server and is handed to each scheduled task.
                // Servers that are down count it down immediately, so they are never waited on.
                CountDownLatch deploymentLatch = new CountDownLatch(targetServers.size());
                ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
                for (String target : targetServers) {
                    if (!ManagedServerManager.isServiceUp(target)) {
                        deploymentLatch.countDown();
                        // If every target is down, the latch reaches zero here and the result is
                        // marked successful with no server contacted.
                        if (deploymentLatch.getCount() == 0)  {
                            deploymentResult.setMessage(JeusMessageBundles.getMessage(JeusMessage_Deploy._343));
                            deploymentResult.setSuccessful(true);
                        }
                        continue;
                    }
                    managedThreadPool.schedule(new DeployToServerTask(target,
                            "redeploy", newDeploymentDescription, SecurityCommonService.getCurrentSubject(), deploymentLatch, deploymentResult));
                }

                try {
                    // An interrupt is only logged. The method then goes on with whatever each task
                    // has recorded in the result so far.
                    deploymentLatch.await();
                } catch (InterruptedException e) {
                    logger.log(Level.FINE,
                            "exception occurred during waiting to CountDownLatch",
                            e);
                }

                if (deploymentResult.isSuccessful()) {
                    // Locking on this service keeps concurrent redeploys from editing the domain
                    // XML at the same time.
                    synchronized (this) {
                        // The XML is written only when the path or plan changed and persistent
                        // deployment is enabled.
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

                                    // The change list names exactly the entries edited above, so
                                    // only those are reported to updateToXML.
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
                                    // A failed XML write changes only the message. The result
                                    // stays successful because the servers were already
                                    // redeployed.
                                    deploymentResult.setMessage("An exception occurred while writing XML. This application will be not deployed when the target servers restart.");
                                }
                            }
                        }
                    }

                    // The new description replaces the stored one only after the servers
                    // succeeded.
                    deploymentInformation.setDeploymentDescription(newDeploymentDescription);

                    // A distribute-only redeploy ends in DISTRIBUTED. Every other success ends in
                    // RUNNING, whatever the state was before, including DEPLOYED or STARTING.
                    if(newDeploymentDescription.isDistributeOnlyOnRedeploy()){
                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,DASApplicationStatus.DISTRIBUTED);
                        originalDeploymentDescription.setOnlyDistribute(true);
                    }else{
                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,DASApplicationStatus.RUNNING);
                    }

                    // The auto-redeploy task is recreated so it follows the new description's
                    // interval.
                    unsetAutoRedeployTask(deploymentInformation);
                    setAutoRedeployTask(newDeploymentDescription, deploymentInformation);

                    //deploymentPlanService REMOVE / ADD
                    try {
                        // The plan bookkeeping removes the old link before adding the new one. A
                        // failure here is only logged and does not change the result.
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

                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,previousState);
                        break;
                    }

                    // failBeforeUndeploy ends up true only when the map is non-empty and every
                    // recorded exception is a JeusRedeploymentException. For example, one
                    // JeusRedeploymentException followed by one other exception gives false. An
                    // empty map also gives false.
                    Map<String, Throwable> exceptions = deploymentResult.getException();
                    boolean failBeforeUndeploy = false;
                    for (Throwable t : exceptions.values()) {
                        if (!(t instanceof JeusRedeploymentException)) {
                            failBeforeUndeploy = false;
                            break;
                        }
                        failBeforeUndeploy = true;
                    }

                    if (failBeforeUndeploy) {
                        //resetting done
                        deploymentInformation.setApplicationPath(deploymentInformation.getOldApplicationPath());
                        deploymentInformation.getDeploymentDescription().setDeploymentPlanName(deploymentInformation.getOldDeploymentPlan());
                        deploymentInformation.setSupportGracefulRedeploy(deploymentInformation.isOldSupportGracefulRedeploy());
                        deploymentInformation.setInstalled(deploymentInformation.isOldInstalled());

                        deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,previousState);

                        break;
                    }


                    // Servers that reported failure are dropped from the list. Only the remaining
                    // servers are sent an undistribute.
                    Map<String, String> failedServers = deploymentResult.getFailedTargetResult();
                    for (String failedServer : failedServers.keySet()) {
                        targetServers.remove(failedServer);
                    }

                    // This is a fresh latch sized to the shortened list. Each undistribute task
                    // gets its own throwaway DeploymentResult, so its outcome never changes the
                    // result returned to the caller.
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

                    // On a failed redeploy that is not rolled back, the plan is unlinked and the
                    // status drops to INSTALLED.
                    deploymentInformation.getDeploymentDescription().setDeploymentPlanName(null);

                    deploymentInformation.checkAndSetDASApplicationStatus(DASApplicationStatus.DISTRIBUTING,DASApplicationStatus.INSTALLED);

                    // After a failed redeploy the entry stays registered as INSTALLED unless its
                    // path is absolute, in which case it is removed from the map.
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


}
