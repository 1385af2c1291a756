package jeus.management.j2ee;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

/**
 * The MBean of the server's transaction manager, registered below the server MBean once the
 * transaction manager is up.
 */
public class JTAResource extends J2EEResource {
	private JTAResource(ObjectName parent) {
		super(parent);
	}

	public static J2EEManagedObject createMBean(String name, ObjectName parent) throws InstanceAlreadyExistsException {
		return new JTAResource(parent).createMBean(name, "JTAResource", parent, parentKeyMap, null);
	}

	@Override
	protected String initPermissionName() {
		return MBeanServerInvocationHandler.newProxyInstance(mbs, parentObjectName, J2EEManagedObjectMBean.class, false)
				.getPermissionName() + ".JTAResource";
	}
}
