package jeus.ejb.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ejb.LockType;

import jeus.container.namingenv.NamingEnvironment;
import jeus.ejb.EnterpriseBeanType;
import jeus.ejb.SessionType;

/**
 * The metadata of a session bean: its session type, business views and their JNDI names, the
 * no-interface view, stateful life-cycle methods and timeouts, singleton start-up, locks and
 * access timeouts, asynchronous methods and the bean class's own callbacks and environment.
 */
public class SessionBeanInfo extends BeanInfo {
	private final SessionType sessionType;

	private final List<BusinessInterface> localBusinessInterfaces = new ArrayList<BusinessInterface>();
	private final List<BusinessInterface> remoteBusinessInterfaces = new ArrayList<BusinessInterface>();
	private boolean localBean;
	private Class genInterface;
	private String noInterfaceClientClassName;
	private String serviceEndpointClassName;

	private String globalJndiBaseName;
	private String localBusinessBaseJndiName;
	private String remoteBusinessBaseJndiName;

	/** create-method name, null for any, to the @Init methods that serve it */
	private final Map<String, List<Method>> initMethods = new HashMap<String, List<Method>>();
	/** @Remove methods and whether the instance is kept when they throw an application exception */
	private final Map<Method, Boolean> removeMethods = new HashMap<Method, Boolean>();
	private Method afterBegin;
	private Method beforeCompletion;
	private Method afterCompletion;
	private long statefulTO = -1;

	private boolean startup;
	private String[] dependsOn = new String[0];
	private boolean beanManagedConcurrency;
	private final MethodAttrTable<LockAttr> lockTable =
			new MethodAttrTable<LockAttr>(new LockAttr(LockType.WRITE, -1, TimeUnit.MILLISECONDS));
	private final MethodAttrTable<AccessTimeoutHolder> accessTimeoutTable =
			new MethodAttrTable<AccessTimeoutHolder>(new AccessTimeoutHolder(-1, TimeUnit.MILLISECONDS));
	private final MethodAttrTable<Boolean> asyncModeTable = new MethodAttrTable<Boolean>(Boolean.FALSE);

	private NamingEnvironment beanNamingEnvironment = new NamingEnvironment();

	public SessionBeanInfo(ModuleInfo moduleInfo, String beanName, String beanClassName, SessionType sessionType) {
		super(moduleInfo, beanName, beanClassName, EnterpriseBeanType.SESSION);
		this.sessionType = sessionType;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public boolean isStateless() {
		return sessionType == SessionType.STATELESS;
	}

	public boolean isStateful() {
		return sessionType == SessionType.STATEFUL;
	}

	public boolean isSingleton() {
		return sessionType == SessionType.SINGLETON;
	}

	public boolean isStatefulClustered() {
		return isStateful() && isClustered();
	}

	// business views -----------------------------------------------------------------------

	public void addLocalBusinessInterface(Class intf) {
		addLocalBusinessInterface(new BusinessInterface(intf));
	}

	public void addLocalBusinessInterface(BusinessInterface intf) {
		if (!localBusinessInterfaces.contains(intf)) {
			localBusinessInterfaces.add(intf);
		}
	}

	public void addRemoteBusinessInterface(Class intf) {
		addRemoteBusinessInterface(new BusinessInterface(intf));
	}

	public void addRemoteBusinessInterface(BusinessInterface intf) {
		if (!remoteBusinessInterfaces.contains(intf)) {
			remoteBusinessInterfaces.add(intf);
		}
	}

	public boolean containsLocalBusinessInterface(Class intf) {
		return containsLocalBusinessInterface(new BusinessInterface(intf));
	}

	public boolean containsLocalBusinessInterface(BusinessInterface intf) {
		return localBusinessInterfaces.contains(intf);
	}

	public boolean containsRemoteBusinessInterface(Class intf) {
		return containsRemoteBusinessInterface(new BusinessInterface(intf));
	}

	public boolean containsRemoteBusinessInterface(BusinessInterface intf) {
		return remoteBusinessInterfaces.contains(intf);
	}

	/**
	 * The local business interfaces, the generated interface of the no-interface view among them.
	 */
	public List<BusinessInterface> getLocalBusinessInterfaces() {
		return localBusinessInterfaces;
	}

	public List<BusinessInterface> getRemoteBusinessInterfaces() {
		return remoteBusinessInterfaces;
	}

	public boolean hasLocalBusinessView() {
		return !localBusinessInterfaces.isEmpty();
	}

	public boolean hasRemoteBusinessView() {
		return !remoteBusinessInterfaces.isEmpty();
	}

	public boolean hasSingleLocalBusinessView() {
		return localBusinessInterfaces.size() == 1;
	}

	public boolean hasSingleRemoteBusinessView() {
		return remoteBusinessInterfaces.size() == 1;
	}

	public boolean hasBusinessView() {
		return hasLocalBusinessView() || hasRemoteBusinessView();
	}

	public boolean hasEjbHome() {
		return hasRemoteEjbHome() || hasLocalEjbHome();
	}

	@Override
	public boolean hasRemoteView() {
		return super.hasRemoteView() || hasRemoteBusinessView();
	}

	@Override
	public boolean hasLocalView() {
		return super.hasLocalView() || hasLocalBusinessView() || localBean;
	}

	// no-interface view -----------------------------------------------------------------------

	public boolean isLocalBean() {
		return localBean;
	}

	public void setLocalBean(boolean localBean) {
		this.localBean = localBean;
	}

	/**
	 * The interface generated for the no-interface view, with the bean's public methods; it is
	 * also a local business interface.
	 */
	public Class getGenInterface() {
		return genInterface;
	}

	public String getGenInterfaceName() {
		return genInterface == null ? null : genInterface.getName();
	}

	public void setGenInterface(Class genInterface) {
		this.genInterface = genInterface;
		addLocalBusinessInterface(genInterface);
	}

	public void setNoInterfaceClientClassName(String className) {
		this.noInterfaceClientClassName = className;
	}

	/**
	 * The generated subclass of the bean class that clients of the no-interface view hold.
	 */
	public Class getNoInterfaceClientObject() throws ClassNotFoundException {
		return Class.forName(noInterfaceClientClassName, false, moduleInfo.getLoader());
	}

	public String getServiceEndpointClassName() {
		return serviceEndpointClassName;
	}

	public void setServiceEndpointClassName(String name) {
		this.serviceEndpointClassName = name;
	}

	// JNDI names ------------------------------------------------------------------------------

	public String getGlobalJndiBaseName() {
		return globalJndiBaseName;
	}

	public void setGlobalJndiBaseName(String name) {
		this.globalJndiBaseName = name;
	}

	public String getLocalBusinessBaseJndiName() {
		return localBusinessBaseJndiName;
	}

	public void setLocalBusinessBaseJndiName(String name) {
		this.localBusinessBaseJndiName = name;
	}

	public String getRemoteBusinessBaseJndiName() {
		return remoteBusinessBaseJndiName;
	}

	public void setRemoteBusinessBaseJndiName(String name) {
		this.remoteBusinessBaseJndiName = name;
	}

	/**
	 * base#interface, the name one business interface is bound under beside the base name.
	 */
	public String getLocalBusinessJndiName(String interfaceName) {
		return localBusinessBaseJndiName + "#" + interfaceName;
	}

	public String getRemoteBusinessJndiName(String interfaceName) {
		return remoteBusinessBaseJndiName + "#" + interfaceName;
	}

	/**
	 * java:global/[app/]module/bean!interface; the no-interface view is named after the bean class.
	 */
	public String getLocalGlobalJndiName(String interfaceName) {
		return globalJndiBaseName + "!" + (interfaceName.equals(getGenInterfaceName()) ? getBeanClass().getName() : interfaceName);
	}

	public String getRemoteGlobalJndiName(String interfaceName) {
		return globalJndiBaseName + "!" + interfaceName;
	}

	/**
	 * The java:global name of the business interface in the asked view, or of the bean's only
	 * business interface when none is named; else the home's name.
	 */
	@Override
	public String getJndiName(String interfaceName, Boolean isRemote) {
		if (genInterface != null && getBeanClass().getName().equals(interfaceName)) {
			interfaceName = genInterface.getName();
		}
		if (globalJndiBaseName != null) {
			if (isRemote != Boolean.TRUE && hasView(localBusinessInterfaces, interfaceName)) {
				return getLocalGlobalJndiName(interfaceName == null ? localBusinessInterfaces.get(0).getName() : interfaceName);
			}
			if (isRemote != Boolean.FALSE && hasView(remoteBusinessInterfaces, interfaceName)) {
				return getRemoteGlobalJndiName(interfaceName == null ? remoteBusinessInterfaces.get(0).getName() : interfaceName);
			}
		}
		return super.getJndiName(interfaceName, isRemote);
	}

	private static boolean hasView(List<BusinessInterface> views, String interfaceName) {
		if (interfaceName == null) {
			return views.size() == 1;
		}
		for (BusinessInterface b : views) {
			if (b.getName().equals(interfaceName)) {
				return true;
			}
		}
		return false;
	}

	// stateful ----------------------------------------------------------------------------------

	public void addInitMethod(String createMethodName, Method m) {
		List<Method> list = initMethods.get(createMethodName);
		if (list == null) {
			list = new ArrayList<Method>();
			initMethods.put(createMethodName, list);
		}
		list.add(m);
	}

	/**
	 * The init method for a home create method: one registered under its name, else one
	 * registered for any create method, with the same parameter types; null when none is.
	 */
	public Method getInitMethod(String createMethodName, Class<?>[] params) {
		for (String key : new String[] { createMethodName, null }) {
			List<Method> list = initMethods.get(key);
			if (list != null) {
				for (Method m : list) {
					if (Arrays.equals(m.getParameterTypes(), params)) {
						return m;
					}
				}
			}
		}
		return null;
	}

	public void addRemoveMethod(Method m, boolean retainIfException) {
		removeMethods.put(m, retainIfException);
	}

	/**
	 * Whether calling the method removes the stateful instance: a @Remove method, or one the
	 * descriptor names, matched by name and parameter types.
	 */
	public boolean isRemoveMethod(Method m) {
		return findRemoveMethod(m) != null;
	}

	/**
	 * Whether the instance stays when the remove method ends with an application exception.
	 */
	public boolean isRetainIfException(Method m) {
		Method remove = findRemoveMethod(m);
		return remove != null && removeMethods.get(remove);
	}

	private Method findRemoveMethod(Method m) {
		for (Method remove : removeMethods.keySet()) {
			if (remove.getName().equals(m.getName()) && Arrays.equals(remove.getParameterTypes(), m.getParameterTypes())) {
				return remove;
			}
		}
		return null;
	}

	public Method getAfterBegin() {
		return afterBegin;
	}

	public void setAfterBegin(Method m) {
		this.afterBegin = m;
	}

	public Method getBeforeCompletion() {
		return beforeCompletion;
	}

	public void setBeforeCompletion(Method m) {
		this.beforeCompletion = m;
	}

	public Method getAfterCompletion() {
		return afterCompletion;
	}

	public void setAfterCompletion(Method m) {
		this.afterCompletion = m;
	}

	/**
	 * Whether the bean declares session synchronization methods by annotation or descriptor.
	 */
	public boolean annotatedSync() {
		return afterBegin != null || beforeCompletion != null || afterCompletion != null;
	}

	/**
	 * Idle time in ms before a stateful instance is removed: -1 never, 0 at once.
	 */
	public long getStatefulTO() {
		return statefulTO;
	}

	public void setStatefulTO(long statefulTO) {
		this.statefulTO = statefulTO;
	}

	public Long getPassivationTimeout() {
		return getJeusBean() == null ? null : getJeusBean().getPassivationTimeout();
	}

	public boolean isPoolingBeans() {
		return getJeusBean() != null && getJeusBean().isSetPoolingBeans() && getJeusBean().getPoolingBeans();
	}

	/**
	 * How often, in ms, the bean instance pool is shrunk; five minutes when not configured.
	 */
	public long getEJBBeanResizingPeriod() {
		return getJeusBean() != null && getJeusBean().isSetResizingPeriod() ? getJeusBean().getResizingPeriod() : 300000L;
	}

	// singleton --------------------------------------------------------------------------------

	public boolean isStartup() {
		return startup;
	}

	public void setStartup() {
		this.startup = true;
	}

	public String[] getDependsOn() {
		return dependsOn;
	}

	public void setDependsOn(String[] dependsOn) {
		this.dependsOn = dependsOn;
	}

	public boolean isBeanManagedConcurrency() {
		return beanManagedConcurrency;
	}

	public void setBeanManagedConcurency(boolean beanManaged) {
		this.beanManagedConcurrency = beanManaged;
	}

	/**
	 * Locks per method; WRITE with no time limit where none is given.
	 */
	public MethodAttrTable<LockAttr> getLockTable() {
		return lockTable;
	}

	/**
	 * Access timeouts of stateful methods; no time limit where none is given.
	 */
	public MethodAttrTable<AccessTimeoutHolder> getAccesTimeoutTable() {
		return accessTimeoutTable;
	}

	public MethodAttrTable<Boolean> getAsyncModeTable() {
		return asyncModeTable;
	}

	// bean class ----------------------------------------------------------------------------------

	public NamingEnvironment getBeanNamingEnvironment() {
		return beanNamingEnvironment;
	}

	public void setBeanNamingEnvironment(NamingEnvironment env) {
		this.beanNamingEnvironment = env;
	}
}
