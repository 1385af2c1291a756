package jeus.deploy.deployer;

import javax.management.ObjectName;

import jeus.management.j2ee.J2EEApplication;

/**
 * Makes the deployer of an EAR with its J2EEApplication MBean under the server's MBean. An EAR is
 * always top level, so it has no representative MBean, and both versions of a graceful
 * redeployment get their MBeans the same way, told apart by the packaged time.
 */
public class EARDeployerFactory implements DeployerFactory {
	@Override
	public AbstractDeployer createDeployer(String name, String packagedTime, ObjectName parent, ObjectName representative,
			boolean isRedeploy) throws Exception {
		J2EEApplication mbean = (J2EEApplication) J2EEApplication.createMBean(name, packagedTime, parent);
		EARDeployer deployer = new EARDeployer(mbean);
		mbean.setDeployer(deployer);
		return deployer;
	}
}
