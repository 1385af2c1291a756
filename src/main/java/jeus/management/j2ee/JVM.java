/*
 * Exposes the server's virtual machine as an MBean through one shared instance that the server
 * registers under its own name below the server MBean; each getter reads system properties, the
 * current server context or the system info provider when called, so nothing is cached.
 */
package jeus.management.j2ee;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.sysinfo.SystemInfoProvider;
import jeus.server.JeusEnvironment;
import jeus.server.JeusJVMInfo;
import jeus.server.service.JEUSService;

/**
 * The virtual machine of the server, registered at boot as the server MBean's JVM child under the
 * server's name.
 */
public class JVM extends JEUSService implements JVMMBean {
	private static final JVM instance = new JVM();

	public static JVM getInstance() {
		return instance;
	}

	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
		createMBean(srvName, "JVM", parent, null, null);
	}

	/**
	 * Asks the parent MBean, through a proxy on parentObjectName, for its permission name and
	 * appends ".JVM", so the parent must already be registered.
	 */
	protected String initPermissionName() throws JMXManagerException {
		J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		return parent.getPermissionName() + ".JVM";
	}

	public String getjavaVersion() {
		return System.getProperty("java.version");
	}

	public String getjavaVendor() {
		return System.getProperty("java.vendor");
	}

	public String getnode() {
		return JeusEnvironment.currentServerContext().getLocalHostName();
	}

	public JeusJVMInfo getJeusJVMInfo() {
		return SystemInfoProvider.getInstance().getJeusJVMInfo();
	}
}
