package jeus.deploy.deployer;

import javax.management.ObjectName;

/**
 * Makes the deployer of one kind of application or module, together with its management MBean.
 * The EJB and web engines register theirs with DeploymentAdministrator when they start.
 */
public interface DeployerFactory {
	/**
	 * @param name            application or module name
	 * @param packagedTime    packaged time of the version, or null without graceful redeployment
	 * @param parent          MBean of the parent: the server, or the EAR for a module in it
	 * @param representative  MBean that stays registered across graceful redeployments, or null
	 * @param isRedeploy      the deployer is the new version of a graceful redeployment
	 */
	AbstractDeployer createDeployer(String name, String packagedTime, ObjectName parent, ObjectName representative,
			boolean isRedeploy) throws Exception;
}
