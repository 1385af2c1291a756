package jeus.management.j2ee;

/**
 * The MBean of a deployed application or module.
 */
public interface J2EEDeployedObjectMBean extends J2EEManagedObjectMBean, StateManageable {
	String getdeploymentDescriptor() throws Exception;

	void undeploy() throws Exception;

	/** Whether the application or module has been undeployed: its modules may then be undeployed. */
	boolean isUndeployed();
}
