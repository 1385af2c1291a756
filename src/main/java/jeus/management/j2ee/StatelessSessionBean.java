/*
 * Registers a stateless session bean's MBean by handing a fresh instance, the type
 * StatelessSessionBean and the caller's name, time, parent and statistics listener to EJB's shared
 * createMBean.
 */
package jeus.management.j2ee;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.statistics.StatisticListener;

/**
 * The MBean of a stateless session bean.
 */
public class StatelessSessionBean extends EJB {
	public static J2EEManagedObject createMBean(String beanName, String applicationTime, ObjectName parent,
			StatisticListener container) throws InstanceAlreadyExistsException {
		return createMBean(new StatelessSessionBean(), "StatelessSessionBean", beanName, applicationTime, parent, container);
	}
}
