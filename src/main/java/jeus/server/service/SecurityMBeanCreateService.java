/*
 * A singleton registered as an MBean of jeusType SecurityService under the J2EEServer parent key.
 * Its getters read the security domains installed in this server.
 */
package jeus.server.service;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.security.base.Domain;
import jeus.security.spi.SecurityInstaller;

/**
 * Creates the server's security MBean at boot, below the server MBean.
 */
public class SecurityMBeanCreateService extends JEUSService implements SecurityMBeanCreateServiceMBean {
	private static final SecurityMBeanCreateService instance = new SecurityMBeanCreateService();

	public static SecurityMBeanCreateService getInstance() {
		return instance;
	}

	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
		createMBean(srvName, "JeusService", parent, new String[] { "J2EEServer" }, "SecurityService");
	}

	protected String initPermissionName() throws JMXManagerException {
		// Reads the parent MBean's permission name through a proxy, so the parent must already be
		// registered. A parent name P yields P, then the jeus type, then this MBean's name, joined
		// by dots.
		J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		return parent.getPermissionName() + "." + getJeusType() + "." + myNameString;
	}

	public String[] getSecurityDomainNames() {
		return Domain.getDomainNames();
	}

	public String getDefaultSecurityDomainName() {
		return SecurityInstaller.getDefaultDomainName();
	}
}
