package jeus.management.j2ee;

import javax.management.ObjectName;

/**
 * What every server MBean shows: its object name, its types, the permission name its
 * operations are checked against, and the children registered under it.
 */
public interface J2EEManagedObjectMBean {
	ObjectName getObjectName();

	String getJ2EEType();

	String getJeusType();

	String getPermissionName();

	void addChild(ObjectName child);

	void removeChild(ObjectName child);
}
