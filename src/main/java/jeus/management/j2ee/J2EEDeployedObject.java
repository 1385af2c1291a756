package jeus.management.j2ee;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.util.JeusRuntimeException;

/**
 * The MBean of a deployed application or module: its state and operations are those of its
 * deployer. It also turns the Java security permissions that the application's descriptor
 * grants, written in policy file syntax, into permissions.
 */
public abstract class J2EEDeployedObject extends J2EEManagedObjectSupport implements J2EEDeployedObjectMBean {
	private static final Pattern PERMISSION = Pattern
			.compile("permission\\s+([\\w.$]+)\\s*(?:\"([^\"]*)\")?\\s*(?:,\\s*\"([^\"]*)\")?[^;]*;");

	protected volatile AbstractDeployer deployer;

	public void setDeployer(AbstractDeployer deployer) {
		this.deployer = deployer;
	}

	public MBeanServer getMbs() {
		return mbs;
	}

	@Override
	protected String initPermissionName() {
		return MBeanServerInvocationHandler.newProxyInstance(mbs, parentObjectName, J2EEManagedObjectMBean.class, false)
				.getPermissionName() + "." + getJ2EEType() + "." + myNameString;
	}

	/**
	 * A module packaged in a web module, such as the EJBs of a WAR.
	 */
	public boolean isEmbedded() {
		return parentObjectName != null && "WebModule".equals(parentObjectName.getKeyProperty("j2eeType"));
	}

	public int getstate() {
		ApplicationState state = deployer.getState();
		switch (state) {
		case DISTRIBUTING:
		case STARTING:
			return STARTING;
		case RUNNING:
			return RUNNING;
		case RETIRING:
		case STOPPING:
		case UNDISTRIBUTING:
			return STOPPING;
		default:
			return STOPPED;
		}
	}

	public void startRecursive() throws Exception {
		deployer.start();
	}

	public void undeploy() throws Exception {
		deployer.undistribute();
	}

	public boolean isUndeployed() {
		return deployer.isUndeployed();
	}

	public String getdeploymentDescriptor() throws Exception {
		return deployer.getdeploymentDescriptor();
	}

	/**
	 * The children whose state can be managed, such as the modules of an application.
	 */
	public ObjectName[] getStateManageableChildren() throws Exception {
		List<ObjectName> result = new ArrayList<ObjectName>();
		for (ObjectName child : children.toArray(new ObjectName[0])) {
			if (mbs.isRegistered(child) && mbs.isInstanceOf(child, StateManageable.class.getName())) {
				result.add(child);
			}
		}
		return result.toArray(new ObjectName[result.size()]);
	}

	public static Object[] getDummyParam() {
		return new Object[0];
	}

	public static String[] getDummySignature() {
		return new String[0];
	}

	/**
	 * Adds the permissions of a policy file style spec, such as
	 * <code>grant { permission java.io.FilePermission "/tmp/-", "read"; };</code>, to the list,
	 * as {class, name, actions}; getPermissions resolves them.
	 */
	public void addDescPermission(String spec, List list) {
		Matcher m = PERMISSION.matcher(spec);
		while (m.find()) {
			list.add(new String[] { m.group(1), m.group(2), m.group(3) });
		}
	}

	public PermissionCollection getPermissions(String spec) {
		return getPermissions(spec, Thread.currentThread().getContextClassLoader());
	}

	/**
	 * The permissions a spec grants; none for a null spec.
	 */
	public PermissionCollection getPermissions(String spec, ClassLoader loader) {
		List<String[]> list = new ArrayList<String[]>();
		if (spec != null) {
			addDescPermission(spec, list);
		}
		return getPermissions(list, loader);
	}

	public PermissionCollection getPermissions(List list, ClassLoader loader) {
		Permissions permissions = new Permissions();
		for (Object o : list) {
			permissions.add(makePermission((String[]) o, loader));
		}
		return permissions;
	}

	private static Permission makePermission(String[] entry, ClassLoader loader) {
		try {
			Class<?> type = Class.forName(entry[0], true, loader);
			if (entry[1] == null) {
				return (Permission) type.getConstructor().newInstance();
			}
			if (entry[2] == null) {
				try {
					return (Permission) type.getConstructor(String.class).newInstance(entry[1]);
				} catch (NoSuchMethodException e) {
					// only the two-argument form exists
				}
			}
			Constructor<?> c = type.getConstructor(String.class, String.class);
			return (Permission) c.newInstance(entry[1], entry[2]);
		} catch (Exception e) {
			throw new JeusRuntimeException("Cannot make the permission " + entry[0] + " " + entry[1], e);
		}
	}

	/**
	 * Adds the permissions of from to to; either may be null.
	 */
	public static void addPermission(PermissionCollection to, PermissionCollection from) {
		if (to == null || from == null) {
			return;
		}
		for (Enumeration<Permission> e = from.elements(); e.hasMoreElements();) {
			to.add(e.nextElement());
		}
	}
}
