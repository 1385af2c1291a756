package jeus.management.j2ee;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

/**
 * The MBean of an enterprise application (EAR), below the server MBean. Versions deployed side by
 * side in a graceful redeployment are told apart by their packaged time.
 */
public class J2EEApplication extends J2EEDeployedObject {
	public static J2EEManagedObject createMBean(String name, String packagedTime, ObjectName parent)
			throws InstanceAlreadyExistsException {
		return new J2EEApplication().createMBean(name, packagedTime, "J2EEApplication", parent,
				new String[] { "J2EEServer" }, null);
	}
}
