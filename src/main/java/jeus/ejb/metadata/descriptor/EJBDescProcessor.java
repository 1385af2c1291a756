/*
 * Turns parsed ejb-jar and jeus-ejb-dd descriptor trees into the module and bean metadata the EJB
 * container uses. The instance entry point process first registers declared interceptors, then
 * reads the assembly descriptor: transaction attributes, interceptor bindings, message
 * destinations and application exceptions. All of this is written into the shared ModuleInfo and
 * into the BeanInfo objects looked up by ejb-name. Static helpers handle timer callbacks,
 * clustering, idempotency and replication settings from the JEUS descriptor, and locate and
 * unmarshal both descriptor files. Every class and method parameter type is resolved through the
 * module's class loader.
 */
package jeus.ejb.metadata.descriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ScheduleExpression;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.InvocationContext;
import javax.xml.bind.JAXBException;

import jeus.container.namingenv.EnvironmentDescriptorProcessor;
import jeus.container.namingenv.JndiEnvironmentRefsGroup;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.InvalidDescriptorException;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.ValidationException;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.io.EjbDeploymentDescriptorFile;
import jeus.deploy.io.runtime.EjbRuntimeDDFile;
import jeus.ejb.EnterpriseBeanType;
import jeus.ejb.MethodInterfaceType;
import jeus.ejb.ReplicationMode;
import jeus.ejb.interceptor.CallbackType;
import jeus.ejb.metadata.ApplicationExAttributes;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.EJBMetadataProcessor;
import jeus.ejb.metadata.EntityBeanInfo;
import jeus.ejb.metadata.InterceptorBindingInfo;
import jeus.ejb.metadata.InterceptorInfo;
import jeus.ejb.metadata.ModuleInfo;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.ejb.timer.ScheduleExpressionInterpretor;
import jeus.ejb.util.MethodTable;
import jeus.service.descriptor.DescriptorFile;
import jeus.util.ClassUtil;
import jeus.util.ErrorMsgManager;
import jeus.util.StringUtil;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB;
import jeus.util.message.JeusMessage_EJB8;
import jeus.xml.binding.j2ee.ApplicationExceptionType;
import jeus.xml.binding.j2ee.AroundInvokeType;
import jeus.xml.binding.j2ee.AroundTimeoutType;
import jeus.xml.binding.j2ee.AssemblyDescriptorType;
import jeus.xml.binding.j2ee.ContainerTransactionType;
import jeus.xml.binding.j2ee.EjbJarType;
import jeus.xml.binding.j2ee.FullyQualifiedClassType;
import jeus.xml.binding.j2ee.InterceptorBindingType;
import jeus.xml.binding.j2ee.InterceptorType;
import jeus.xml.binding.j2ee.InterceptorsType;
import jeus.xml.binding.j2ee.LifecycleCallbackType;
import jeus.xml.binding.j2ee.MessageDestinationType;
import jeus.xml.binding.j2ee.MethodIntfType;
import jeus.xml.binding.j2ee.MethodParamsType;
import jeus.xml.binding.j2ee.MethodType;
import jeus.xml.binding.j2ee.NamedMethodType;
import jeus.xml.binding.j2ee.PathType;
import jeus.xml.binding.j2ee.TimerScheduleType;
import jeus.xml.binding.j2ee.TimerType;
import jeus.xml.binding.j2ee.TransAttributeType;
import jeus.xml.binding.j2ee.TransactionTypeType;
import jeus.xml.binding.jeusDD.BeanlistType;
import jeus.xml.binding.jeusDD.ClusteringType;
import jeus.xml.binding.jeusDD.JeusBeanType;
import jeus.xml.binding.jeusDD.JeusEjbDdType;
import jeus.xml.binding.jeusDD.MethodParamType;
import jeus.xml.binding.jeusDD.ReplicationMethodsType;
import jeus.xml.binding.jeusDD.ReplicationModeType;
import jeus.xml.binding.jeusDD.ReplicationOfMethodType;
import jeus.xml.binding.jeusDD.ReplicationType;

public class EJBDescProcessor extends EJBMetadataProcessor {
	/**
	 * Metadata target shared by every processing step; process returns this same object after
	 * filling it.
	 */
	protected ModuleInfo moduleInfo;
	/**
	 * Captured once from moduleInfo at construction and used for every Class.forName and parameter
	 * lookup, so the module's loader must already be set when this processor is built.
	 */
	protected ClassLoader loader;

	public EJBDescProcessor(ModuleInfo moduleInfo) {
		this.moduleInfo = moduleInfo;
		this.loader = moduleInfo.getLoader();
	}

	/**
	 * Order matters: interceptors are registered before bindings, so a class named in both the
	 * interceptors section and an interceptor binding resolves to the same InterceptorInfo with
	 * its descriptor callbacks attached. beanMap must already hold every bean named in the
	 * assembly descriptor, or an InvalidDescriptorException is thrown.
	 */
	public ModuleInfo process(EjbJarType ejbJar, Map<String, BeanInfo> beanMap) throws ValidationException {
		moduleInfo.setVersion(ejbJar.getVersion());

		// Process Interceptors.
		InterceptorsType interceptors = ejbJar.getInterceptors();
		if (interceptors != null) {
			processInterceptors(interceptors, moduleInfo);
		}

		AssemblyDescriptorType assemblyDescriptor = ejbJar.getAssemblyDescriptor();
		if (assemblyDescriptor != null) {
			moduleInfo.setSecurityRoles(assemblyDescriptor.getSecurityRole());
			moduleInfo.setMethodPermissions(assemblyDescriptor.getMethodPermission());

			List<ContainerTransactionType> containerTransactions = assemblyDescriptor.getContainerTransaction();
			moduleInfo.setContainerTransactions(containerTransactions);
			processContainerTransactions(containerTransactions, beanMap);

			List<InterceptorBindingType> interceptorBindingList = assemblyDescriptor.getInterceptorBinding();
			processInterceptorBindings(interceptorBindingList, moduleInfo, beanMap);

			List<MessageDestinationType> msgDestList = assemblyDescriptor.getMessageDestination();
			for (MessageDestinationType msgDest : msgDestList) {
				String name = msgDest.getMessageDestinationName().getValue();
				// Stays null when the descriptor gives no mapped-name, and is passed on as null.
				String mappedName = null;
				if (msgDest.isSetMappedName()) {
					mappedName = msgDest.getMappedName().getValue();
				}
				moduleInfo.addMessageDestination(name, mappedName);
			}

			moduleInfo.setExcludeList(assemblyDescriptor.getExcludeList());
			List<ApplicationExceptionType> appExceptionList = assemblyDescriptor.getApplicationException();
			// The map is only installed when at least one application-exception is declared; with
			// none, setApplicationExceptionMap is not called at all.
			if (appExceptionList.size() > 0) {
				HashMap<String, ApplicationExAttributes> map = new HashMap<String, ApplicationExAttributes>();
				for (ApplicationExceptionType applicationExceptionType : appExceptionList) {

					// Defaults follow the descriptor schema: an unspecified inherited counts as
					// true and an unspecified rollback as false. For example, an entry with only
					// rollback=true yields (inherited=true, rollback=true).
					boolean inherited = true;
					if (applicationExceptionType.isSetInherited()) {
						inherited = applicationExceptionType.getInherited().isValue();
					}

					boolean rollback = false;
					if (applicationExceptionType.isSetRollback()) {
						rollback = applicationExceptionType.getRollback().isValue();
					}

					// Keyed by the class name exactly as written (untrimmed); a repeated exception
					// class replaces the earlier entry.
					map.put(applicationExceptionType.getExceptionClass().getValue(), new ApplicationExAttributes(inherited, rollback));
				}
				moduleInfo.setApplicationExceptionMap(map);
			}
		}

		PathType ejbClientJar = ejbJar.getEjbClientJar();
		if (ejbClientJar != null) {
			moduleInfo.setClientJar(ejbClientJar.getValue());
		}
		return moduleInfo;
	}

	/**
	 * Attaches interceptor classes either to the module-wide default binding (ejb-name "*"), to
	 * individual bean methods, or to a bean's class-level binding. Existing bindings are reused,
	 * so several binding elements for the same target accumulate rather than replace, unless
	 * interceptor-order is used.
	 */
	private void processInterceptorBindings(List<InterceptorBindingType> interceptorBindingList, ModuleInfo moduleInfo, Map<String, BeanInfo> beanMap)
			throws ValidationException {
		for (InterceptorBindingType interceptorBinding : interceptorBindingList) {
			final String ejbName = interceptorBinding.getEjbName().getValue().trim();

			boolean fullOrder = false;
			List<FullyQualifiedClassType> classList;
			// An interceptor-order element gives the complete ordered list and takes precedence
			// over any plain interceptor-class entries in the same binding.
			if (interceptorBinding.isSetInterceptorOrder()) {
				classList = interceptorBinding.getInterceptorOrder().getInterceptorClass();
				fullOrder = true;
			} else {
				classList = interceptorBinding.getInterceptorClass();
			}

			if (ejbName.equals("*")) {
				// A fresh default binding is built for each "*" element and handed to
				// setDefaultInterceptorBinding.
				final InterceptorBindingInfo binding = new InterceptorBindingInfo();
				this.addInterceptorList(classList, moduleInfo, binding);
				moduleInfo.setDefaultInterceptorBinding(binding);
			} else {
				final BeanInfo beanInfo = beanMap.get(ejbName);
				if (beanInfo == null) {
					throw new InvalidDescriptorException(ErrorMsgManager.getErrorStringMessage(JeusMessage_EJB._8084, ejbName), moduleInfo.getModuleId(),
							ejbName);
				}

				InterceptorBindingInfo binding = null;
				final List<InterceptorBindingInfo> bindings = new ArrayList<InterceptorBindingInfo>();

				if (interceptorBinding.isSetMethod()) {
					try {
						// Only public methods are searched, including inherited ones. Without
						// method-params every public overload with that name is matched, so one
						// binding element can attach to several methods.
						final ArrayList<Method> methods = this.getMethod(beanInfo.getBeanClass(), interceptorBinding.getMethod(), true);
						for (Method method : methods) {
							binding = beanInfo.getMethodInterceptorBinding(method);
							if (binding == null) {
								binding = new InterceptorBindingInfo();
								beanInfo.setMethodInterceptorBinding(method, binding);
							}
							bindings.add(binding);
						}
					} catch (NoSuchMethodException e) {
						throw new InvalidDescriptorException(e, moduleInfo.getModuleId(), ejbName);
					}
				} else {
					binding = beanInfo.getClassInterceptorBinding();
					if (binding == null) {
						binding = new InterceptorBindingInfo();
						beanInfo.setClassInterceptorBinding(binding);
					}
					bindings.add(binding);
				}

				for (int i = 0; i < bindings.size(); i++) {
					binding = bindings.get(i);

					// With a full order, the binding's existing list is reset before adding, so
					// the ordered list replaces whatever earlier bindings for this target added;
					// without it, classes are appended.
					if (fullOrder) {
						binding.setFullOrder(true);
						binding.resetInterceptorList();
					}

					this.addInterceptorList(classList, moduleInfo, binding);

					// The exclude flags are only overwritten when the element is present, so a
					// later binding without them keeps values set by an earlier one.
					if (interceptorBinding.isSetExcludeDefaultInterceptors()) {
						binding.setExcludeDefaultInterceptors(interceptorBinding.getExcludeDefaultInterceptors().isValue());
					}

					if (interceptorBinding.isSetExcludeClassInterceptors()) {
						binding.setExcludeClassInterceptors(interceptorBinding.getExcludeClassInterceptors().isValue());
					}
				}
			}
		}
	}

	/**
	 * Resolves each class name and appends its InterceptorInfo to the binding in list order. One
	 * InterceptorInfo is cached per class in moduleInfo, so the same interceptor bound to many
	 * beans shares one instance. An unloadable class aborts the whole list with
	 * InvalidDescriptorException.
	 */
	private void addInterceptorList(List<FullyQualifiedClassType> classList, ModuleInfo moduleInfo, InterceptorBindingInfo binding) throws ValidationException {
		boolean metadataComplete = moduleInfo.isMetadataComplete();
		try {
			for (FullyQualifiedClassType clsType : classList) {
				final Class cls = this.getClassOf(clsType);
				InterceptorInfo info = moduleInfo.getInterceptorInfo(cls);
				if (info == null) {
					info = composeInterceptorInfo(cls, metadataComplete);
					moduleInfo.putInterceptorInfo(cls, info);
				}
				binding.addInterceptor(info);
			}
		} catch (ClassNotFoundException e) {
			throw new InvalidDescriptorException(e, moduleInfo.getModuleId());
		}
	}

	// Process the interceptors declared in the ejb-jar descriptor.
	private void processInterceptors(InterceptorsType interceptors, ModuleInfo moduleInfo) throws ValidationException {
		// When metadata is complete, a new interceptor is created directly from its class;
		// otherwise composeInterceptorInfo(cls, false) builds it.
		boolean full = moduleInfo.isMetadataComplete();

		List<InterceptorType> interceptorList = interceptors.getInterceptor();
		for (InterceptorType interceptor : interceptorList) {
			try {
				final Class cls = this.getClassOf(interceptor.getInterceptorClass());
				// An InterceptorInfo created earlier for the same class is reused, and the
				// descriptor's callbacks are added to it.
				InterceptorInfo info = moduleInfo.getInterceptorInfo(cls);

				if (info == null) {
					if (full) {
						info = new InterceptorInfo(cls);
					} else {
						info = composeInterceptorInfo(cls, false);
					}
					moduleInfo.putInterceptorInfo(cls, info);
				}

				// Process method callbacks
				if (interceptor.isSetAroundInvoke()) {
					this.processAroundInvokeMethod(interceptor.getAroundInvoke(), cls, info);
				}
				if (interceptor.isSetAroundTimeout()) {
					this.processAroundTimeoutMethod(interceptor.getAroundTimeout(), cls, info);
				}
				if (interceptor.isSetPostConstruct()) {
					// Every interceptor lifecycle callback is looked up with a single
					// InvocationContext parameter, unlike bean-class callbacks.
					this.processLifecycleCallbackMethod(CallbackType.POST_CONSTRUCT, interceptor.getPostConstruct(), new Class[] { InvocationContext.class },
							cls, info);
				}
				if (interceptor.isSetPreDestroy()) {
					this.processLifecycleCallbackMethod(CallbackType.PRE_DESTROY, interceptor.getPreDestroy(), new Class[] { InvocationContext.class }, cls,
							info);
				}
				if (interceptor.isSetPostActivate()) {
					this.processLifecycleCallbackMethod(CallbackType.POST_ACTIVATE, interceptor.getPostActivate(), new Class[] { InvocationContext.class },
							cls, info);
				}
				if (interceptor.isSetPrePassivate()) {
					this.processLifecycleCallbackMethod(CallbackType.PRE_PASSIVATE, interceptor.getPrePassivate(), new Class[] { InvocationContext.class },
							cls, info);
				}

				// Process naming environment
				final NamingEnvironment env = info.getNamingEnvironment();
				final JndiEnvironmentRefsGroup envRefs = new JndiEnvironmentRefsGroup();
				envRefs.simpleEnvEntryList = interceptor.getEnvEntry();
				envRefs.ejbRefList = interceptor.getEjbRef();
				envRefs.ejbLocalRefList = interceptor.getEjbLocalRef();
				envRefs.serviceRefList = interceptor.getServiceRef();
				envRefs.resourceRefList = interceptor.getResourceRef();
				envRefs.resourceEnvRefList = interceptor.getResourceEnvRef();
				envRefs.messageDestinationRefList = interceptor.getMessageDestinationRef();
				envRefs.persistenceContextRefList = interceptor.getPersistenceContextRef();
				envRefs.persistenceUnitRefList = interceptor.getPersistenceUnitRef();
				envRefs.dataSourceList = interceptor.getDataSource();

				final EnvironmentDescriptorProcessor envProcessor = new EnvironmentDescriptorProcessor(env, loader);
				try {
					envProcessor.process(envRefs);
					info.setNamingEnvironment(envProcessor.getNamingEnvironment());
				} catch (InvalidDescriptorException e) {
					// Rewrapped so the error carries the module id.
					throw new InvalidDescriptorException(e.getMessage(), e, moduleInfo.getModuleId());
				}
			} catch (ClassNotFoundException e) {
				throw new InvalidDescriptorException(e, moduleInfo.getModuleId());
			}
		}
	}

	/**
	 * Records each container-transaction's attribute in the target bean's transaction attribute
	 * table. Later entries are applied after earlier ones, so a specific method entry listed after
	 * a wildcard overrides it for that method.
	 */
	private void processContainerTransactions(List<ContainerTransactionType> containerTransactions, Map<String, BeanInfo> beanMap)
			throws InvalidDescriptorException {
		if (containerTransactions == null)
			return;

		for (ContainerTransactionType containerTx : containerTransactions) {
			// An unrecognised trans-attribute value yields null here, and that null is stored as
			// the attribute.
			final TransactionAttributeType txAttr = getTransactionAttribute(containerTx.getTransAttribute());

			final List<MethodType> methods = containerTx.getMethod();
			for (MethodType method : methods) {
				try {
					final String ejbName = method.getEjbName().getValue().trim();

					final BeanInfo beanInfo = beanMap.get(ejbName);
					if (beanInfo == null) {
						throw new InvalidDescriptorException("Unknown ejb-name '" + ejbName + "' in container-transaction", ejbName);
					}

					// Entity beans and bean-managed-transaction beans are skipped without error,
					// so isBeanManagedTx must already reflect the bean's transaction-type when
					// this runs.
					if ((beanInfo instanceof EntityBeanInfo) || beanInfo.isBeanManagedTx()) {
						continue;
					}

					String name = method.getMethodName().getValue();
					// A method-name of "*" is stored with a null name, covering every method of
					// the chosen interface.
					if (name.equals("*")) {
						name = null;
					}

					MethodInterfaceType methodIntf = getMethodInterfaceType(method.getMethodIntf());
					final Class[] paramTypes = ClassUtil.getMethodParameters(method.getMethodParams(), loader);
					// For a wildcard name or when no parameter types come back, matching entries
					// are removed before the new attribute is set.
					if (name == null || paramTypes == null)
						beanInfo.getTxAttrTable().remove(name, paramTypes, methodIntf);
					beanInfo.getTxAttrTable().set(name, paramTypes, methodIntf, txAttr);
				} catch (ClassNotFoundException e) {
					throw new InvalidDescriptorException(e);
				}
			}
		}
	}

	/**
	 * Maps the descriptor's trans-attribute text to the EJB enum by exact, case-sensitive match.
	 * For example "RequiresNew" gives REQUIRES_NEW, while "requiresnew", any other text, or a null
	 * element gives null.
	 */
	protected TransactionAttributeType getTransactionAttribute(TransAttributeType transAttrType) {
		if (transAttrType != null) {
			String transAttr = transAttrType.getValue();
			if (transAttr.equals("NotSupported"))
				return TransactionAttributeType.NOT_SUPPORTED;
			else if (transAttr.equals("Supports"))
				return TransactionAttributeType.SUPPORTS;
			else if (transAttr.equals("Required"))
				return TransactionAttributeType.REQUIRED;
			else if (transAttr.equals("RequiresNew"))
				return TransactionAttributeType.REQUIRES_NEW;
			else if (transAttr.equals("Mandatory"))
				return TransactionAttributeType.MANDATORY;
			else if (transAttr.equals("Never"))
				return TransactionAttributeType.NEVER;
		}
		return null;
	}

	/**
	 * Converts method-intf text such as "Remote" through the enum's valueOf, so the text must
	 * match a constant name exactly or valueOf throws IllegalArgumentException; a null element
	 * gives null.
	 */
	public static MethodInterfaceType getMethodInterfaceType(MethodIntfType methodIntf) {
		if (methodIntf != null)
			return MethodInterfaceType.valueOf(methodIntf.getValue());
		return null;
	}

	/**
	 * Resolves a named-method element against a class. With method-params it returns exactly one
	 * method, or the reflection call throws NoSuchMethodException. Without them it returns every
	 * overload with that name. onlyPublic chooses getMethods, which covers public methods
	 * including inherited ones, or getDeclaredMethods, which covers any access level but only this
	 * class.
	 */
	protected ArrayList<Method> getMethod(Class cls, NamedMethodType namedMethod, boolean onlyPublic) throws NoSuchMethodException {
		try {
			final String name = namedMethod.getMethodName().getValue().trim();
			final ArrayList<Method> methods = new ArrayList<Method>();

			final MethodParamsType methodParams = namedMethod.getMethodParams();
			if (methodParams != null) {
				final Class[] paramTypes = ClassUtil.getMethodParameters(methodParams, loader);
				if (onlyPublic) {
					methods.add(cls.getMethod(name, paramTypes));
				} else {
					methods.add(cls.getDeclaredMethod(name, paramTypes));
				}
			} else {
				if (onlyPublic) {
					for (Method method : cls.getMethods()) {
						if (name.equals(method.getName())) {
							methods.add(method);
						}
					}
				} else {
					for (Method method : cls.getDeclaredMethods()) {
						if (name.equals(method.getName())) {
							methods.add(method);
						}
					}
				}

				// This emptiness check applies only to the name-only search; the exact-signature
				// branch throws from reflection instead.
				if (methods.size() < 1) {
					throw new NoSuchMethodException(ErrorMsgManager.getErrorStringMessage(JeusMessage_EJB._8085, new Object[] { name, cls.getName() }));
				}
			}

			return methods;
		} catch (ClassNotFoundException e) {
			// A parameter type that cannot be loaded is reported as a missing method, so callers
			// handle a single exception type.
			throw new NoSuchMethodException(e.getMessage());
		}
	}

	/**
	 * Returns the Class for a primitive keyword, including void, or null for anything else such as
	 * "Integer" or "int[]", letting callers fall back to loading a class by name.
	 */
	protected Class getPrimitiveType(String className) {
		if (className.equals("boolean")) {
			return boolean.class;
		} else if (className.equals("byte")) {
			return byte.class;
		} else if (className.equals("char")) {
			return char.class;
		} else if (className.equals("double")) {
			return double.class;
		} else if (className.equals("float")) {
			return float.class;
		} else if (className.equals("int")) {
			return int.class;
		} else if (className.equals("long")) {
			return long.class;
		} else if (className.equals("short")) {
			return short.class;
		} else if (className.equals("void")) {
			return void.class;
		} else {
			return null;
		}
	}

	protected Class getClassOf(FullyQualifiedClassType classType) throws ClassNotFoundException {
		// The name is trimmed, and initialize=false loads the class without running its static
		// initialisers.
		return Class.forName(classType.getValue().trim(), false, loader);
	}

	/**
	 * Returns null rather than an empty array for a null or empty list. Names are copied as
	 * written, without the trimming getClassesOf applies.
	 */
	protected String[] getClassNamesOf(List<FullyQualifiedClassType> list) {
		if (list != null && list.size() > 0) {
			final String[] classes = new String[list.size()];
			for (int i = 0; i < classes.length; i++) {
				classes[i] = list.get(i).getValue();
			}
			return classes;
		}
		return null;
	}

	/**
	 * Same null-on-empty rule as getClassNamesOf. Each name is trimmed and loaded without
	 * initialisation, and the first unloadable name aborts with ClassNotFoundException.
	 */
	protected Class[] getClassesOf(List<FullyQualifiedClassType> list) throws ClassNotFoundException {
		if (list != null && list.size() > 0) {
			final Class[] classes = new Class[list.size()];
			for (int i = 0; i < classes.length; i++) {
				classes[i] = Class.forName(list.get(i).getValue().trim(), false, loader);
			}
			return classes;
		}
		return null;
	}

	/**
	 * Only the exact value "Bean" marks bean-managed transactions; any other value sets false, and
	 * a missing element leaves the current setting unchanged.
	 */
	protected void processTransactionType(TransactionTypeType txType, BeanInfo beanInfo) {
		if (txType != null) {
			beanInfo.setBeanManagedTx(txType.getValue().equals("Bean"));
		}
	}

	/**
	 * A null method element is a no-op, so the bean keeps whatever timeout method it already had.
	 * Otherwise the found method is installed and flagged as coming from the descriptor, and both
	 * a missing and an invalid method are reported against this bean.
	 */
	public static void processTimeoutMethod(NamedMethodType method, Class ejbClass, BeanInfo beanInfo, ClassLoader loader) throws InvalidDescriptorException {

		if (method != null) {
			Method m = null;
			try {
				m = findTimeoutCallbackMethod(method, ejbClass, loader);

			} catch (NoSuchMethodException e) {
				throw new InvalidDescriptorException("The timeout method was not found.", beanInfo.getModuleId(), beanInfo.getBeanName());
			}

			if (!isValidTimeoutMethod(m)) {
				throw new InvalidDescriptorException("The timeout method is not valid.", beanInfo.getModuleId(), beanInfo.getBeanName());
			}

			beanInfo.setTimeoutMethod(m);
			beanInfo.setTimeoutMethodDefinedByDescriptor(true);
		}
	}

	/**
	 * Builds one calendar-based automatic timer from a timer element. It resolves and validates
	 * the callback, converts the schedule to a ScheduleExpression, copies persistent and info into
	 * a TimerConfig when present, and registers all of it on the bean.
	 */
	public static void processScheduleMethod(TimerType timerType, Class ejbClass, BeanInfo beanInfo, ClassLoader loader) throws InvalidDescriptorException {
		if (timerType == null) {
			return;
		}

		try {
			// Timeout callback method.
			final NamedMethodType method = timerType.getTimeoutMethod();
			final Method m = findTimeoutCallbackMethod(method, ejbClass, loader);
			if (!isValidTimeoutMethod(m)) {
				throw new InvalidDescriptorException("The timeout callback method is not valid: " + m, beanInfo.getModuleId(), beanInfo.getBeanName());
			}

			ScheduleExpression scheduleExpr = transformScheduleJaxbIntoExpression(timerType);
			ScheduleExpressionInterpretor interpretor = new ScheduleExpressionInterpretor(scheduleExpr);

			// A TimerConfig left untouched keeps its own defaults when the descriptor omits
			// persistent or info.
			TimerConfig timerConfig = new TimerConfig();
			if (timerType.isSetPersistent()) {
				timerConfig.setPersistent(timerType.getPersistent().isValue());
			}

			if (timerType.isSetInfo()) {
				timerConfig.setInfo(timerType.getInfo().getValue());
			}

			addCalendarTimerInformation(beanInfo, m, interpretor, timerConfig);
		} catch (NoSuchMethodException e) {
			throw new InvalidDescriptorException(e, beanInfo.getModuleId(), beanInfo.getBeanName());
		}
	}

	/**
	 * If method-params lists parameters, only a single-Timer-argument signature is tried.
	 * Otherwise a no-argument method is tried first and a (Timer) method second, so when both
	 * exist the no-argument one wins.
	 */
	private static Method findTimeoutCallbackMethod(NamedMethodType method, Class ejbClass, ClassLoader loader) throws NoSuchMethodException {
		Method m;

		if (method.isSetMethodParams() && method.getMethodParams().isSetMethodParam()) {
			m = ClassUtil.getMethod(ejbClass, method, new Class[] { Timer.class }, loader);
		} else {
			try {
				m = ClassUtil.getMethod(ejbClass, method, new Class[] {}, loader);
			} catch (NoSuchMethodException e) {
				m = ClassUtil.getMethod(ejbClass, method, new Class[] { Timer.class }, loader);
			}
		}
		return m;
	}

	/**
	 * Copies only the schedule fields present in the descriptor, so absent ones keep
	 * ScheduleExpression's own defaults. Timezone, start and end come from the enclosing timer
	 * element rather than the schedule, and start and end are converted from XML calendar values
	 * to Date.
	 */
	public static ScheduleExpression transformScheduleJaxbIntoExpression(TimerType timerType) {
		TimerScheduleType scheduleType = timerType.getSchedule();
		ScheduleExpression scheduleEx = new ScheduleExpression();

		if (scheduleType.isSetSecond()) {
			scheduleEx.second(scheduleType.getSecond().getValue());
		}

		if (scheduleType.isSetMinute()) {
			scheduleEx.minute(scheduleType.getMinute().getValue());
		}

		if (scheduleType.isSetHour()) {
			scheduleEx.hour(scheduleType.getHour().getValue());
		}

		if (scheduleType.isSetDayOfWeek()) {
			scheduleEx.dayOfWeek(scheduleType.getDayOfWeek().getValue());
		}

		if (scheduleType.isSetMonth()) {
			scheduleEx.month(scheduleType.getMonth().getValue());
		}

		if (scheduleType.isSetDayOfMonth()) {
			scheduleEx.dayOfMonth(scheduleType.getDayOfMonth().getValue());
		}

		if (scheduleType.isSetYear()) {
			scheduleEx.year(scheduleType.getYear().getValue());
		}

		if (timerType.isSetTimezone()) {
			scheduleEx.timezone(timerType.getTimezone().getValue());
		}

		if (timerType.isSetStart()) {
			scheduleEx.start(timerType.getStart().toGregorianCalendar().getTime());
		}

		if (timerType.isSetEnd()) {
			scheduleEx.end(timerType.getEnd().toGregorianCalendar().getTime());
		}

		return scheduleEx;
	}

	/**
	 * getDeclaredMethod finds only methods declared directly on the class, so a callback inherited
	 * from a superclass fails here with InvalidDescriptorException. A lifecycle-callback-class
	 * element, when set, replaces defaultCls as the class searched.
	 */
	protected void processLifecycleCallbackMethod(CallbackType type, List<LifecycleCallbackType> callbacks, Class[] methodParamTypes, Class defaultCls,
			InterceptorInfo info) throws InvalidDescriptorException {
		for (LifecycleCallbackType callback : callbacks) {
			try {
				final Class cls = callback.isSetLifecycleCallbackClass() ? getClassOf(callback.getLifecycleCallbackClass()) : defaultCls;
				final String methodName = callback.getLifecycleCallbackMethod().getValue().trim();
				final Method method = cls.getDeclaredMethod(methodName, methodParamTypes);

				info.addCallbackMethod(type, method);
				// Post-construct and pre-destroy methods are also recorded through the dedicated
				// setters, in addition to the generic callback list.
				if (type == CallbackType.POST_CONSTRUCT) {
					info.setPostConstructOnBeanClass(method);
				} else if (type == CallbackType.PRE_DESTROY) {
					info.setPreDestroyOnBeanClass(method);
				}
			} catch (ClassNotFoundException e) {
				throw new InvalidDescriptorException(e);
			} catch (NoSuchMethodException e) {
				throw new InvalidDescriptorException(e);
			}
		}
	}

	/**
	 * Each around-invoke entry must name a method declared directly on the chosen class that takes
	 * exactly one InvocationContext. Methods are added in descriptor order.
	 */
	protected void processAroundInvokeMethod(List<AroundInvokeType> aroundInvokes, Class defaultCls, InterceptorInfo info) throws InvalidDescriptorException {
		for (AroundInvokeType aroundInvoke : aroundInvokes) {
			try {
				final Class cls = aroundInvoke.isSetClazz() ? getClassOf(aroundInvoke.getClazz()) : defaultCls;
				final String methodName = aroundInvoke.getMethodName().getValue().trim();

				final Method method = cls.getDeclaredMethod(methodName, new Class[] { InvocationContext.class });
				info.addAroundInvokeMethod(method);
			} catch (ClassNotFoundException e) {
				throw new InvalidDescriptorException(e);
			} catch (NoSuchMethodException e) {
				throw new InvalidDescriptorException(e);
			}
		}
	}

	/**
	 * Same lookup rules as around-invoke, applied to around-timeout entries.
	 */
	protected void processAroundTimeoutMethod(List<AroundTimeoutType> aroundTimeouts, Class defaultCls, InterceptorInfo info) throws InvalidDescriptorException {
		for (AroundTimeoutType aroundTimeout : aroundTimeouts) {
			try {
				final Class cls = aroundTimeout.isSetClazz() ? getClassOf(aroundTimeout.getClazz()) : defaultCls;
				final String methodName = aroundTimeout.getMethodName().getValue().trim();

				final Method method = cls.getDeclaredMethod(methodName, new Class[] { InvocationContext.class });
				info.addAroundTimeoutMethod(method);
			} catch (ClassNotFoundException e) {
				throw new InvalidDescriptorException(e);
			} catch (NoSuchMethodException e) {
				throw new InvalidDescriptorException(e);
			}
		}
	}

	/**
	 * Indexes the JEUS bean entries by ejb-name. HashMap.put returns the previous value, so a
	 * second entry with the same name is detected and rejected. A descriptor without a bean list
	 * yields an empty map.
	 */
	public static HashMap<String, JeusBeanType> getJeusBeanMap(JeusEjbDdType ejbDD) throws InvalidDescriptorException {
		final HashMap<String, JeusBeanType> jeusBeanMap = new HashMap<String, JeusBeanType>();
		final BeanlistType beanlist = ejbDD.getBeanlist();
		if (beanlist != null) {
			final List<JeusBeanType> jeusBeans = beanlist.getJeusBean();
			for (JeusBeanType jeusBean : jeusBeans) {
				String ejbName = jeusBean.getEjbName();
				if (jeusBeanMap.put(ejbName, jeusBean) != null) {
					throw new InvalidDescriptorException("duplicated bean ejb-name in jeus-ejb-dd.xml", ejbName);
				}
			}
		}
		return jeusBeanMap;
	}

	/**
	 * Applies clustering settings only to session beans. A bean counts as clustered only when
	 * enable-clustering is explicitly true and the deployer reports a clustered application;
	 * otherwise it is marked unclustered and nothing else is read.
	 */
	public static void processClusteringMetadata(JeusBeanType jeusBean, BeanInfo beanInfo, ClassLoader loader) throws InvalidDescriptorException {
		if (beanInfo.getEJBType() != EnterpriseBeanType.SESSION)
			return;

		boolean isClustered = false;
		ClusteringType cluster = jeusBean.getClustering();

		if (cluster != null && cluster.isSetEnableClustering() && cluster.getEnableClustering()) {
			isClustered = true;
		}

		// Clustering is disabled unless the application is deployed as clustered.
		if (!beanInfo.getModuleInfo().getEjbModuleDeployer().isClusteredApplication()) {
			isClustered = false;
		}

		beanInfo.setClustered(isClustered);
		if (cluster == null || !beanInfo.isClustered()) {
			return;
		}

		if (cluster.isSetCreateIdempotent()) {
			beanInfo.getHomeIdempotentMethods().add("create", null, cluster.getCreateIdempotent());
		} else if (!beanInfo.isClustered() && ((SessionBeanInfo) beanInfo).isStateless()) {
			beanInfo.getHomeIdempotentMethods().add("create", null, Boolean.TRUE);
		}

		// Includes are applied before excludes, and each entry replaces earlier ones for the same
		// method key. For example, foo listed as idempotent and later as excluded ends up false.
		if (cluster.isSetEjbRemoteIdempotentMethod()) {
			List<MethodParamType> methods = cluster.getEjbRemoteIdempotentMethod();
			processIdempotentMetadata(methods, loader, beanInfo.getRemoteIdempotentMethods(), Boolean.TRUE);
		}

		if (cluster.isSetEjbRemoteIdempotentExcludeMethod()) {
			List<MethodParamType> methods = cluster.getEjbRemoteIdempotentExcludeMethod();
			processIdempotentMetadata(methods, loader, beanInfo.getRemoteIdempotentMethods(), Boolean.FALSE);
		}

		if (cluster.isSetEjbHomeIdempotentMethod()) {
			List<MethodParamType> methods = cluster.getEjbHomeIdempotentMethod();
			processIdempotentMetadata(methods, loader, beanInfo.getHomeIdempotentMethods(), Boolean.TRUE);
		}

		if (cluster.isSetEjbHomeIdempotentExcludeMethod()) {
			List<MethodParamType> methods = cluster.getEjbHomeIdempotentExcludeMethod();
			processIdempotentMetadata(methods, loader, beanInfo.getHomeIdempotentMethods(), Boolean.FALSE);
		}

		// Replication is processed last because it reads the remote idempotent table filled above.
		if (cluster.isSetReplication()) {
			processReplicationModeOfMethod(cluster, beanInfo, loader);
		}
	}

	/**
	 * Builds the per-method replication mode table. Remote idempotent methods without a mode get
	 * NONE, a "*" entry replaces the whole table with one global mode, and explicit per-method
	 * entries then override it.
	 */
	private static void processReplicationModeOfMethod(ClusteringType cluster, BeanInfo beanInfo, ClassLoader loader) throws InvalidDescriptorException {
		ReplicationType replicationType = cluster.getReplication();

		MethodTable replicationModeTable = beanInfo.getReplicationModeOfMethods();
		if (replicationType.isSetBeanMode()) {
			beanInfo.setReplicationModeOfBean(getReplicationMode(replicationType.getBeanMode()));
		}

		// Idempotent methods without an explicit mode are not replicated.
		MethodTable idempotents = beanInfo.getRemoteIdempotentMethods();
		Set keySet = idempotents.keySet();
		// Keys are assumed to be String method identifiers; a non-String key would throw
		// ClassCastException here.
		for (Object aKeySet : keySet) {
			String methodIdentifier = (String) aKeySet;
			if (replicationModeTable.getValue(methodIdentifier) == null) {
				replicationModeTable.add(methodIdentifier, ReplicationMode.NONE);
			}
		}

		if (replicationType.isSetMethods()) {
			ReplicationMethodsType methods = replicationType.getMethods();
			if (methods.isSetMethod()) {
				List<ReplicationOfMethodType> modeList = methods.getMethod();

				for (ReplicationOfMethodType replicationMode : modeList) {
					String methodName = replicationMode.getMethodName();
					// Only the first "*" entry is used. Clearing here also discards the NONE
					// defaults added for idempotent methods just above.
					if (methodName.equals("*")) {
						// (method-name is *) --> global mode
						replicationModeTable.clear();
						replicationModeTable.add(null, null, getReplicationMode(replicationMode.getMode()));
						break;
					}
				}

				// The second pass runs after any global mode is set, so specific methods override
				// it regardless of where "*" appears in the list.
				for (ReplicationOfMethodType replicationMode : modeList) {
					String methodName = replicationMode.getMethodName();
					if (methodName.equals("*")) {
						continue;
					}

					ReplicationMode methodMode = getReplicationMode(replicationMode.getMode());
					jeus.xml.binding.jeusDD.MethodParamsType methodParams = replicationMode.getMethodParams();
					if (methodParams == null) {
						// null means overloaded methods.
						replicationModeTable.remove(methodName); // remove the
						// previous
						// mode
						replicationModeTable.add(methodName, null, methodMode);
					} else {
						// Explicit parameters target one overload: for example foo with
						// method-param int replaces only foo(int), leaving foo(String) on its
						// earlier mode.
						Class[] paramTypes = getMethodParameters(methodParams, loader, methodName);
						replicationModeTable.remove(methodName, paramTypes);
						replicationModeTable.add(methodName, paramTypes, methodMode);
					}
				}
			}
		}
	}

	/**
	 * Writes idempotent flags into the table. An entry without method-params covers every overload
	 * of the name, and an entry with them covers one signature.
	 */
	private static void processIdempotentMetadata(List<MethodParamType> methods, ClassLoader loader, MethodTable idempotentMethods, Boolean idempotent)
			throws InvalidDescriptorException {
		for (MethodParamType method : methods) {
			String methodName = method.getMethodName();
			jeus.xml.binding.jeusDD.MethodParamsType methodParams = method.getMethodParams();

			// A "*" entry clears the table, including entries from any earlier include or exclude
			// pass, sets one global flag, and ignores the rest of the list.
			if (methodName.equals("*")) {
				idempotentMethods.clear();
				idempotentMethods.add(null, null, idempotent);
				break;
			}

			if (methodParams == null) {
				// null means overloaded methods.
				idempotentMethods.remove(methodName);
				idempotentMethods.add(methodName, null, idempotent);
			} else {
				Class[] paramTypes = getMethodParameters(methodParams, loader, methodName);
				idempotentMethods.remove(methodName, paramTypes);
				idempotentMethods.add(methodName, paramTypes, idempotent);
			}
		}
	}

	/**
	 * Translates the descriptor's replication mode into the runtime enum one-to-one.
	 */
	private static ReplicationMode getReplicationMode(ReplicationModeType mode) {
		switch (mode) {
		case SYNC:
			return ReplicationMode.SYNC;
		case ASYNC:
			return ReplicationMode.ASYNC;
		case NONE:
			return ReplicationMode.NONE;
		}

		assert (false) : "Unknown mode " + mode;
		return null;
	}

	/**
	 * Returns null when method-params is absent, which callers treat as all overloads; an empty
	 * element gives an empty array, which is a no-argument signature. Each name is trimmed and
	 * resolved through StringUtil.getClassFromString.
	 */
	private static Class[] getMethodParameters(jeus.xml.binding.jeusDD.MethodParamsType params, ClassLoader loader, String methodName)
			throws InvalidDescriptorException {
		Class[] paramTypes = null;
		try {
			// get method-param values
			if (params != null) {
				List<String> paramsList = params.getMethodParam();
				paramTypes = new Class[paramsList.size()];

				for (int i = 0; i < paramTypes.length; i++) {
					String paramClass = (paramsList.get(i)).trim();
					paramTypes[i] = StringUtil.getClassFromString(paramClass, loader);
				}
			}
			return paramTypes;
		} catch (ClassNotFoundException e) {
			// Reports the bad parameter and method name so the descriptor entry can be found.
			throw new InvalidDescriptorException("Wrong method-param [" + e.getMessage() + "] of method-name [" + methodName + "]"
					+ " in jeus-ejb-dd.xml; 'method-param' must be a Java primitive type or a valid fully-qualified name.");
		}
	}

	/*
	 * All below static methods are helper methods which read standard
	 * descriptors and Jeus proprietary descriptors.
	 */
	public static EjbJarType getEjbJar(String ejbJarXmlPath, FileArchive archive, String appName, boolean embeddedInWebModule) throws JAXBException,
			IOException, JeusDeploymentException {
		EjbJarType ejbJar = null;
		InputStream ejbJarIs = null;
		try {
			EjbDeploymentDescriptorFile ejbDescFile;
			// A bean module inside a web module is looked up under WEB-INF instead of the default
			// location.
			if (embeddedInWebModule)
				ejbDescFile = new EjbDeploymentDescriptorFile("WEB-INF");
			else
				ejbDescFile = new EjbDeploymentDescriptorFile();

			File ejbJarPathFile = getDescriptorFile(ejbJarXmlPath, "ejb-jar", archive, appName, ejbDescFile);
			// A missing descriptor returns null; the finally block still runs but has no stream to
			// close.
			if (ejbJarPathFile == null)
				return null;

			ejbJarIs = new FileInputStream(ejbJarPathFile);
			ejbJar = (EjbJarType) ejbDescFile.getDeploymentDescriptor(ejbJarIs);
		} finally {
			// Closing is attempted even if unmarshalling failed, and a close failure is ignored so
			// it cannot hide the original result or error.
			if (ejbJarIs != null) {
				try {
					ejbJarIs.close();
				} catch (IOException e) {
				}
			}
		}
		return ejbJar;
	}

	public static JeusEjbDdType getJeusEjbDd(String jeusEjbDdPath, FileArchive archive, String appName, boolean embeddedInWebModule, String moduleName)
			throws JAXBException, IOException, JeusDeploymentException {
		JeusEjbDdType ejbDD = null;
		InputStream ejbDDIs = null;
		try {
			EjbRuntimeDDFile jeusEjbDDFile;
			if (embeddedInWebModule)
				jeusEjbDDFile = new EjbRuntimeDDFile("WEB-INF");
			else
				jeusEjbDDFile = new EjbRuntimeDDFile();
			// The module name is set before the file lookup and parse, which both use this
			// descriptor object.
			jeusEjbDDFile.setModuleName(moduleName);

			File descFile = getDescriptorFile(jeusEjbDdPath, "jeus-ejb-dd", archive, appName, jeusEjbDDFile);
			if (descFile != null) {
				ejbDDIs = new FileInputStream(descFile);
				ejbDD = (JeusEjbDdType) jeusEjbDDFile.getDeploymentDescriptor(ejbDDIs);
			} else {
				// A missing JEUS descriptor yields a fresh empty descriptor rather than null, so
				// callers always get an object.
				ejbDD = (JeusEjbDdType) jeusEjbDDFile.newDeploymentDescriptor();
			}
		} finally {
			if (ejbDDIs != null) {
				try {
					ejbDDIs.close();
				} catch (IOException e) {
				}
			}
		}

		return ejbDD;
	}

	/**
	 * Resolves a descriptor location. An explicit path must be absolute; if it names a directory,
	 * the file name is derived as descriptorName_appName.xml, for example /opt/dd with jeus-ejb-dd
	 * and app shop gives /opt/dd/jeus-ejb-dd_shop.xml. A missing explicit file is logged and gives
	 * null.
	 */
	public static File getDescriptorFile(String descPath, String descriptorName, FileArchive moduleHome, String appName, DescriptorFile descriptorFile)
			throws JeusDeploymentException {
		File file = null;
		if (descPath != null) {
			file = new File(descPath);
			if (file.isAbsolute() == false)
				throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_EJB8._5105, appName, descriptorName));
			if (file.isDirectory())
				file = new File(file, descriptorName + "_" + appName + ".xml");
			if (!file.exists()) {
				logger.log(JeusMessage_EJB8._5106_LEVEL, JeusMessage_EJB8._5106, file);
				return null;
			}
		} else if (moduleHome != null) {
			// Without an explicit path, the descriptor file object finds the descriptor inside the
			// module archive.
			file = descriptorFile.getDeploymentDescriptorFile(moduleHome);
		} else {
			// With neither a path nor an archive this is only logged and null is returned.
			logger.log(JeusMessage_EJB8._5107_LEVEL, JeusMessage_EJB8._5107);
		}
		return file;
	}
}
