/*
 * Declares the JMX management interface for server-level deployment. It covers lifecycle
 * operations that take an ApplicationDeploymentDescription, and queries for application
 * information, state and TargetModuleIDs. Its constants supply the type names and the parent key
 * list that ServerDeploymentService.createMBean passes when registering.
 */
package jeus.server.service.internal;

import java.util.Collection;

import javax.enterprise.deploy.spi.TargetModuleID;

import jeus.deploy.ServerDeploymentResult;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.DeployedApplicationInformation;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.server.service.JEUSServiceMBean;

public interface ServerDeploymentServiceMBean extends JEUSServiceMBean {

  /**
   * Passed as the J2EE type when the service registers its MBean. JEUS_TYPE is passed as the JEUS
   * type and is also what getJeusType returns.
   */
  String J2EE_TYPE = "JeusService";
  String JEUS_TYPE = "ServerDeploymentService";

  /**
   * Parent key names handed to createMBean together with the parent ObjectName.
   */
  String[] parentKeyMap = {"J2EEServer"};

  void deploy(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception;

  /**
   * The implementation throws ApplicationAlreadyExistsException when a deployer already exists for
   * the description.
   */
  ServerDeploymentResult distribute(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception;

  void stop(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception;

  void start(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception;

  void undeploy(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception;

  /**
   * Returns whatever String DeploymentAdministrator.redeploy produces.
   */
  String redeploy(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception;

  Collection<DeployedApplicationInformation> getAllApplicationInformations();

  Collection<DeployedApplicationInformation> getApplicationInformations(ApplicationDeploymentDescription description);

  /**
   * Returns null when no deployer exists for the id.
   */
  ApplicationState getApplicationState(String applicationId);

  TargetModuleID getTargetModuleID(ApplicationDeploymentDescription applicationDeploymentDescription);

  Collection<TargetModuleID> getAvailableModules(JeusModuleType moduleType) throws Exception;

  Collection<TargetModuleID> getNonRunningModules(JeusModuleType moduleType) throws Exception;

  /**
   * method to get Running Modules.
   * @param moduleType JeusModuleType of the modules to return.
   * */
  Collection<TargetModuleID> getRunningModules(JeusModuleType moduleType) throws Exception;
}
