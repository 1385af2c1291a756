package jeus.server.service;

import java.io.IOException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObject;

/**
 * A service with an MBean, registered by the server at boot under the parent its parent type
 * names: 0 none, 1 the domain MBean, 2 the server MBean (the default).
 */
public abstract class JEUSService extends J2EEManagedObject implements JEUSServiceMBean {
	private int parentType = 2;

	public int getParentType() {
		return parentType;
	}

	protected void setParentType(int parentType) {
		this.parentType = parentType;
	}

	/**
	 * Registers the service's MBean for the server srvName under parent.
	 */
	public abstract void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException, IOException;
}
