package jeus.management.j2ee;

import jeus.server.JeusJVMInfo;

/**
 * The MBean of the Java virtual machine a server runs in, below the server MBean.
 */
public interface JVMMBean extends J2EEManagedObjectMBean {
	String getjavaVersion();

	String getjavaVendor();

	/**
	 * The host the virtual machine runs on.
	 */
	String getnode();

	/**
	 * The server, version, licence, system and virtual machine details of this process.
	 */
	JeusJVMInfo getJeusJVMInfo();
}
