package jeus.management.j2ee;

import javax.management.ObjectName;

/**
 * Base of the MBeans of the server's resources (JDBC, JCA, JTA). A resource is registered below
 * the server MBean it is given at construction.
 */
public abstract class J2EEResource extends J2EEManagedObjectSupport {
	public static final String[] parentKeyMap = { "J2EEServer" };

	protected J2EEResource(ObjectName parent) {
		parentObjectName = parent;
	}
}
