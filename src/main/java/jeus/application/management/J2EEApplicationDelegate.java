package jeus.application.management;

import jeus.management.j2ee.J2EEApplication;
import jeus.management.j2ee.J2EEDeployedObject;

/**
 * The MBean that stays registered under an application's name, without a packaged time, across
 * graceful redeployments; it answers for the MBean of the application version in service.
 */
public class J2EEApplicationDelegate extends J2EEDeployedObject {
	private volatile J2EEApplication realMBean;

	public void setRealMBeanReference(J2EEApplication realMBean) {
		this.realMBean = realMBean;
	}

	@Override
	public int getstate() {
		return realMBean.getstate();
	}

	@Override
	public void startRecursive() throws Exception {
		realMBean.startRecursive();
	}

	@Override
	public void undeploy() throws Exception {
		realMBean.undeploy();
	}

	@Override
	public String getdeploymentDescriptor() throws Exception {
		return realMBean.getdeploymentDescriptor();
	}
}
