package jeus.management.enterprise.agent;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.naming.Context;

import jeus.management.JMXManagerException;
import jeus.management.JeusManagementException;
import jeus.management.remote.security.JeusSecurityClientHandler;
import jeus.security.base.AnonymousSubject;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.security.spi.LoginService;
import jeus.util.ErrorMsgManager;
import jeus.util.HostInfo;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;
import jeus.util.net.NetworkConstants;

public class MEJBUtility implements MBeanServerConnection {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.management");
	private static final String JeusMBeanServerCheckerFactoryClassName = "jeus.management.enterprise.agent.JeusMBeanServerCheckerFactory";

	/**
	 * Keyed by the environment table after it has been copied and filled in, so calls with equal
	 * environments share one instance. Hashtable compares by content, so a key must not be changed
	 * after it is stored here.
	 */
	private static final ConcurrentMap<Hashtable, MEJBUtility> utilityMap = new ConcurrentHashMap<Hashtable, MEJBUtility>();

	private static MBeanServer localMBeanServer;
	private static String localMBeanServerName;

	static ClusterChecker clusterChecker;

	/**
	 * Per-thread flag set through setNotRetry. Each thread starts unset.
	 */
	private static final ThreadLocal doNotRetry = new ThreadLocal();

	private static MBeanServerCheckerFactory mbeanServerCheckerFactory;

	private AtomicBoolean isClosed = new AtomicBoolean();

	private MBeanServerChecker mbeanServerChecker;

	private MBeanServer server;

	private Hashtable jndiEnv;

	static {
		try {
			Class factoryClass = MEJBUtility.class.getClassLoader().loadClass(JeusMBeanServerCheckerFactoryClassName);
			mbeanServerCheckerFactory = (MBeanServerCheckerFactory) factoryClass.newInstance();
		} catch (Throwable th) {
			logger.log(Level.FINE, "Failed to load " + JeusMBeanServerCheckerFactoryClassName, th);
			// If load failed, use default factory.
			mbeanServerCheckerFactory = new DefaultMBeanServerCheckerFactory();
		}
	}

	private MEJBUtility(MBeanServer localServer, String localServerName, Subject subject, Hashtable jndiEnv) throws JMXManagerException {
		if (logger.isLoggable(JeusMessage_JMXRemote.JMX_1_LEVEL)) {
			logger.log(JeusMessage_JMXRemote.JMX_1_LEVEL, JeusMessage_JMXRemote.JMX_1, subject);
		}
		this.server = localServer;
		this.jndiEnv = jndiEnv;
		// The checker is created once per instance by whichever factory is current at construction
		// time.
		this.mbeanServerChecker = mbeanServerCheckerFactory.createMBeanServerChecker(localServerName, localServer, subject, jndiEnv);
	}

	public static MEJBUtility getMEJBUtility() throws JMXManagerException {
		return getMEJBUtility(null);
	}

	public static MEJBUtility getMEJBUtility(Hashtable jndiEnv) throws JMXManagerException {
		if (jndiEnv == null) {
			jndiEnv = new Hashtable();
		} else {
			// The caller's table is copied so that the entries added below never reach it, and
			// later changes by the caller cannot alter a key already in utilityMap.
			jndiEnv = new Hashtable(jndiEnv);
		}

		// Without an explicit PROVIDER_URL the loopback address is used. The normalized address is
		// always written back, so every key carries one.
		String serverAddress = HostInfo.fromServerAddress(NetworkConstants.LOCAL_LOOPBACK_ADDRESS);
		if (jndiEnv.get(Context.PROVIDER_URL) != null) {
			serverAddress = (String) jndiEnv.get(Context.PROVIDER_URL);
			serverAddress = HostInfo.fromServerAddress(serverAddress);
		}
		jndiEnv.put(Context.PROVIDER_URL, serverAddress);

		try {
			Subject loginSubject = LoginService.getCurrentSubject();
			Object credential = jndiEnv.get(Context.SECURITY_CREDENTIALS);
			// With no real login on this thread, a login is performed here, using either a
			// certificate or a principal/password pair. A credential that is neither an
			// X509Certificate nor a String fails the cast and surfaces as JMXManagerException.
			if (loginSubject == null || (loginSubject instanceof AnonymousSubject)) {
				SecurityCommonService.setDefaultSecurityClient(serverAddress);
				String username = (String) jndiEnv.get(Context.SECURITY_PRINCIPAL);
				if (credential instanceof X509Certificate) {
					loginSubject = new Subject(null, null);
					loginSubject.getPublicCredentials().add(credential);
					SecurityCommonService.loginWithRuntimeException(loginSubject, serverAddress);
				} else {
					if (username != null && credential != null) {
						loginSubject = Subject.makeSubject(username, (String) credential);
						SecurityCommonService.loginWithRuntimeException(loginSubject);
					}
				}
			} else {
				// A subject is already logged in, so a subject is only built for the environment
				// and no login is made. The certificate goes to the private credentials here, but
				// to the public ones in the branch above.
				String username = (String) jndiEnv.get(Context.SECURITY_PRINCIPAL);
				if (credential instanceof X509Certificate) {
					loginSubject = new Subject(null, null);
					loginSubject.getPrivateCredentials().add(credential);
				} else {
					if (username != null && credential != null) {
						loginSubject = Subject.makeSubject(username, (String) credential);
					}
				}
			}

			// If no subject results (no current subject, and neither a certificate nor both
			// principal and credential), Hashtable rejects the null value; like any failure in
			// this block, it becomes a JMXManagerException.
			jndiEnv.put("jeus.jndi.jns.loginsubject", loginSubject);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new JMXManagerException(e.toString());
		}

		Subject s = JeusSecurityClientHandler.putSubject(jndiEnv);
		MEJBUtility util = utilityMap.get(jndiEnv);
		if (util == null) {
			// Re-checked under the lock so that two threads with equal environments build only one
			// MEJBUtility and its checker. The unlocked get keeps the common cached path
			// lock-free.
			synchronized (utilityMap) {
				util = utilityMap.get(jndiEnv);
				if (util == null) {
					// Uses the static local server and name as they are at this moment; instances
					// already cached keep the values they were created with.
					util = new MEJBUtility(localMBeanServer, localMBeanServerName, s, jndiEnv);
					utilityMap.put(jndiEnv, util);
				}
			}
		}
		return util;
	}

	/**
	 * Delegates without checkConnection. Any handling of a closed state is left to the checker.
	 */
	public String[] getRemoteMBeanServerNames(final boolean checkConnection) throws MBSCAlreadyClosedException {
		return mbeanServerChecker.getRemoteMBeanServerNames(checkConnection);
	}

	/**
	 * Gets a MBeanServerConnection of dedicated server.
	 */
	public MBeanServerConnection getRemoteMBeanServer(String dedicatedJMXManagerName) throws JeusManagementException, MBSCAlreadyClosedException {
		checkConnection();
		return mbeanServerChecker.getRemoteMBeanServerConnection(dedicatedJMXManagerName);
	}

	/**
	 * Gets a JMXConnector of dedicated server.
	 */
	public JMXConnector getRemoteJMXConnector(String dedicatedJMXManagerName) throws MBSCAlreadyClosedException, JeusManagementException {
		checkConnection();
		return mbeanServerChecker.getRemoteJMXConnector(dedicatedJMXManagerName);
	}

	/**
	 * Finds the appropriate server using the JMXManager key property of the ObjectName.
	 */
	private MBeanServerConnection findServer(ObjectName name) throws java.io.IOException, InstanceNotFoundException {
		if (name == null) {
			throw new IllegalArgumentException("The ObjectName object is null");
		}
		String dedicatedJMXManager = name.getKeyProperty("JMXManager");
		if (dedicatedJMXManager != null) {
			return getRemoteMBeanServer(dedicatedJMXManager);
		}

		throw new InstanceNotFoundException(ErrorMsgManager.getLocalizedString(JeusMessage_JMXRemote.JMX_07));
	}

	/**
	 * Queries the dedicated server if the name has a J2EEServer or JMXManager key, otherwise all remote servers.
	 */
	public Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws java.io.IOException {
		checkConnection();

		if (name != null) {
			// The J2EEServer key wins over JMXManager when both are present. Names with neither
			// are queried on every remote server and the results merged.
			String dedicatedJMXManager = name.getKeyProperty("J2EEServer");
			if (dedicatedJMXManager == null) {
				dedicatedJMXManager = name.getKeyProperty("JMXManager");
			}
			if (dedicatedJMXManager != null) {
				MBeanServerConnection server = getRemoteMBeanServer(dedicatedJMXManager);
				return server.queryNames(name, query);
			}
		}

		// Merging into a HashSet drops a name reported by more than one server.
		HashSet<ObjectName> names = new HashSet<ObjectName>();
		Set<MBeanServerConnection> syncServerSet = Collections.synchronizedSet(mbeanServerChecker.getRemoteMBeanServers());
		Iterator<MBeanServerConnection> servers = syncServerSet.iterator();
		MBeanServerConnection mbsc;
		while (servers.hasNext()) {
			mbsc = servers.next();
			names.addAll(mbsc.queryNames(name, query));
		}
		return names;
	}

	/**
	 * @exception JeusRuntimeException No server for name can be found.
	 */
	public boolean isRegistered(ObjectName name) throws java.io.IOException {
		checkConnection();

		try {
			MBeanServerConnection svr = findServer(name);
			return svr.isRegistered(name);
		} catch (InstanceNotFoundException ex) {
			// MBeanServerConnection.isRegistered does not declare InstanceNotFoundException, so a
			// name without a JMXManager key is rethrown unchecked.
			throw new JeusRuntimeException(ex);
		}
	}

	public Integer getMBeanCount() throws java.io.IOException {
		checkConnection();

		// A plain sum over all remote servers, so an MBean counted by two servers is counted
		// twice.
		int i = 0;
		Set<MBeanServerConnection> syncServerSet = Collections.synchronizedSet(mbeanServerChecker.getRemoteMBeanServers());
		Iterator<MBeanServerConnection> servers = syncServerSet.iterator();
		MBeanServerConnection mbsc;
		while (servers.hasNext()) {
			mbsc = servers.next();
			i += mbsc.getMBeanCount().intValue();
		}
		return i;
	}

	/**
	 * Get an MBeanInfo description for the specified ObjectName name
	 */
	public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException,
			java.io.IOException {
		checkConnection();

		MBeanServerConnection server = findServer(name);
		return server.getMBeanInfo(name);
	}

	/**
	 * Gets the value of a specific attribute of a named Managed bean.
	 *
	 * @exception AttributeNotFoundException The attribute specified is not accessible in the MBean.
	 * @exception InstanceNotFoundException  The ObjectName object is not registered in the MBeanServer.
	 * @exception MBeanException             Wraps an exception thrown by the MBean's getter.
	 * @exception ReflectionException        Wraps a
	 *                                       <code>java.lang.Exception</code> thrown while trying to invoke the getter.
	 */
	public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException,
			InstanceNotFoundException, ReflectionException, java.io.IOException {
		checkConnection();

		MBeanServerConnection svr = findServer(name);
		return svr.getAttribute(name, attribute);
	}

	/**
	 * Gets the values of several attributes of a named managed bean.
	 */
	public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException,
			java.io.IOException {
		checkConnection();

		MBeanServerConnection svr = findServer(name);
		return svr.getAttributes(name, attributes);
	}

	/**
	 * Sets the value of a specific attribute of a named managed bean.
	 *
	 * @exception AttributeNotFoundException         The attribute specified is not accessible in the MBean.
	 * @exception InstanceNotFoundException          The ObjectName object is not registered in the MBeanServer.
	 * @exception InvalidAttributeValueException     The value specified for the attribute is not valid.
	 * @exception MBeanException                     Wraps an exception thrown by the MBean's setter.
	 * @exception ReflectionException                Wraps a
	 *                                               <code>java.lang.Exception</code> thrown while trying to invoke the setter.
	 */
	public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException, ReflectionException, java.io.IOException {
		checkConnection();

		MBeanServerConnection svr = findServer(name);
		svr.setAttribute(name, attribute);
	}

	/**
	 * Sets the values of several attributes of a named Managed bean.
	 */
	public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException,
			java.io.IOException {
		checkConnection();

		MBeanServerConnection svr = findServer(name);
		return svr.setAttributes(name, attributes);
	}

	/**
	 * Invokes an operation of a specific Managed bean.
	 */
	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException,
			MBeanException, ReflectionException, java.io.IOException {
		checkConnection();

		MBeanServerConnection svr = findServer(name);
		return svr.invoke(name, operationName, params, signature);
	}

	/**
	 * Returns the default domain of the local MBeanServer, or null if none is set.
	 */
	public String getDefaultDomain() {
		// Answered by the local MBeanServer, not a remote one, and without checkConnection, so it
		// still works after close.
		if (server != null) {
			return server.getDefaultDomain();
		} else {
			return null;
		}
	}

	public String[] getDomains() throws java.io.IOException {
		checkConnection();

		// Domains are not deduplicated: two servers that both report the same domain contribute
		// two entries.
		ArrayList<String> domainList = new ArrayList<String>();
		Set<MBeanServerConnection> syncServerSet = Collections.synchronizedSet(mbeanServerChecker.getRemoteMBeanServers());
		Iterator<MBeanServerConnection> servers = syncServerSet.iterator();
		MBeanServerConnection mbsc;
		while (servers.hasNext()) {
			mbsc = servers.next();
			String[] domains = mbsc.getDomains();
			domainList.addAll(Arrays.asList(domains));
		}
		return domainList.toArray(new String[domainList.size()]);
	}

	/**
	 * @exception JeusRuntimeException No server for name can be found.
	 */
	public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException, InstanceAlreadyExistsException,
			MBeanException, NotCompliantMBeanException, java.io.IOException {
		checkConnection();

		// This signature and the params/signature overload do not declare
		// InstanceNotFoundException, so it is wrapped unchecked. The loaderName overloads declare
		// it and let it pass.
		try {
			MBeanServerConnection server = findServer(name);
			return server.createMBean(className, name);
		} catch (InstanceNotFoundException ex) {
			throw new JeusRuntimeException(ex);
		}
	}

	/**
	 * @exception InstanceNotFoundException No server for name, or the class loader, can be found.
	 */
	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, java.io.IOException {
		checkConnection();

		MBeanServerConnection server = findServer(name);
		return server.createMBean(className, name, loaderName);
	}

	/**
	 * @exception JeusRuntimeException No server for name can be found.
	 */
	public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanException, NotCompliantMBeanException, java.io.IOException {
		checkConnection();

		try {
			MBeanServerConnection server = findServer(name);
			return server.createMBean(className, name, params, signature);
		} catch (InstanceNotFoundException ex) {
			throw new JeusRuntimeException(ex);
		}
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, java.io.IOException {
		checkConnection();

		MBeanServerConnection server = findServer(name);
		return server.createMBean(className, name, loaderName, params, signature);
	}

	/**
	 * @see javax.management.MBeanServer#unregisterMBean
	 */
	public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException, java.io.IOException {
		checkConnection();

		MBeanServerConnection svr = findServer(name);
		svr.unregisterMBean(name);
	}

	/**
	 * @see MBeanServer#getObjectInstance
	 */
	public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException, java.io.IOException {
		checkConnection();

		MBeanServerConnection server = findServer(name);
		return server.getObjectInstance(name);
	}

	/**
	 * @see MBeanServer#queryMBeans
	 */
	public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) throws java.io.IOException {
		checkConnection();

		HashSet<ObjectInstance> names = new HashSet<ObjectInstance>();
		MBeanServerConnection mbsc;
		if (name != null) {
			// Unlike queryNames, only the JMXManager key selects a single server here.
			String dedicatedJMXManager = name.getKeyProperty("JMXManager");
			if (dedicatedJMXManager != null) {
				MBeanServerConnection server = getRemoteMBeanServer(dedicatedJMXManager);
				return server.queryMBeans(name, query);
			}
		}

		Set<MBeanServerConnection> syncServerSet = Collections.synchronizedSet(mbeanServerChecker.getRemoteMBeanServers());
		Iterator<MBeanServerConnection> servers = syncServerSet.iterator();
		while (servers.hasNext()) {
			mbsc = servers.next();
			names.addAll(mbsc.queryMBeans(name, query));
		}

		return names;
	}

	/**
	 * @exception InstanceNotFoundException There is no instance for name in the MBeanServerConnection.
	 * @exception IllegalArgumentException  The ObjectName object is null, or the ObjectName did not have the JMXManager property key.
	 */
	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, java.io.IOException {
		checkConnection();

		// The NotificationListener variants reject a null name or a missing JMXManager key with
		// IllegalArgumentException instead of going through findServer.
		if (name == null) {
			throw new IllegalArgumentException("The ObjectName object is null");
		}

		String dedicatedJMXManager = name.getKeyProperty("JMXManager");
		if (dedicatedJMXManager != null) {
			MBeanServerConnection svr = getRemoteMBeanServer(dedicatedJMXManager);
			svr.addNotificationListener(name, listener, filter, handback);
			return;
		}

		throw new IllegalArgumentException(
				"The ObjectName object for MEJBUtility should contain JMXManager property key to perform this operation");
	}

	/**
	 * @exception InstanceNotFoundException There is no instance for name in the MBeanServerConnection.
	 */
	public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, java.io.IOException {
		checkConnection();

		MBeanServerConnection svr = findServer(name);
		svr.addNotificationListener(name, listener, filter, handback);
	}

	/**
	 * @exception InstanceNotFoundException The MBean name provided does not match any of the registered MBeans.
	 * @exception ListenerNotFoundException The listener is not registered in the MBean.
	 * @exception IllegalArgumentException  The ObjectName object is null, or the ObjectName did not have the JMXManager property key.
	 */
	public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException,
			ListenerNotFoundException, java.io.IOException {
		checkConnection();

		if (name == null) {
			throw new IllegalArgumentException("The ObjectName object is null");
		}

		String dedicatedJMXManager = name.getKeyProperty("JMXManager");
		if (dedicatedJMXManager != null) {
			MBeanServerConnection svr = getRemoteMBeanServer(dedicatedJMXManager);
			svr.removeNotificationListener(name, listener);
			return;
		}

		throw new IllegalArgumentException(
				"The ObjectName object for MEJBUtility should contain JMXManager property key to perform this operation");
	}

	/**
	 * @exception InstanceNotFoundException The MBean name provided does not match any of the registered MBeans,
	 *                                      or the ObjectName did not have the JMXManager property key.
	 * @exception ListenerNotFoundException The listener is not registered in the MBean.
	 * @exception IllegalArgumentException  The ObjectName object is null.
	 */
	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, ListenerNotFoundException, java.io.IOException {
		checkConnection();

		if (name == null) {
			throw new IllegalArgumentException("The ObjectName object is null");
		}

		String dedicatedJMXManager = name.getKeyProperty("JMXManager");
		if (dedicatedJMXManager != null) {
			MBeanServerConnection svr = getRemoteMBeanServer(dedicatedJMXManager);
			svr.removeNotificationListener(name, listener, filter, handback);
			return;
		}

		// This overload reports a missing JMXManager key as InstanceNotFoundException, like
		// findServer, not as IllegalArgumentException.
		throw new InstanceNotFoundException(ErrorMsgManager.getLocalizedString(JeusMessage_JMXRemote.JMX_07));
	}

	/**
	 * @exception InstanceNotFoundException There is no instance for name in the MBeanServerConnection.
	 */
	public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException,
			ListenerNotFoundException, java.io.IOException {
		checkConnection();

		MBeanServerConnection svr = findServer(name);
		svr.removeNotificationListener(name, listener);
	}

	/**
	 * Removes the specified listener from the Mbean.
	 */
	public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, ListenerNotFoundException, java.io.IOException {
		checkConnection();

		MBeanServerConnection svr = findServer(name);
		svr.removeNotificationListener(name, listener, filter, handback);
	}

	/**
	 * @exception InstanceNotFoundException There is no instance for name in the MBeanServerConnection.
	 */
	public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException, java.io.IOException {
		checkConnection();

		MBeanServerConnection svr = findServer(name);
		return svr.isInstanceOf(name, className);
	}

	private void checkConnection() throws MBSCAlreadyClosedException {
		if (isClosed.get()) {
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		}
	}

	void closeConnections() {
		// compareAndSet makes sure the checker's connections are closed at most once, even under
		// concurrent calls. Afterwards every method calling checkConnection throws
		// MBSCAlreadyClosedException.
		if (isClosed.compareAndSet(false, true)) {
			mbeanServerChecker.closeConnections();
		}
	}

	public Object getCredential() {
		// Returns whatever is stored under "jeus.subject" in this instance's environment copy, or
		// null if that key is absent.
		return jndiEnv.get("jeus.subject");
	}

	public static void clear() {
		// The values are copied to an array before closing, so iteration is not tied to the live
		// map. Instances already handed out become closed, and later lookups build new ones.
		MEJBUtility[] utilities = utilityMap.values().toArray(new MEJBUtility[0]);
		MEJBUtility mejbUtility;
		for (int index = 0; index < utilities.length; index++) {
			mejbUtility = utilities[index];
			mejbUtility.closeConnections();
		}
		utilityMap.clear();
	}

	public static void setMBeanServer(MBeanServer mBeanServer) {
		localMBeanServer = mBeanServer;
	}

	public static void setServerName(String jmxMgrName) {
		localMBeanServerName = jmxMgrName;
	}

	/**
	 * Only affects MEJBUtility instances created after this call; cached ones keep their existing
	 * checker.
	 */
	public static void setMBeanServerCheckerFactory(MBeanServerCheckerFactory jeusServer) {
		mbeanServerCheckerFactory = jeusServer;
	}

	public static void setNotRetry(boolean notRetry) {
		if (notRetry) {
			// Only whether the value is non-null matters, so the ThreadLocal itself serves as the
			// marker for the current thread.
			doNotRetry.set(doNotRetry);
		} else {
			doNotRetry.set(null);
		}
	}
}
