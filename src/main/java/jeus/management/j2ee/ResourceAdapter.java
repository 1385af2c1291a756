/*
 * Wraps a deployed resource adapter in an MBean and owns the JCA resource MBean made for it.
 * deploy creates that resource below this MBean's object name and deploys it; preStart needs
 * deploy first, since jcaResource is set only there; undeploy tears the resource down and then
 * unregisters this MBean.
 */
package jeus.management.j2ee;

import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.resource.ResourceException;

import jeus.connector.management.JCAResourceInternal;
import jeus.connector.metadata.ManagedResourceAdapterInfo;
import jeus.util.JeusRuntimeException;

/**
 * The MBean of the resource adapter of a RAR module. Deploying it registers the JCA resource of
 * the adapter below it, which deploys the adapter's connection factories.
 */
public class ResourceAdapter extends J2EEManagedObjectSupport {
	private static final String[] parentKeyMap = { "ResourceAdapterModule", "J2EEApplication", "J2EEServer" };

	private final ManagedResourceAdapterInfo raInfo;
	private final javax.resource.spi.ResourceAdapter resourceAdapter;
	private final ClassLoader loader;
	private final boolean standalone;
	private JCAResourceInternal jcaResource;

	private ResourceAdapter(ManagedResourceAdapterInfo raInfo, javax.resource.spi.ResourceAdapter resourceAdapter,
			ClassLoader loader, boolean standalone) {
		this.raInfo = raInfo;
		this.resourceAdapter = resourceAdapter;
		this.loader = loader;
		this.standalone = standalone;
	}

	public static J2EEManagedObject createMBean(ManagedResourceAdapterInfo raInfo, ObjectName parent,
			javax.resource.spi.ResourceAdapter resourceAdapter, ClassLoader loader, boolean standalone) {
		// A standalone adapter is named after its application, one inside an application after its
		// module; any failure, a duplicate name included, is rethrown unchecked as
		// JeusRuntimeException.
		try {
			return new ResourceAdapter(raInfo, resourceAdapter, loader, standalone).createMBean(
					standalone ? raInfo.getAppName() : raInfo.getModuleName(), "ResourceAdapter", parent, parentKeyMap, null);
		} catch (Exception e) {
			throw new JeusRuntimeException(e);
		}
	}

	@Override
	protected String initPermissionName() {
		// The permission name extends the parent's with ".ResourceAdapter." and this MBean's name.
		return MBeanServerInvocationHandler.newProxyInstance(mbs, parentObjectName, J2EEManagedObjectMBean.class, false)
				.getPermissionName() + ".ResourceAdapter." + myNameString;
	}

	public void deploy() throws ResourceException {
		jcaResource = (JCAResourceInternal) JCAResourceInternal.createMBean(raInfo, myObjectName, resourceAdapter, loader,
				standalone);
		jcaResource.deploy();
	}

	public void preStart() throws Exception {
		jcaResource.preStart();
	}

	/**
	 * Undeploys the JCA resource and unregisters this MBean.
	 */
	public void undeploy() {
		// jcaResource is still null when deploy never ran or failed before assigning it; this
		// MBean is unregistered either way.
		if (jcaResource != null) {
			jcaResource.undeploy();
		}
		destroyMBean();
	}

	public JCAResourceInternal getJcaResourceInstance() {
		return jcaResource;
	}
}
