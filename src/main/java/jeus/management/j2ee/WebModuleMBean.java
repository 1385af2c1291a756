package jeus.management.j2ee;

/**
 * The MBean of a web module.
 */
public interface WebModuleMBean extends J2EEDeployedObjectMBean {
	boolean isIsolatedClassloading();

	String getContextName();

	/**
	 * Reloads the module's classes; false when the reload failed.
	 */
	boolean reload();
}
