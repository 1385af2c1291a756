package jeus.deploy.deployer;

import javax.management.ObjectName;

import jeus.management.j2ee.EJBModule;

/**
 * Makes the deployer of an EJB module with its EJBModule MBean under the parent's MBean (the
 * server, or the EAR for a module in it). The EJB engine registers it when it starts.
 */
public class EJBModuleDeployerFactory implements DeployerFactory {
	@Override
	public AbstractDeployer createDeployer(String name, String packagedTime, ObjectName parent, ObjectName representative,
			boolean isRedeploy) throws Exception {
		EJBModule mbean = EJBModule.createMBean(name, packagedTime, parent);
		EJBModuleDeployer deployer = new EJBModuleDeployer(mbean);
		mbean.setDeployer(deployer);
		return deployer;
	}
}
