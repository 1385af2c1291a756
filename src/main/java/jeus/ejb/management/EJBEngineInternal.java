package jeus.ejb.management;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.ejb.EJBEngine;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;

/**
 * The MBean of the server's EJB engine (j2eeType JeusService, jeusType EJBEngine), registered
 * below the server MBean when the engine starts.
 */
public class EJBEngineInternal extends J2EEManagedObject {
	private EJBEngineInternal() {
	}

	public static J2EEManagedObject createMBean(String name, ObjectName parent, EJBEngine engine)
			throws InstanceAlreadyExistsException {
		return new EJBEngineInternal().createMBean(name, "JeusService", parent, new String[] { "J2EEServer" }, "EJBEngine");
	}

	@Override
	protected String initPermissionName() {
		return MBeanServerInvocationHandler.newProxyInstance(mbs, parentObjectName, J2EEManagedObjectMBean.class, false)
				.getPermissionName() + ".EJBEngine";
	}
}
