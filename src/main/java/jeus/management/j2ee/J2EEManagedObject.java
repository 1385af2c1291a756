package jeus.management.j2ee;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import jeus.management.JMXManagerException;
import jeus.management.enterprise.agent.MEJBUtility;
import jeus.security.base.SecurityCommonService;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.properties.JeusJMXPropertyValues;

/**
 * Base of the server's MBeans. createMBean registers the object in the server's MBeanServer under
 * a JEUS object name made of its types, the JMX manager (the server), the keys it takes from its
 * parent and its name, then adds it to its parent's children. Unregistering it unregisters its
 * children and removes it from its parent. Subclasses name the permission their operations are
 * checked against.
 */
public abstract class J2EEManagedObject extends NotificationBroadcasterSupport
		implements J2EEManagedObjectMBean, MBeanRegistration {
	protected MBeanServer mbs;
	protected ObjectName myObjectName;
	protected String myNameString;
	protected ObjectName parentObjectName;
	protected String permissionName;

	private String j2eeType;
	private String jeusType;
	protected final Vector<ObjectName> children = new Vector<ObjectName>();
	private final AtomicLong sequence = new AtomicLong();

	public J2EEManagedObject createMBean(String name, String j2eeType, ObjectName parent, String[] parentKeys,
			String jeusType) throws InstanceAlreadyExistsException {
		return createMBean(name, null, j2eeType, parent, parentKeys, jeusType);
	}

	/**
	 * @param packagedTime the packaged time of the application version this MBean belongs to, put
	 *                     under the "pkgtime" key; null for none
	 * @param parentKeys   keys copied from the parent's name: a key naming the
	 *                     parent's own type takes the parent's name
	 */
	public J2EEManagedObject createMBean(String name, String packagedTime, String j2eeType, ObjectName parent,
			String[] parentKeys, String jeusType) throws InstanceAlreadyExistsException {
		mbs = JeusJMXPropertyValues.mBeanServer;
		if (mbs == null) {
			throw new JeusRuntimeException(JeusMessage_JMX.JMX_13);
		}
		myNameString = name;
		parentObjectName = parent;
		this.j2eeType = j2eeType;
		this.jeusType = jeusType;

		Hashtable<String, String> prop = new Hashtable<String, String>();
		prop.put("j2eeType", j2eeType);
		if (jeusType != null) {
			prop.put("jeusType", jeusType);
		}
		prop.put("JMXManager", JeusJMXPropertyValues.getJMXManagerName());
		prop.put("name", name);
		if (packagedTime != null) {
			prop.put("pkgtime", packagedTime);
		}
		if (parent != null && parentKeys != null) {
			for (String key : parentKeys) {
				putParentKey(prop, parent, key);
			}
		}
		setAdditionalNameProperties(prop);

		try {
			myObjectName = new ObjectName("JEUS", prop);
			permissionName = initPermissionName();
			makePermissions();
			mbs.registerMBean(this, myObjectName);
		} catch (InstanceAlreadyExistsException e) {
			throw e;
		} catch (Exception e) {
			throw new JeusRuntimeException("Registering the MBean " + myObjectName + " failed", e);
		}
		return this;
	}

	private static String parentTypeKey(ObjectName parent) {
		String type = parent.getKeyProperty("j2eeType");
		return "JeusService".equals(type) ? parent.getKeyProperty("jeusType") : type;
	}

	private static void putParentKey(Map prop, ObjectName parent, String key) {
		String value = key.equals(parentTypeKey(parent)) ? parent.getKeyProperty("name") : parent.getKeyProperty(key);
		if (value != null && !prop.containsKey(key)) {
			prop.put(key, value);
		}
	}

	/**
	 * Adds keys to the object name. By default the MBean carries its parent's name under the
	 * parent's type, for example J2EEServer=s1 below the server s1.
	 */
	protected void setAdditionalNameProperties(Map prop) {
		if (parentObjectName != null) {
			String key = parentTypeKey(parentObjectName);
			if (key != null) {
				putParentKey(prop, parentObjectName, key);
			}
		}
	}

	/**
	 * Called before registration, once the name, parent and MBeanServer are set.
	 */
	protected abstract String initPermissionName() throws JMXManagerException;

	/**
	 * Hook that builds the permissions the operations check, from permissionName.
	 */
	protected void makePermissions() {
	}

	/**
	 * Hook called once registration is over, whether it succeeded or not.
	 */
	protected void postCreation(boolean registrationDone) throws Exception {
	}

	/**
	 * Unregisters the MBean, which also unregisters its children and removes it from its parent.
	 * Does nothing when it is not registered.
	 */
	public void destroyMBean() {
		if (mbs == null || myObjectName == null) {
			return;
		}
		try {
			mbs.unregisterMBean(myObjectName);
		} catch (InstanceNotFoundException e) {
			// already gone
		} catch (Exception e) {
			throw new JeusRuntimeException(e);
		}
	}

	public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
		return name;
	}

	public void postRegister(Boolean registrationDone) {
		if (registrationDone.booleanValue() && parentObjectName != null && mbs.isRegistered(parentObjectName)) {
			updateParent(true);
		}
		try {
			postCreation(registrationDone.booleanValue());
		} catch (Exception e) {
			throw new JeusRuntimeException(e);
		}
	}

	public void preDeregister() throws Exception {
		for (ObjectName child : children.toArray(new ObjectName[0])) {
			if (mbs.isRegistered(child)) {
				mbs.unregisterMBean(child);
			}
		}
	}

	public void postDeregister() {
		if (parentObjectName != null && mbs.isRegistered(parentObjectName)) {
			updateParent(false);
		}
	}

	/** Adds this MBean to its parent's children or removes it, as the server code (J2EEServer asks for it). */
	private void updateParent(boolean add) {
		J2EEManagedObjectMBean parent = MBeanServerInvocationHandler.newProxyInstance(mbs, parentObjectName,
				J2EEManagedObjectMBean.class, false);
		SecurityCommonService.loginCodeSubjectWithRuntimeException();
		try {
			if (add)
				parent.addChild(myObjectName);
			else
				parent.removeChild(myObjectName);
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	public void sendNotification(String type, String message, Object userData) {
		sendNotification(new J2eeNotificationImpl(type, myObjectName, sequence.incrementAndGet(), message, userData));
	}

	public static MEJBUtility getMEJBUtility() throws JMXManagerException {
		return MEJBUtility.getMEJBUtility();
	}

	public ObjectName getObjectName() {
		return myObjectName;
	}

	public String getJ2EEType() {
		return j2eeType;
	}

	public String getJeusType() {
		return jeusType;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public void addChild(ObjectName child) {
		children.add(child);
	}

	public void removeChild(ObjectName child) {
		children.remove(child);
	}
}
