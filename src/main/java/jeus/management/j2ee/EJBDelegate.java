package jeus.management.j2ee;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

/**
 * The MBean that stays registered under a bean's name, below its module's representative MBean,
 * across graceful redeployments; its statistics are those of the bean version in service.
 */
public class EJBDelegate extends EJB {
	private volatile EJB realMBean;

	public EJBDelegate(ObjectName parent) {
		parentObjectName = parent;
	}

	public void setRealMBeanRef(EJB realMBean) {
		this.realMBean = realMBean;
	}

	@Override
	public Stats getstats() {
		return realMBean.getstats();
	}
}
