package jeus.server.service.internal;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;

import jeus.deploy.ApplicationFileInfo;
import jeus.deploy.DeploymentInformation;
import jeus.deploy.DeploymentResult;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.DeployedApplicationInformation;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.server.service.JEUSServiceMBean;

/**
 * Management interface for the domain's applications, covering lookup, deployment lifecycle
 * operations, server status queries and JSR-88 module queries.
 */
public interface DomainApplicationManagementServiceMBean extends JEUSServiceMBean {

    /**
     * Get application info in the working set.
     * 
     * @param applicationName
     * @param isName
     *            if true name base search, false type base search
     * @return
     */
    DeploymentInformation getApplicationInfo(String applicationName, boolean isName);

    /**
     * get application info in the deploy record.
     *
     * @param applicationName app name or uuid.
     * @param isName if true, name base search, false type base search.
     * @return
     */
    DeploymentInformation getApplication(String applicationName, boolean isName);

    /**
     * Deployment information of the applications.
     * 
     * @return
     */
    Collection<DeploymentInformation> getApplications();

    /**
     * Detailed information of the deployed applications matching the given description.
     * 
     * @param description
     *            description of the applications to look up
     * @return
     */
    Collection<DeployedApplicationInformation> getDetailedApplicationInformation(ApplicationDeploymentDescription description);

    ////////////////////
    // - deployment - //
    ////////////////////

    /**
     * Before install apply,We check application install possible,and , if first deployment(app not exist),set uuid
     *
     * @param appName
     * @param firstDeploy
     */
    boolean prepareInstall(String appName, boolean firstDeploy);

    /**
     * firstDeploy, the deployment result (deploymentstatus, id)
     *
     * @param appName
     * @return deployment result
     */
    DeploymentResult install(String appName, String uuid, boolean firstDeploy);

    /**
     * distribute
     */
    DeploymentResult distribute(String appName, ApplicationDeploymentDescription description);

    /**
     * Same operation as the two-argument distribute, with the checksum behaviour chosen explicitly
     * through isChecksum.
     */
    DeploymentResult distribute(String appName, ApplicationDeploymentDescription description, boolean isChecksum);

    /**
     * start
     *
     * @param appName
     * @return deployment result
     */
    DeploymentResult startApplication(String appName, ApplicationDeploymentDescription description);

    /**
     * deploy
     *
     * @param appName
     * @return deployment result
     */
    DeploymentResult deploy(String appName, ApplicationDeploymentDescription description);

    /**
     * Same operation as the two-argument deploy, with the checksum behaviour chosen explicitly
     * through isChecksum.
     */
    DeploymentResult deploy(String appName, ApplicationDeploymentDescription description, boolean isChecksum);

    /**
     * redeploy
     */
    DeploymentResult redeploy(final String appName, ApplicationDeploymentDescription description);

    /**
     * stop
     *
     * @param appName
     * @return deployment result
     */
    DeploymentResult stopApplication(String appName, ApplicationDeploymentDescription description);

    /**
     * undistribute
     */
    DeploymentResult undistribute(String appName, ApplicationDeploymentDescription description);

    /**
     * undeploy
     *
     * @param appName
     * @return deployment result
     */
    DeploymentResult undeploy(String appName, ApplicationDeploymentDescription description);

    /**
     * Add Application Target
     */
    DeploymentResult addApplicationTarget(String appName, ApplicationDeploymentDescription description);

    /**
     * Remove Application Target
     */
    DeploymentResult removeApplicationTarget(String appName, ApplicationDeploymentDescription description);

    /**
     * Prepare uninstall
     * 
     * @param appName
     */
    void prepareUninstall(String appName);

    /**
     * uninstall
     * 
     * @param appName
     * @return deployment result
     */
    DeploymentResult uninstall(String appName);

    /**
     * Uninstall all applications in the working set.
     * 
     * @return
     */
    DeploymentResult uninstallAllApplications();

    /////////////////////////
    // - other function -  //
    /////////////////////////

    /**
     * Get Current Applications Status To Server
     * 
     * @param infoList
     * @return
     */
    List<ApplicationDeploymentDescription> getApplicationsStatusToServer(List<ApplicationDeploymentDescription> infoList);

    /**
     * Variant for one named server that takes the server's own applications and its cluster's
     * applications as separate lists.
     */
    List<ApplicationDeploymentDescription> getApplicationsStatusToServer(String serverName,
            List<ApplicationDeploymentDescription> serverApps,
            List<ApplicationDeploymentDescription> clusterApps);

    /**
     * Set Retry To application to deploy
     * 
     * @param applicationName
     */
    void setRetryToDeployApplication(String applicationName);

    /**
     * Compares the local application information with the working set to find what must be downloaded.
     * 
     * @param localApplicationCheckStatusMap
     *            ApplicationCheckStatus map of the local server to download.
     * @return List of ApplicationDeploymentDescription to download, unregister, and remove files.
     */

    List<ApplicationDeploymentDescription> getDownloadableApplication(Map<String, ApplicationFileInfo> localApplicationCheckStatusMap);

    /**
     * Looks up TargetModuleIDs by module name and signals lookup failure with
     * JeusDeploymentException.
     */
    Collection<TargetModuleID> getTargetModuleID(String moduleName) throws JeusDeploymentException;

    /**
     * The three module queries filter by module type and target array and declare plain Exception,
     * so callers must handle any checked exception.
     */
    Collection<TargetModuleID> getAvailableModules(JeusModuleType moduleType, Target[] targetList) throws Exception;

    Collection<TargetModuleID> getNonRunningModules(JeusModuleType moduleType, Target[] targetList) throws Exception;

    Collection<TargetModuleID> getRunningModules(JeusModuleType moduleType, Target[] targetList) throws Exception;

    /**
     * Interface fields are implicitly public static final, so these String constants are inlined
     * into callers at compile time, and changing one means recompiling every user.
     */
    String J2EE_TYPE = "JeusService";

    String JEUS_TYPE = "DomainApplicationManagementService";

    /**
     * Implicitly public static final; only the array reference is fixed, not its elements.
     */
    String[] parentKeyMap = new String[] {"J2EEDomain"};
}
