/*
 * Exposes server-level application deployment as a JMX MBean, handing the actual work to the
 * shared DeploymentAdministrator and keeping the Server singleton's application registry in step.
 * Every public operation first checks a ResourcePermission built in makePermissions, so those
 * fields must be set before any call arrives. deploy runs distribute and then start, and each of
 * those checks its own permission too. distribute registers the description with Server, start and
 * stop flip its only-distribute flag on both the description and Server, and undeploy removes it.
 * The query methods read deployer state and shape it into DeployedApplicationInformation,
 * ApplicationState or TargetModuleID results.
 */
package jeus.server.service.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.deploy.ApplicationAlreadyExistsException;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.ServerDeploymentResult;
import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.DeployedApplicationInformation;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.management.JMXManagerException;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusEnvironment;
import jeus.server.JeusServerPermissions;
import jeus.server.Server;
import jeus.server.service.JEUSService;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;

/**
 * Server-level deployment MBean, held as a single shared instance. Every public operation checks
 * its own resource permission before doing any work.
 */
public class ServerDeploymentService extends JEUSService implements ServerDeploymentServiceMBean {

  /**
   * Built eagerly when the class loads. getInstance hands out this object, and createMBean always
   * registers it, whichever object the call arrives on.
   */
  private static final ServerDeploymentService instance = new ServerDeploymentService();

  /**
   * Shared by every instance; all deployment work and every state lookup goes through it.
   */
  private static final DeploymentAdministrator deploymentAdministrator = DeploymentAdministrator.getInstance();

  /**
   * These stay null until makePermissions runs. Six are named under the current server's
   * permission name, while redeployPermission alone uses the domain permission name, so redeploy
   * is authorised at domain level.
   */
  private ResourcePermission appInfoPermission;
  private ResourcePermission deployPermission;
  private ResourcePermission undeployPermission;
  private ResourcePermission distributePermission;
  private ResourcePermission startAppPermission;
  private ResourcePermission stopAppPermission;
  private ResourcePermission redeployPermission;

  public static ServerDeploymentService getInstance() {
    return instance;
  }

  @Override
  public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException, IOException {
    // Uses the interface's constants: J2EE_TYPE and JEUS_TYPE as the type names and parentKeyMap
    // as the parent key names.
    instance.createMBean(srvName, J2EE_TYPE, parent, parentKeyMap, JEUS_TYPE);
  }

  @Override
  protected String initPermissionName() throws JMXManagerException {
    // The name is derived from the current server's name, so the current server context must exist
    // when this runs.
    return JeusServerPermissions.getPermissionName(JeusEnvironment.currentServerContext().getServerName());
  }

  @Override
  protected void makePermissions() {
    super.makePermissions();
    appInfoPermission = PermissionMaker.makeResourcePermission(permissionName, "application-info");
    deployPermission = PermissionMaker.makeResourcePermission(permissionName, "deploy-application");
    undeployPermission = PermissionMaker.makeResourcePermission(permissionName, "undeploy-application");
    distributePermission = PermissionMaker.makeResourcePermission(permissionName, "distribute-application");
    startAppPermission = PermissionMaker.makeResourcePermission(permissionName, "start-application");
    stopAppPermission = PermissionMaker.makeResourcePermission(permissionName, "stop-application");
    redeployPermission = PermissionMaker.makeResourcePermission(JeusServerPermissions.getDomainPermissionName(), "redeploy-application");
  }

  @Override
  public String getJeusType() {
    return JEUS_TYPE;
  }

  @Override
  public void deploy(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
    // A caller needs deploy permission, and also distribute and start permission, because the two
    // calls below each check their own. The ServerDeploymentResult from distribute is dropped, and
    // if start throws, the application stays distributed and registered with Server.
    SecurityCommonService.checkPermissionWithRuntimeException(deployPermission);

    // 1. distribute application
    distribute(applicationDeploymentDescription);

    // 2. start application
    start(applicationDeploymentDescription);
  }

  @Override
  public ServerDeploymentResult distribute(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
    SecurityCommonService.checkPermissionWithRuntimeException(distributePermission);

    final String applicationId = applicationDeploymentDescription.getApplicationId();

    // 1. check state
    AbstractDeployer deployer = deploymentAdministrator.getDeployer(applicationDeploymentDescription);
    // An existing deployer means the application is already present in some state. The exception
    // message carries the id and that state, and nothing is distributed or registered.
    if (deployer != null) {
      throw new ApplicationAlreadyExistsException(JeusMessageBundles.getMessage(JeusMessage_Deploy._97, applicationId, deployer.getState()));
    }

    // 2. distribute
    deployer = deploymentAdministrator.distribute(applicationDeploymentDescription);

    // 3. create Result
    ServerDeploymentResult deploymentResult = new ServerDeploymentResult();
    deploymentResult.setSuccessful(true);

    // Name and type come from the deployer's own description, not from the argument.
    ApplicationDeploymentDescription resultDD = deployer.getApplicationDeploymentDescription();
    deploymentResult.setApplicationName(resultDD.getApplicationName());
    deploymentResult.setApplicationType(resultDD.getApplicationType());

    TargetModuleID targetModuleID = deployer.getTargetModuleID();
    deploymentResult.setTargetModuleID(targetModuleID);

    // Reached only if distribution did not throw, so Server registers the application only once a
    // deployer exists for it.
    Server server = Server.getInstance();
    server.addApplication(applicationDeploymentDescription);

    return deploymentResult;
  }


  @Override
  public void start(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
    SecurityCommonService.checkPermissionWithRuntimeException(startAppPermission);

    final String applicationId = applicationDeploymentDescription.getApplicationId();

    // The only-distribute flag is cleared on the description and on Server before the running
    // check, so it stays cleared even when that check throws.
    applicationDeploymentDescription.setOnlyDistribute(false);
    Server.getInstance().setOnlyDistributeApplication(applicationDeploymentDescription, false);

    // check server state
    if (!Server.getInstance().isRunning()) {
      // Builds the server part of the error message. For a server named server1 this is
      // "[server1]", or "[server1] in cluster[X]" when the runtime descriptor is clustered, where
      // X is the cluster type's name.
      String serverName = "[" + JeusEnvironment.getCurrentServerName() + "]";
      JEUSServerDescriptor serverDesc = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
      if (serverDesc.isClustered()) {
        serverName += " in cluster[" + serverDesc.getClusterType().getName() + "]";
      }
      throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._100, applicationId,
          serverName, Server.getInstance().getServerState()));
    }
    // Only reached while the server is running.
    deploymentAdministrator.start(applicationDeploymentDescription);
  }

  @Override
  public void stop(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
    SecurityCommonService.checkPermissionWithRuntimeException(stopAppPermission);

    // Marks the application as distributed but not started, on the description and in Server. stop
    // does not call removeApplication, so the application stays registered after stopping.
    applicationDeploymentDescription.setOnlyDistribute(true);
    Server.getInstance().setOnlyDistributeApplication(applicationDeploymentDescription, true);

    deploymentAdministrator.stop(applicationDeploymentDescription);
  }

  @Override
  public void undeploy(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
    SecurityCommonService.checkPermissionWithRuntimeException(undeployPermission);

    // Server forgets the application only after undeploy returns normally; if undeploy throws, the
    // registration stays.
    deploymentAdministrator.undeploy(applicationDeploymentDescription);

    Server server = Server.getInstance();
    server.removeApplication(applicationDeploymentDescription);
  }

  @Override
  public String redeploy(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
    // Checked against the domain-level permission rather than the server one.
    SecurityCommonService.checkPermissionWithRuntimeException(redeployPermission);

    return deploymentAdministrator.redeploy(applicationDeploymentDescription);
  }

  @Override
  public Collection<DeployedApplicationInformation> getAllApplicationInformations() {
    SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);
    // The permission is checked twice, here and again in getApplicationInformations. A new,
    // unfilled description is the filter handed to getAvailableDeployers.
    return getApplicationInformations(new ApplicationDeploymentDescription());
  }

  @Override
  public Collection<DeployedApplicationInformation> getApplicationInformations(ApplicationDeploymentDescription description) {
    SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);

    // Result
    Collection<DeployedApplicationInformation> applicationInformations = new ArrayList<>();

    // Map<String, List<AbstractDeployer>> = Map<ApplicationId, List<AbstractDeployer>>
    Map<String /*=ApplicationId*/, List<AbstractDeployer>> availableDeployers = deploymentAdministrator.getAvailableDeployers(description);
    // One result is produced per application id, in the map's iteration order. Each list must be
    // non-empty, since get(0) throws on an empty list.
    for(Map.Entry<String, List<AbstractDeployer>> entry: availableDeployers.entrySet()) {
      List<AbstractDeployer> deployers = entry.getValue();
      // first deployer
      DeployedApplicationInformation deployedApplicationInformation = deployers.get(0).createDeployedApplicationInformation();
      // other deployers
      if (deployers.size() > 1) {
        List<DeployedApplicationInformation> otherInfos = new ArrayList<>();
        // The remaining deployers are visited from the last one back to index 1. For deployers
        // [d0, d1, d2], the result holds d0's information with others [d2, d1].
        for (int i = deployers.size() - 1; i > 0; i--) {
          otherInfos.add(deployers.get(i).createDeployedApplicationInformation());
        }
        deployedApplicationInformation.setOtherApplicationInformations(otherInfos);
      }
      applicationInformations.add(deployedApplicationInformation);
    }

    return applicationInformations;
  }

  @Override
  public ApplicationState getApplicationState(String applicationId) {
    SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);
    AbstractDeployer deployer = deploymentAdministrator.getDeployer(applicationId);
    // Null means no deployer exists for the id.
    return deployer == null ? null : deployer.getState();
  }

  @Override
  public TargetModuleID getTargetModuleID(ApplicationDeploymentDescription applicationDeploymentDescription) {
    SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);
    // This method and the module queries below only add the application-info check in front of the
    // administrator's answer.
    return deploymentAdministrator.getTargetModuleID(applicationDeploymentDescription);
  }

  @Override
  public Collection<TargetModuleID> getAvailableModules(JeusModuleType moduleType) throws Exception {
    SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);
    return deploymentAdministrator.getAvailableModules(moduleType);
  }

  @Override
  public Collection<TargetModuleID> getNonRunningModules(JeusModuleType moduleType) throws Exception {
    SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);
    return deploymentAdministrator.getNonRunningModules(moduleType);
  }

  @Override
  public Collection<TargetModuleID> getRunningModules(JeusModuleType moduleType) throws Exception {
    SecurityCommonService.checkPermissionWithRuntimeException(appInfoPermission);
    return deploymentAdministrator.getRunningModules(moduleType);
  }
}
