package jeus.management.j2ee;

import java.security.Permission;

import jeus.security.util.PermissionMaker;

/**
 * Base of the MBeans of resources, deployed objects and the parts of engines, whose statistics
 * are read under the "getstats" action of their permission name.
 */
public abstract class J2EEManagedObjectSupport extends J2EEManagedObject {
	protected Permission getstatsPermission;

	@Override
	protected void makePermissions() {
		super.makePermissions();
		getstatsPermission = PermissionMaker.makeResourcePermission(permissionName, "getstats");
	}
}
