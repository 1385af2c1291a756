package jeus.management.j2ee;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.management.j2ee.statistics.StatisticHolder;
import jeus.management.j2ee.statistics.StatisticListener;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.security.base.SecurityCommonService;

/**
 * The MBean of an enterprise bean. Its container gives it the statistics it keeps and is told
 * before they are read.
 */
public abstract class EJB extends J2EEManagedObjectSupport implements EJBMBean {
	private final StatsHolder stats = new StatsHolder();

	/**
	 * Registers the MBean of a bean below its module, with the module version's packaged time.
	 */
	protected static J2EEManagedObject createMBean(EJB mbean, String j2eeType, String beanName, String applicationTime,
			ObjectName parent, StatisticListener container) throws InstanceAlreadyExistsException {
		mbean.setStatisticListener(container);
		return mbean.createMBean(beanName, applicationTime, j2eeType, parent, parentKeyMap, null);
	}

	@Override
	protected String initPermissionName() {
		return MBeanServerInvocationHandler.newProxyInstance(mbs, parentObjectName, J2EEManagedObjectMBean.class, false)
				.getPermissionName() + "." + myNameString;
	}

	public void setStatistic(StatisticHolder statistic) {
		stats.setStatistic(statistic);
	}

	public void setStatisticListener(StatisticListener listener) {
		stats.setStatisticListener(listener);
	}

	public Stats getstats() {
		SecurityCommonService.checkPermissionWithRuntimeException(getstatsPermission);
		return stats.toValueObject();
	}
}
