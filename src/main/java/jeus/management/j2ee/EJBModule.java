package jeus.management.j2ee;

import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.ejb.embeddable.StandaloneEJBContainer;

/**
 * The MBean of an EJB module. A module run by an embeddable EJB container knows that container.
 */
public class EJBModule extends J2EEModule {
	private final StandaloneEJBContainer ejbEmbedContainer;

	public EJBModule() {
		this(null, null);
	}

	public EJBModule(ObjectName parent, StandaloneEJBContainer container) {
		parentObjectName = parent;
		ejbEmbedContainer = container;
	}

	public static EJBModule createMBean(String name, String packagedTime, ObjectName parent)
			throws InstanceAlreadyExistsException {
		return (EJBModule) new EJBModule().createMBean(name, packagedTime, "EJBModule", parent, parentKeyMap, null);
	}

	public StandaloneEJBContainer getEjbEmbedContainer() {
		return ejbEmbedContainer;
	}

	/**
	 * The web modules registered below this module, which publish its EJBs as web services.
	 */
	public List<ObjectName> getWebserviceModules() {
		List<ObjectName> modules = new ArrayList<ObjectName>();
		for (ObjectName child : children.toArray(new ObjectName[0])) {
			if ("WebModule".equals(child.getKeyProperty("j2eeType"))) {
				modules.add(child);
			}
		}
		return modules;
	}
}
