package jeus.server.service.internal;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.util.JeusException;

/**
 * Base of the services that bind the resources of the domain configuration into the server's
 * naming at boot and unbind them at shutdown. Each server binds its own copy: the bindings are
 * not replicated, and bind over what an earlier run of the server left.
 */
public abstract class ResourceBindingService extends JEUSService implements ResourceBindingServiceMBean, JeusLifeCycleService {
	private boolean startOnBoot = true;
	private final List<String> bound = new ArrayList<String>();

	/**
	 * The objects to bind by export name.
	 */
	protected abstract Map<String, Object> getBindings() throws Exception;

	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
		createMBean(srvName, "JeusService", parent, new String[] { "J2EEServer" }, getServiceName());
	}

	protected String initPermissionName() throws JMXManagerException {
		J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		return parent.getPermissionName() + "." + getJeusType() + "." + myNameString;
	}

	public String getServiceName() {
		return getClass().getSimpleName();
	}

	private static InitialContext context() throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("jeus.jndi.jns.replicatebindings", "false");
		env.put("jeus.jndi.jns.forcedbindings", "true");
		return new InitialContext(env);
	}

	public synchronized void startService() throws JeusException {
		try {
			InitialContext ctx = context();
			for (Map.Entry<String, Object> binding : getBindings().entrySet()) {
				ctx.bind(binding.getKey(), binding.getValue());
				bound.add(binding.getKey());
			}
		} catch (Exception e) {
			throw new JeusException(getServiceName() + " failed to bind its resources", e);
		}
	}

	/**
	 * Names that fail to unbind are left; the others are still unbound.
	 */
	public synchronized void stopService() throws JeusException {
		NamingException failure = null;
		try {
			InitialContext ctx = context();
			for (String name : bound) {
				try {
					ctx.unbind(name);
				} catch (NamingException e) {
					failure = e;
				}
			}
		} catch (NamingException e) {
			failure = e;
		}
		bound.clear();
		if (failure != null) throw new JeusException(getServiceName() + " failed to unbind its resources", failure);
	}

	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}
}
