package jeus.connector.management;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEModule;

/**
 * The MBean of a resource adapter module: standalone below the server, or below its
 * application. The module's ResourceAdapter MBean is registered below it.
 */
public class ResourceAdapterModuleInternal extends J2EEModule {
	public static ResourceAdapterModuleInternal createMBean(String name, ObjectName parent)
			throws InstanceAlreadyExistsException {
		return (ResourceAdapterModuleInternal) new ResourceAdapterModuleInternal().createMBean(name,
				"ResourceAdapterModule", parent, parentKeyMap, null);
	}
}
