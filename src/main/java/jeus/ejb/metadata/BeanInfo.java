package jeus.ejb.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.TransactionAttributeType;

import jeus.container.security.EjbSecurityAnnotationInfo;
import jeus.ejb.EnterpriseBeanType;
import jeus.ejb.ReplicationMode;
import jeus.ejb.baseimpl.EJBHomeBase;
import jeus.ejb.timer.TimerInformation;
import jeus.ejb.util.MethodTable;
import jeus.xml.binding.jeusDD.ClusteringType;
import jeus.xml.binding.jeusDD.ExportIiopType;
import jeus.xml.binding.jeusDD.JeusBeanType;
import jeus.xml.binding.jeusDD.SecurityInteropType;

/**
 * The metadata of one enterprise bean, gathered from its annotations, ejb-jar.xml and
 * jeus-ejb-dd.xml: its class and EJB 2.x interfaces, transaction management and attributes,
 * timers, interceptor bindings, security and the runtime settings of its jeus-bean entry.
 */
public class BeanInfo {
	protected final ModuleInfo moduleInfo;
	protected final String beanName;
	protected final String beanClassName;
	private final EnterpriseBeanType ejbType;
	private Class beanClass;
	private JeusBeanType jeusBean;

	private String mappedJndiName;
	private String ejbHomeClassName;
	private String ejbObjectClassName;
	private String ejbLocalHomeClassName;
	private String ejbLocalObjectClassName;
	private String remoteEjbHomeJndiName;
	private String localEjbHomeJndiName;

	private boolean beanManagedTx;
	private final MethodAttrTable<TransactionAttributeType> txAttrTable =
			new MethodAttrTable<TransactionAttributeType>(TransactionAttributeType.REQUIRED);

	private Method timeoutMethod;
	private boolean timeoutMethodDefinedByDescriptor;
	private final List<TimerInformation> calendarTimers = new ArrayList<TimerInformation>();
	private final Set<Method> scheduledMethods = new LinkedHashSet<Method>();
	private final Map<String, Method> timeoutCallbackMethodTable = new HashMap<String, Method>();

	private InterceptorInfo beanClassInterceptorInfo;
	private InterceptorBindingInfo classInterceptorBinding;
	private final Map<Method, InterceptorBindingInfo> methodInterceptorBindings = new HashMap<Method, InterceptorBindingInfo>();

	private String runAsRole;
	private String runAsPrincipal;
	private EjbSecurityAnnotationInfo securityAnnotationInfo;

	private boolean clustered;
	private final MethodTable homeIdempotentMethods = new MethodTable();
	private final MethodTable remoteIdempotentMethods = new MethodTable();
	private final MethodTable replicationModeOfMethods = new MethodTable();
	private ReplicationMode replicationModeOfBean;

	public BeanInfo(ModuleInfo moduleInfo, String beanName, String beanClassName, EnterpriseBeanType ejbType) {
		this.moduleInfo = moduleInfo;
		this.beanName = beanName;
		this.beanClassName = beanClassName;
		this.ejbType = ejbType;
	}

	public ModuleInfo getModuleInfo() {
		return moduleInfo;
	}

	public String getModuleId() {
		return moduleInfo.getModuleId();
	}

	public String getBeanName() {
		return beanName;
	}

	public EnterpriseBeanType getEJBType() {
		return ejbType;
	}

	public String getBeanClassFullName() {
		return beanClassName;
	}

	/**
	 * The bean class through the module loader, loaded on first use; an unknown class is an
	 * IllegalStateException, since deployment checked the class before.
	 */
	public Class getBeanClass() {
		if (beanClass == null) {
			try {
				beanClass = Class.forName(beanClassName, false, moduleInfo.getLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("The bean class " + beanClassName + " of " + beanName + " is not found.", e);
			}
		}
		return beanClass;
	}

	// jeus-ejb-dd.xml ------------------------------------------------------------

	public void setJeusBean(JeusBeanType jeusBean) {
		this.jeusBean = jeusBean;
	}

	public JeusBeanType getJeusBean() {
		return jeusBean;
	}

	/**
	 * The export name of jeus-ejb-dd.xml, else the mapped name of the annotation or ejb-jar.xml;
	 * null when neither is given.
	 */
	public String getExportName() {
		return jeusBean != null && jeusBean.isSetExportName() ? jeusBean.getExportName() : mappedJndiName;
	}

	public String getLocalExportName() {
		return jeusBean != null && jeusBean.isSetLocalExportName() ? jeusBean.getLocalExportName() : null;
	}

	public void setMappedJndiName(String mappedJndiName) {
		this.mappedJndiName = mappedJndiName;
	}

	/**
	 * The port remote views are exported on; 0 lets the system choose.
	 */
	public int getExportPort() {
		return jeusBean != null && jeusBean.isSetExportPort() ? jeusBean.getExportPort() : 0;
	}

	/**
	 * The most remote calls that may run at once in the bean; 0 for no limit.
	 */
	public int getThreadPoolMax() {
		return jeusBean != null && jeusBean.isSetThreadMax() ? jeusBean.getThreadMax() : 0;
	}

	public ExportIiopType getExportIiopType() {
		return jeusBean == null ? null : jeusBean.getExportIiop();
	}

	public boolean isExportIIOP() {
		return getExportIiopType() != null;
	}

	public SecurityInteropType getEJBCSIDescriptor() {
		return jeusBean == null ? null : jeusBean.getSecurityInterop();
	}

	public ClusteringType getClusterDesc() {
		return jeusBean == null ? null : jeusBean.getClustering();
	}

	/**
	 * Remote calls are not tunnelled over HTTP by this engine.
	 */
	public boolean isInvocationWithHttp() {
		return false;
	}

	public String getHttpURL() {
		return null;
	}

	public int getHttpPort() {
		return 0;
	}

	/**
	 * Remote views are exported over java.rmi.
	 */
	public boolean useJeusRmi() {
		return false;
	}

	/**
	 * EJB 2.x homes and objects are served by dynamic proxies: no implementation classes are
	 * generated, so their names below are null, but for a remote home's: the container binds
	 * the proxies' reference only beside a home object, which EJBHomeBase itself serves.
	 */
	public boolean useDynamicProxyForEJB2() {
		return true;
	}

	public String getEJBHomeImplClassName() {
		return ejbHomeClassName == null ? null : EJBHomeBase.class.getName();
	}

	public String getEJBLocalHomeImplClassName() {
		return null;
	}

	public String getEJBObjectImplClassName() {
		return null;
	}

	public String getEJBLocalObjectImplClassName() {
		return null;
	}

	public String getIIOPEJBHomeImplClassName() {
		return null;
	}

	public String getIIOPEJBObjectImplClassName() {
		return null;
	}

	/**
	 * Local calls hand the arguments over by reference.
	 */
	public boolean isLocalInvocationOptimized() {
		return true;
	}

	// EJB 2.x views ----------------------------------------------------------------

	public String getEJBHomeClassName() {
		return ejbHomeClassName;
	}

	public void setEJBHomeClassName(String name) {
		this.ejbHomeClassName = name;
	}

	public String getEJBObjectClassName() {
		return ejbObjectClassName;
	}

	public void setEJBObjectClassName(String name) {
		this.ejbObjectClassName = name;
	}

	public String getEJBLocalHomeClassName() {
		return ejbLocalHomeClassName;
	}

	public void setEJBLocalHomeClassName(String name) {
		this.ejbLocalHomeClassName = name;
	}

	public String getEJBLocalObjectClassName() {
		return ejbLocalObjectClassName;
	}

	public void setEJBLocalObjectClassName(String name) {
		this.ejbLocalObjectClassName = name;
	}

	public boolean hasRemoteEjbHome() {
		return ejbHomeClassName != null;
	}

	public boolean hasLocalEjbHome() {
		return ejbLocalHomeClassName != null;
	}

	public boolean hasRemoteView() {
		return hasRemoteEjbHome();
	}

	public boolean hasLocalView() {
		return hasLocalEjbHome();
	}

	public String getRemoteEjbHomeJndiName() {
		return remoteEjbHomeJndiName;
	}

	public void setRemoteEjbHomeJndiName(String name) {
		this.remoteEjbHomeJndiName = name;
	}

	public String getLocalEjbHomeJndiName() {
		return localEjbHomeJndiName;
	}

	public void setLocalEjbHomeJndiName(String name) {
		this.localEjbHomeJndiName = name;
	}

	/**
	 * The name to look the bean up by for an interface: the JNDI name of the home the interface
	 * names, or null. isRemote null accepts either view.
	 */
	public String getJndiName(String interfaceName, Boolean isRemote) {
		if (isRemote != Boolean.FALSE && interfaceName != null && interfaceName.equals(ejbHomeClassName)) {
			return remoteEjbHomeJndiName;
		}
		if (isRemote != Boolean.TRUE && interfaceName != null && interfaceName.equals(ejbLocalHomeClassName)) {
			return localEjbHomeJndiName;
		}
		return null;
	}

	// transactions -------------------------------------------------------------------

	public boolean isBeanManagedTx() {
		return beanManagedTx;
	}

	public void setBeanManagedTx(boolean beanManagedTx) {
		this.beanManagedTx = beanManagedTx;
	}

	public boolean isContainerManagedTx() {
		return !beanManagedTx;
	}

	/**
	 * Transaction attributes per method; REQUIRED where none is given.
	 */
	public MethodAttrTable<TransactionAttributeType> getTxAttrTable() {
		return txAttrTable;
	}

	// timers ------------------------------------------------------------------------------

	public Method getTimeoutMethod() {
		return timeoutMethod;
	}

	public void setTimeoutMethod(Method timeoutMethod) {
		this.timeoutMethod = timeoutMethod;
		if (timeoutMethod != null) {
			timeoutCallbackMethodTable.put(TimerInformation.getFullMethodName(timeoutMethod), timeoutMethod);
		}
	}

	public boolean isTimeoutMethodDefinedByDescriptor() {
		return timeoutMethodDefinedByDescriptor;
	}

	public void setTimeoutMethodDefinedByDescriptor(boolean byDescriptor) {
		this.timeoutMethodDefinedByDescriptor = byDescriptor;
	}

	public void addCalendarTimerInformation(TimerInformation timerInfo) {
		calendarTimers.add(timerInfo);
		Method m = timerInfo.getCallbackMethod();
		scheduledMethods.add(m);
		timeoutCallbackMethodTable.put(TimerInformation.getFullMethodName(m), m);
	}

	public List<TimerInformation> getAllCalendarTimerInformations() {
		return calendarTimers;
	}

	public Set<Method> getAllScheduledMethods() {
		return scheduledMethods;
	}

	/**
	 * Every timeout callback of the bean by its full method name, as stored timers name it.
	 */
	public Map<String, Method> getTimeoutCallbackMethodTable() {
		return timeoutCallbackMethodTable;
	}

	// interceptors --------------------------------------------------------------------------

	/**
	 * The bean class's own around-invoke, around-timeout and life-cycle methods.
	 */
	public InterceptorInfo getBeanClassInterceptorInfo() {
		if (beanClassInterceptorInfo == null) {
			beanClassInterceptorInfo = new InterceptorInfo(getBeanClass());
		}
		return beanClassInterceptorInfo;
	}

	public void setBeanClassInterceptorInfo(InterceptorInfo info) {
		this.beanClassInterceptorInfo = info;
	}

	public InterceptorBindingInfo getClassInterceptorBinding() {
		return classInterceptorBinding;
	}

	public void setClassInterceptorBinding(InterceptorBindingInfo binding) {
		this.classInterceptorBinding = binding;
	}

	public InterceptorBindingInfo getMethodInterceptorBinding(Method m) {
		return methodInterceptorBindings.get(m);
	}

	public void setMethodInterceptorBinding(Method m, InterceptorBindingInfo binding) {
		methodInterceptorBindings.put(m, binding);
	}

	// security ----------------------------------------------------------------------------------

	public String getRunAsRole() {
		return runAsRole;
	}

	public void setRunAsRole(String runAsRole) {
		this.runAsRole = runAsRole;
	}

	public String getRunAsPrincipal() {
		return runAsPrincipal;
	}

	public void setRunAsPrincipal(String runAsPrincipal) {
		this.runAsPrincipal = runAsPrincipal;
	}

	public EjbSecurityAnnotationInfo getSecurityAnnotationInfo() {
		return securityAnnotationInfo;
	}

	public void setSecurityAnnotationInfo(EjbSecurityAnnotationInfo info) {
		this.securityAnnotationInfo = info;
	}

	/**
	 * The policy the bean's methods are checked against: its application's.
	 */
	public String getSecurityPolicyID() {
		return moduleInfo.getAppName();
	}

	/**
	 * Calls are checked when the descriptor or the annotations restrict any method.
	 */
	public boolean isUseAccessControl() {
		return moduleInfo.hasMethodPermissions() || securityAnnotationInfo != null;
	}

	// clustering ---------------------------------------------------------------------------------

	public boolean isClustered() {
		return clustered;
	}

	public void setClustered(boolean clustered) {
		this.clustered = clustered;
	}

	public MethodTable getHomeIdempotentMethods() {
		return homeIdempotentMethods;
	}

	public MethodTable getRemoteIdempotentMethods() {
		return remoteIdempotentMethods;
	}

	public MethodTable getReplicationModeOfMethods() {
		return replicationModeOfMethods;
	}

	/**
	 * Null until the descriptor gives one; the stateful container then replicates synchronously.
	 */
	public ReplicationMode getReplicationModeOfBean() {
		return replicationModeOfBean;
	}

	public void setReplicationModeOfBean(ReplicationMode mode) {
		this.replicationModeOfBean = mode;
	}

	@Override
	public String toString() {
		return ejbType + " bean " + beanName + " (" + beanClassName + ")";
	}
}
