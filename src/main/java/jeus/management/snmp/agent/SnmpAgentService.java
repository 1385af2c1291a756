/*
 * Creates and registers the MBean of type JeusService and jeusType SnmpAgent under the given
 * parent, and derives its permission name from the parent's.
 */
package jeus.management.snmp.agent;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;

/**
 * The MBean that stands for a server's SNMP agent under the server's MBean
 * (j2eeType=JeusService, jeusType=SnmpAgent).
 */
public class SnmpAgentService extends J2EEManagedObject {
	public static final String JEUS_TYPE = "SnmpAgent";

	public static J2EEManagedObject createMBean(String jmxManagerId, ObjectName parentMBean, SnmpAgent agent)
			throws InstanceAlreadyExistsException {
		return new SnmpAgentService().createMBean(jmxManagerId, "JeusService", parentMBean, null, JEUS_TYPE);
	}

	@Override
	protected String initPermissionName() {
		// Without a parent the permission name is "SnmpAgent." plus this MBean's name. With a
		// parent, the parent's permission name, read through a proxy of the parent MBean, is put
		// in front, e.g. parent P and name N give "P.SnmpAgent.N".
		if (parentObjectName == null) {
			return JEUS_TYPE + "." + myNameString;
		}
		J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		return parent.getPermissionName() + "." + JEUS_TYPE + "." + myNameString;
	}
}
