/*
 * Binds the server's naming server to the service life cycle and answers naming queries from
 * management tools. startService exports the naming server built from the JNDI settings of the
 * server descriptor, and stopService unexports the one that getJNSServer returns for a null
 * descriptor. Queries either read this server's local directory service or go through an internal
 * initial context. The java: namespace listing runs with one component's names pushed onto the
 * execution context.
 */
package jeus.server.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.jndi.JNSContextFactory;
import jeus.jndi.jns.common.JNDIUtil;
import jeus.jndi.jns.common.JeusNameClassPair;
import jeus.jndi.jns.local.DirService;
import jeus.jndi.jns.local.JNDILocalClient;
import jeus.jndi.jns.local.JNDILocalInfo;
import jeus.jndi.jns.server.JNSServer;
import jeus.jndi.jns.url.java.JavaURLContext;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.util.ExecutionContext;
import jeus.util.JeusException;

/**
 * Starts the server's naming server on its base listener at boot and stops it at shutdown, and
 * lets management tools read the server's naming.
 */
public class JNDIResourceService extends JEUSService implements JNDIResourceServiceMBean, JeusLifeCycleService {
	/**
	 * The single instance; createMBean registers through it.
	 */
	private static final JNDIResourceService instance = new JNDIResourceService();

	private boolean startOnBoot = true;

	public static JNDIResourceService getInstance() {
		return instance;
	}

	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
		instance.createMBean(srvName, J2EE_TYPE, parent, new String[] { "J2EEServer" }, JEUS_TYPE);
	}

	protected String initPermissionName() throws JMXManagerException {
		// Nests the service's permission name under the parent MBean's name: a parent named "p"
		// gives "p.", then the jeus type, a dot and this object's name.
		J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		return parent.getPermissionName() + "." + getJeusType() + "." + myNameString;
	}

	public String getServiceName() {
		return JEUS_TYPE;
	}

	public void startService() throws JeusException {
		try {
			// The naming server is built from the server descriptor's JNDI settings; an
			// IOException from export becomes a JeusException.
			JNSServer.getJNSServer(JEUSConfigurationRoot.getInstance().getServerDescriptor().getJNDIServerDescriptor()).export();
		} catch (IOException e) {
			throw new JeusException("Starting the naming server failed", e);
		}
	}

	public void stopService() throws JeusException {
		try {
			// Looks the naming server up with a null descriptor; a NamingException from unexport
			// becomes a JeusException.
			JNSServer.getJNSServer(null).unexport();
		} catch (NamingException e) {
			throw new JeusException("Stopping the naming server failed", e);
		}
	}

	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}

	private static DirService localDirService() {
		// The directory service of this server's local naming client, used by both local queries.
		return JNDILocalClient.getInstance(null).getDirService();
	}

	public JNDILocalInfo localList(String name) throws NamingException {
		try {
			// Any failure, whatever its type, reaches the caller as a NamingException built by
			// JNDIUtil.
			return new JNDILocalInfo(name, localDirService().localList(name, false).getList());
		} catch (Exception e) {
			throw JNDIUtil.makeNamingException(e);
		}
	}

	public JeusNameClassPair localLookup(String name) throws NamingException {
		DirService dirService = localDirService();
		// Reads the local binding repository directly, under the key that the directory service
		// derives from the name. A missing binding becomes NameNotFoundException instead of null.
		Object obj = dirService.getLocalBindingRepository().get(dirService.getKey(name));
		if (obj == null) throw new NameNotFoundException(name + " is not bound in this server");
		// The pair records the runtime class name of the bound object.
		return new JeusNameClassPair(name, obj.getClass().getName(), obj, true);
	}

	public Object getJndiInfo(String name) throws NamingException {
		// A fresh empty environment on each call.
		return JNSContextFactory.getInternalInitialContext(new Hashtable(), false).lookup(name);
	}

	public List<JeusNameClassPair> getJndiListInfo(String name) throws NamingException {
		return toList(JNSContextFactory.getInternalInitialContext(new Hashtable(), false).list(name));
	}

	/**
	 * componentId is the application, module and component names joined by "/" (as many as the
	 * namespace needs); the host, type and instance of the component name one instance of it,
	 * and this server keeps one namespace per component.
	 */
	public List<JeusNameClassPair> getJavaNamespaceJndiList(String name, String componentHost, String componentId,
			String componentType, String instanceID) throws NamingException {
		// For example, "app/mod/comp" sets the application, module and component names, while
		// "app" sets only the application name. Parts after the third are ignored.
		String[] ids = componentId.split("/");
		String[] keys = { ExecutionContext.APPLICATION_NAME, ExecutionContext.MODULE_NAME, ExecutionContext.COMPONENT_NAME };
		Map<String, Object> scope = new HashMap<String, Object>();
		for (int i = 0; i < ids.length && i < keys.length; i++) {
			scope.put(keys[i], ids[i]);
		}
		// The scope is pushed so that the listing runs with the component's names in the execution
		// context. It is popped in finally, so the thread's context is restored even when list
		// throws.
		ExecutionContext.push(scope);
		try {
			return toList(new JavaURLContext(new Hashtable()).list(name));
		} finally {
			ExecutionContext.pop();
		}
	}

	private static List<JeusNameClassPair> toList(NamingEnumeration e) throws NamingException {
		List<JeusNameClassPair> list = new ArrayList<JeusNameClassPair>();
		// Drains the whole enumeration into a list in the order it yields the elements.
		while (e.hasMore()) {
			list.add((JeusNameClassPair) e.next());
		}
		return list;
	}
}
