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
import java.util.logging.Level;
import javax.management.MalformedObjectNameException;
import javax.xml.bind.JAXBException;
import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.ApplicationAlreadyExistsException;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.util.AutoRedeployTask;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.server.JeusEnvironment;
import jeus.server.admin.ManagedServerManager;
import jeus.server.config.ConfigurationChange;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.util.ScheduledExecutor;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusAppProperties;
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

/**
 * Holds the DAS registry of applications keyed by application ID. When persistent deploy is on, it
 * mirrors that registry in the domain XML's deployed-applications list.
 */
public class DomainApplicationManagementService extends JEUSService implements DomainApplicationManagementServiceMBean, JeusLifeCycleService, FilenameFilter {
    private static final jeus.util.logging.JeusLogger logger = (JeusLogger) jeus.util.logging.JeusLogger.getLogger("jeus.deploy");

    private ResourcePermission appInfoPermission;
    private ResourcePermission uninstallPermission;
    private final ConcurrentMap<String, DeploymentInformation> applications = new ConcurrentHashMap<>();
    private final ConfigurationManagerMBean configurationManagerMBean = ConfigurationManager.getInstance();
    private static final ScheduledExecutor timer = ScheduledExecutor.getInstance();

    @Override
    public DeploymentResult uninstallAllApplications() {
        // The permission check throws before any application, file or XML entry is touched.
        SecurityCommonService.checkPermissionWithRuntimeException(uninstallPermission);

        DeploymentResult deploymentResult = new DeploymentResult();
        deploymentResult.setSuccessful(true);
        List<String> successList = new ArrayList<>();
        for (DeploymentInformation deploymentInformation : applications.values()) {
            String applicationId = deploymentInformation.getApplicationID();
            DASApplicationStatus status = (DASApplicationStatus) deploymentInformation.getStatus().get();
            // Only UNINSTALLING, INSTALLED or DEPLOYED applications may be uninstalled. Any other
            // status is reported as a failure for that ID, and the application stays in the map.
            if (status != DASApplicationStatus.UNINSTALLING && status != DASApplicationStatus.INSTALLED && status != DASApplicationStatus.DEPLOYED) {
                deploymentResult.setSuccessful(false);
                deploymentResult.setFailedTargetResult(applicationId, jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._327, status));
                continue;
            }
            try {
                // A failure to update the domain XML is only logged. File deletion still goes
                // ahead, and the application can still be counted as a success below.
                removeApplicationFromXml(applicationId);
            } catch (Exception e) {
                if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._57_LEVEL)) {
                    logger.log(jeus.util.message.JeusMessage_Deploy._57_LEVEL, jeus.util.message.JeusMessage_Deploy._57, e);
                }
            }
            // Installed applications have their copies under the application and upload
            // directories deleted. Absolute-path applications keep their files and count as
            // successes. Anything else is a failure.
            if (deploymentInformation.isInstalled()) {
                String appRepositoryPath = JeusEnvironment.currentDomain().getAppDirPath();
                // For example, an application directory "/domain/apps" and ID "foo" give
                // "/domain/apps/foo"; the upload path is built the same way.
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
                    // Successes are also stored through setFailedTargetResult as per-application
                    // messages. Only setSuccessful(false) marks the overall result as failed.
                    deploymentResult.setFailedTargetResult(applicationId, jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._328, applicationId));
                } catch (IOException e) {
                    logger.log(Level.FINE, "exception occurred delete application file", e);
                    deploymentResult.setSuccessful(false);
                    deploymentResult.setFailedTargetResult(applicationId, jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._329, e.getMessage()));
                }
            } else if (deploymentInformation.isAbsolutePath()) {
                successList.add(applicationId);
                deploymentResult.setFailedTargetResult(applicationId, jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._330, applicationId));
            } else {
                deploymentResult.setSuccessful(false);
                deploymentResult.setFailedTargetResult(applicationId, jeus.util.message.JeusMessageBundles.getMessage(jeus.util.message.JeusMessage_Deploy._331, applicationId));
            }
        }
        if (!successList.isEmpty()) {
            // Only when every registered application succeeded is the map cleared outright.
            // Otherwise just the successful IDs are removed, and the failed ones stay registered
            // so a later call can retry them.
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

    @Override
    public List<ApplicationDeploymentDescription> getApplicationsStatusToServer(List<ApplicationDeploymentDescription> distributedApplicationList) {
        SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);
        // The returned list holds the same description objects that were passed in, with their
        // onlyDistribute flag updated in place.
        List<ApplicationDeploymentDescription> onlyDistributeList = new ArrayList<>();
        for (ApplicationDeploymentDescription applicationDeploymentDescription : distributedApplicationList) {
            String applicationId = applicationDeploymentDescription.getApplicationId();

            // Every incoming application ID is expected to be registered in applications.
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

    @Override
    public List<ApplicationDeploymentDescription> getApplicationsStatusToServer(String serverName, List<ApplicationDeploymentDescription> applicationList, List<ApplicationDeploymentDescription> failedApplicationList) {
        SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

        List<ApplicationDeploymentDescription> applicationListInDAS = new ArrayList<>();
        for (DeploymentInformation deploymentInformation : applications.values()) {
            // get application information in DAS.
            String applicationId = deploymentInformation.getApplicationID();
            ApplicationDeploymentDescription applicationDeploymentDescription = deploymentInformation.getDeploymentDescription();
            // An application without a deployment description is reported through a bare
            // description that carries only its ID.
            if (applicationDeploymentDescription == null) {
                applicationDeploymentDescription = new ApplicationDeploymentDescription();
                applicationDeploymentDescription.setApplicationId(applicationId);
            }

            // an installed-only application that the server still holds is to be undeployed there.
            if (deploymentInformation.getStatus().get() == DASApplicationStatus.INSTALLED) {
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
                for (String clusterName : clusterNames) {
                    // This takes all cluster members, not only alive ones, unlike
                    // getTargetServers.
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

            applicationListInDAS.add(applicationDeploymentDescription);
        }
        return applicationListInDAS;
    }

    private List<String> getTargetServers(DeploymentInformation deploymentInformation) {
        List<String> targetServers = new ArrayList<>();
        // An all-target deploy uses the alive servers of the whole domain. Named server targets
        // are added whether or not they are alive, while clusters add only their alive members. A
        // server named both directly and through a cluster appears twice.
        if (deploymentInformation.isAllTargetDeploy()) {
            targetServers.addAll(ManagedServerManager.aliveServerNamesInDomain());
        } else {
            Set<String> serverTargets = deploymentInformation.getServerTargets();
            Set<String> clusterTargets = deploymentInformation.getClusterTargets();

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

    private void setAutoRedeployTask(ApplicationDeploymentDescription deploymentDescription, DeploymentInformation deploymentInformation) {
        long autoRedeployInterval = deploymentDescription.getAutoRedeployInterval();
        // An interval of zero or less disables auto-redeploy. A failure while scheduling is logged
        // and does not affect the application.
        if (autoRedeployInterval > 0) {
            try {
                AutoRedeployTask autoRedeployTask = new AutoRedeployTask(deploymentInformation);
                autoRedeployTask.setModifiedTime();

                // The interval is used both as the first delay and as the delay between runs.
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

    private void unsetAutoRedeployTask(DeploymentInformation deploymentInformation) {
        AutoRedeployTask autoRedeployTask = deploymentInformation.getAutoRedeployTask();
        // This is a no-op when no task is set. The reference is cleared after cancelling so a
        // later setAutoRedeployTask starts from an empty slot.
        if (autoRedeployTask != null) {
            autoRedeployTask.cancel();
            deploymentInformation.setAutoRedeployTask(null);
            if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._227_LEVEL)) {
                logger.log(jeus.util.message.JeusMessage_Deploy._227_LEVEL, jeus.util.message.JeusMessage_Deploy._227, deploymentInformation.getApplicationID());
            }
        }
    }

    /**
     * Synchronized so that the existence check and the edit of the domain type happen as one step
     * for this instance. The same applies to removeApplicationFromXml.
     */
    private synchronized void writeApplicationToXML(DeploymentInformation deploymentInformation) throws IOException, JAXBException, ApplicationAlreadyExistsException, InterruptedException, MalformedObjectNameException {
        // The write happens only when persistent deploy is on and the ID is not yet in the domain
        // descriptor. An ID that is already there is skipped without any message.
        if (JeusAppProperties.PERSISTENT_DEPLOY && !doesApplicationExist(deploymentInformation.getApplicationID())) {
            ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();

            // The configuration lock is taken before the editing copy of the domain is read and
            // changed.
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
            // The element is added to the list before its fields are filled. Every field is set
            // before updateToXML saves it.
            deployedAppTypeList.add(deployedAppType);
            deployedAppType.setId(deploymentInformation.getApplicationID());
            deployedAppType.setPath(deploymentInformation.getApplicationPath());
            String appType = deploymentInformation.getDeploymentDescription().getApplicationType().name();
            // The enum names must match exactly. Enum valueOf throws IllegalArgumentException for
            // a name that has no match. The same holds for ClassloadingType below.
            deployedAppType.setType(ApplicationTypeType.valueOf(appType));

            ApplicationTargetsType targetsType = objectFactory.createApplicationTargetsType();
            Set<String> serverTargets = deploymentInformation.getServerTargets();
            Set<String> clusterTargets = deploymentInformation.getClusterTargets();
            // An all-target deploy records only the all-target marker. Server targets, cluster
            // targets and the virtual host are written only for explicit targets.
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
                        // The virtual host, when set, is attached to every server target and every
                        // cluster target.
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
            // A null or empty security domain name is left out of the options.
            if (dd.getSecurityDomainName() != null && !dd.getSecurityDomainName().isEmpty()) {
                optionsType.setSecurityDomainName(dd.getSecurityDomainName());
            }

            long autoRedeploy = dd.getAutoRedeployInterval();
            // The auto-redeploy interval is written only when it is positive, matching the rule in
            // setAutoRedeployTask.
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

            List<String> changeList = new ArrayList<>();
            changeList.add(QueryFactory.getDeployedApplicationList());
            // For example, ID "foo" gives the description "distribute application [foo]".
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

    private synchronized void removeApplicationFromXml(String applicationId) throws IOException, JAXBException, InterruptedException, MalformedObjectNameException {
        if (JeusAppProperties.PERSISTENT_DEPLOY && doesApplicationExist(applicationId)) {

            configurationManagerMBean.tryLock();
            DomainType domainType = (DomainType) configurationManagerMBean.getEditingDomainType();
            DeployedApplicationsType deployedApplicationsType = domainType.getDeployedApplications();
            List<DeployedApplicationType> deployedApplicationTypeList = deployedApplicationsType.getDeployedApplication();
            // The loop walks an unmodifiable view of the same list it removes from. The break
            // right after the removal is what keeps the iterator from seeing the changed list and
            // throwing ConcurrentModificationException, so keep it if the loop is reworked.
            List<DeployedApplicationType> tempList = Collections.unmodifiableList(deployedApplicationTypeList);
            for (DeployedApplicationType deployedApplicationType : tempList) {
                if (deployedApplicationType.getId().equals(applicationId)) {
                    deployedApplicationTypeList.remove(deployedApplicationType);
                    break;
                }
            }

            // When the last application is removed, the deployed-applications element is set to
            // null rather than left empty. writeApplicationToXML recreates it when it finds null.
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

    private boolean doesApplicationExist(String applicationName) throws NullPointerException {
        JEUSConfigurationRoot root = JEUSConfigurationRoot.getInstance();
        JEUSDomainDescriptor domainDesc = root.getDomainDescriptor();
        return domainDesc.doesApplicationExist(applicationName);
    }

    private boolean updateToXML(DomainType domainType, String description, List<String> changeList) {
        try {
            if (description != null && !description.isEmpty()) {
                // A null or empty description leaves the domain's existing description unchanged.
                domainType.setDescription(description);
            }

            configurationManagerMBean.saveDomainType(domainType, changeList);
            Map<ConfigurationType, ConfigurationChange> changeConfigResultMap = configurationManagerMBean.activate();

            // Child change results are only logged, and only at FINE.
            ConfigurationChange configurationChange = changeConfigResultMap.get(ConfigurationType.DOMAIN_TYPE);
            List<ConfigurationChange> childChanges = configurationChange.getChildChanges();
            if (!childChanges.isEmpty() && logger.isLoggable(Level.FINE)) {
                for (ConfigurationChange childChange : childChanges) {
                    logger.log(childChange.getResult().toString());
                    logger.log(childChange.getDetails());
                }
            }
            // True is returned once activate returns. Only ConfigurationException yields false;
            // any other exception propagates to the caller.
            return true;
        } catch (ConfigurationException e) {
            if (logger.isLoggable(jeus.util.message.JeusMessage_Deploy._55_LEVEL)) {
                logger.log(jeus.util.message.JeusMessage_Deploy._55_LEVEL, jeus.util.message.JeusMessage_Deploy._55, e);
            }
        }

        return false;
    }
}
