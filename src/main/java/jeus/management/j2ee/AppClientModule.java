/*
 * Registers an application client module's MBean below its parent, copying the parentKeyMap keys
 * from the parent's object name.
 */
package jeus.management.j2ee;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

/**
 * The MBean of an application client module.
 */
public class AppClientModule extends J2EEModule {
	public static AppClientModule createMBean(String name, ObjectName parent) throws InstanceAlreadyExistsException {
		// No packaged time is passed, so the name has no pkgtime key; an already registered name
		// throws InstanceAlreadyExistsException.
		return (AppClientModule) new AppClientModule().createMBean(name, "AppClientModule", parent, parentKeyMap, null);
	}
}
