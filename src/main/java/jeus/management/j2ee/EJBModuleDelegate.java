package jeus.management.j2ee;

/**
 * The MBean that stays registered under an EJB module's name, without a packaged time, across
 * graceful redeployments; it answers for the MBean of the module version in service.
 */
public class EJBModuleDelegate extends J2EEDeployedObject {
	private volatile EJBModule realMBean;

	public void setRealMBeanReference(EJBModule realMBean) {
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
