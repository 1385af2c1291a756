package jeus.ejb.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ApplicationException;

import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.xml.binding.j2ee.ContainerTransactionType;
import jeus.xml.binding.j2ee.EjbJarType;
import jeus.xml.binding.j2ee.ExcludeListType;
import jeus.xml.binding.j2ee.MethodPermissionType;
import jeus.xml.binding.j2ee.SecurityRoleType;
import jeus.xml.binding.jeusDD.JeusEjbDdType;

/**
 * The metadata of one EJB module: its deployer, loader and descriptors, its beans, the
 * interceptors and default interceptor binding, the module-wide assembly settings (security
 * roles, permissions, message destinations, application exceptions).
 */
public class ModuleInfo {
	private final EJBModuleDeployer ejbModuleDeployer;
	private final ClassLoader loader;
	private final EjbJarType standardDD;
	private final JeusEjbDdType runtimeDD;
	private String version;

	private final Map<String, BeanInfo> beans = new LinkedHashMap<String, BeanInfo>();
	private final Map<Class, InterceptorInfo> interceptorInfos = new HashMap<Class, InterceptorInfo>();
	private InterceptorBindingInfo defaultInterceptorBinding;

	private List<SecurityRoleType> securityRoles;
	private List<MethodPermissionType> methodPermissions;
	private List<ContainerTransactionType> containerTransactions;
	private ExcludeListType excludeList;
	private final Map<String, String> messageDestinations = new HashMap<String, String>();
	private Map<String, ApplicationExAttributes> applicationExceptions = new HashMap<String, ApplicationExAttributes>();
	private String clientJar;

	/**
	 * Either descriptor may be null: a module may have no ejb-jar.xml, and a test no deployer.
	 */
	public ModuleInfo(EJBModuleDeployer ejbModuleDeployer, ClassLoader loader, EjbJarType standardDD,
			JeusEjbDdType runtimeDD) {
		this.ejbModuleDeployer = ejbModuleDeployer;
		this.loader = loader;
		this.standardDD = standardDD;
		this.runtimeDD = runtimeDD;
	}

	public EJBModuleDeployer getEjbModuleDeployer() {
		return ejbModuleDeployer;
	}

	public ClassLoader getLoader() {
		return loader;
	}

	/**
	 * The module's unique name in the server, "app#module" inside an EAR.
	 */
	public String getModuleId() {
		return ejbModuleDeployer.getUniqueModuleName();
	}

	public String getAppName() {
		return ejbModuleDeployer.getApplicationName();
	}

	public boolean isStandalone() {
		return !ejbModuleDeployer.isBelongToEAR();
	}

	public EjbJarType getStandardDD() {
		return standardDD;
	}

	public JeusEjbDdType getRuntimeDD() {
		return runtimeDD;
	}

	/**
	 * True when ejb-jar.xml says so; the annotations of the classes are then not read.
	 */
	public boolean isMetadataComplete() {
		return standardDD != null && standardDD.isSetMetadataComplete() && standardDD.isMetadataComplete();
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void addBeanInfo(BeanInfo beanInfo) {
		beans.put(beanInfo.getBeanName(), beanInfo);
	}

	public BeanInfo getBeanInfo(String beanName) {
		return beans.get(beanName);
	}

	public List<BeanInfo> getBeanList() {
		return new ArrayList<BeanInfo>(beans.values());
	}

	public InterceptorInfo getInterceptorInfo(Class interceptorClass) {
		return interceptorInfos.get(interceptorClass);
	}

	public void putInterceptorInfo(Class interceptorClass, InterceptorInfo info) {
		interceptorInfos.put(interceptorClass, info);
	}

	public InterceptorBindingInfo getDefaultInterceptorBinding() {
		return defaultInterceptorBinding;
	}

	public void setDefaultInterceptorBinding(InterceptorBindingInfo binding) {
		this.defaultInterceptorBinding = binding;
	}

	public void setSecurityRoles(List<SecurityRoleType> securityRoles) {
		this.securityRoles = securityRoles;
	}

	public void setMethodPermissions(List<MethodPermissionType> methodPermissions) {
		this.methodPermissions = methodPermissions;
	}

	public void setContainerTransactions(List<ContainerTransactionType> containerTransactions) {
		this.containerTransactions = containerTransactions;
	}

	public void setExcludeList(ExcludeListType excludeList) {
		this.excludeList = excludeList;
	}

	/**
	 * Whether the descriptor grants or denies any method: the beans are then checked against the
	 * module's policy.
	 */
	public boolean hasMethodPermissions() {
		return (methodPermissions != null && !methodPermissions.isEmpty()) || excludeList != null;
	}

	public void addMessageDestination(String name, String mappedName) {
		messageDestinations.put(name, mappedName);
	}

	/**
	 * The mapped name of a message destination of the module; null for an unknown one.
	 */
	public String getMessageDestinationJndiName(String name) {
		return messageDestinations.get(name);
	}

	public void setApplicationExceptionMap(HashMap<String, ApplicationExAttributes> map) {
		this.applicationExceptions = map;
	}

	/**
	 * The attributes when the class is an application exception, by the descriptor first, then by
	 * its @ApplicationException, each found on a superclass only when marked inherited; null for
	 * a system exception.
	 */
	public ApplicationExAttributes getApplicationExceptionAttributes(Class exceptionClass) {
		for (Class c = exceptionClass; c != null && c != Object.class; c = c.getSuperclass()) {
			ApplicationExAttributes attr = applicationExceptions.get(c.getName());
			if (attr != null && (c == exceptionClass || attr.isInherited())) {
				return attr;
			}
			ApplicationException ann = (ApplicationException) c.getAnnotation(ApplicationException.class);
			if (attr == null && ann != null && (c == exceptionClass || ann.inherited())) {
				return new ApplicationExAttributes(ann.inherited(), ann.rollback());
			}
		}
		return null;
	}

	public void setClientJar(String clientJar) {
		this.clientJar = clientJar;
	}

	public String getClientJar() {
		return clientJar;
	}
}
