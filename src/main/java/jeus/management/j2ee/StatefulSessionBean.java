/*
 * Registers a stateful session bean's MBean by handing a fresh instance, the type
 * StatefulSessionBean and the caller's name, time, parent and statistics listener to EJB's shared
 * createMBean.
 */
package jeus.management.j2ee;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.statistics.StatisticListener;

/**
 * The MBean of a stateful session bean.
 */
public class StatefulSessionBean extends EJB {
	public static J2EEManagedObject createMBean(String beanName, String applicationTime, ObjectName parent,
			StatisticListener container) throws InstanceAlreadyExistsException {
		return createMBean(new StatefulSessionBean(), "StatefulSessionBean", beanName, applicationTime, parent, container);
	}
}
