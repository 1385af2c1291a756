/*
 * Each optional element is written only when present, so values from annotations survive wherever
 * the descriptor is silent, while business interfaces, timers, init and remove methods are added
 * to theirs. Views are read first, then transaction type, stateful timeout, timers, start-up,
 * concurrency and depends-on. After those come the per-method settings, then the bean-class
 * interceptor methods, which go into the InterceptorInfo annotation processing stored. Environment
 * references merge into the existing naming environment, and run-as comes last. A class that
 * cannot be loaded or a method that cannot be found becomes an InvalidDescriptorException naming
 * the module and bean.
 */
package jeus.ejb.metadata.descriptor;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.ejb.LockType;

import jeus.container.namingenv.EnvironmentDescriptorProcessor;
import jeus.container.namingenv.JndiEnvironmentRefsGroup;
import jeus.deploy.InvalidDescriptorException;
import jeus.deploy.ValidationException;
import jeus.ejb.interceptor.CallbackType;
import jeus.ejb.metadata.AccessTimeoutHolder;
import jeus.ejb.metadata.InterceptorInfo;
import jeus.ejb.metadata.LockAttr;
import jeus.ejb.metadata.ModuleInfo;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.util.ClassUtil;
import jeus.xml.binding.j2ee.AccessTimeoutType;
import jeus.xml.binding.j2ee.AsyncMethodType;
import jeus.xml.binding.j2ee.ConcurrentMethodType;
import jeus.xml.binding.j2ee.EjbLinkType;
import jeus.xml.binding.j2ee.FullyQualifiedClassType;
import jeus.xml.binding.j2ee.InitMethodType;
import jeus.xml.binding.j2ee.NamedMethodType;
import jeus.xml.binding.j2ee.RemoveMethodType;
import jeus.xml.binding.j2ee.SessionBeanType;
import jeus.xml.binding.j2ee.TimerType;

/**
 * Copies a session element of ejb-jar.xml into its SessionBeanInfo, over what the annotations
 * gave: views, transaction type, timeout method and timers, start-up, concurrency, stateful
 * methods, the bean class's interceptor methods and callbacks, environment and run-as.
 */
public class SessionDescProcessor extends EJBDescProcessor {
	public SessionDescProcessor(ModuleInfo moduleInfo) {
		super(moduleInfo);
	}

	public void processSession(SessionBeanType session, SessionBeanInfo info) throws ValidationException {
		// The bean class is already loaded here; the methods named below are resolved against it.
		Class beanClass = info.getBeanClass();
		try {
			if (session.isSetMappedName()) {
				info.setMappedJndiName(session.getMappedName().getValue().trim());
			}
			if (session.isSetHome()) {
				info.setEJBHomeClassName(session.getHome().getValue().trim());
			}
			if (session.isSetRemote()) {
				info.setEJBObjectClassName(session.getRemote().getValue().trim());
			}
			if (session.isSetLocalHome()) {
				info.setEJBLocalHomeClassName(session.getLocalHome().getValue().trim());
			}
			if (session.isSetLocal()) {
				info.setEJBLocalObjectClassName(session.getLocal().getValue().trim());
			}
			for (FullyQualifiedClassType c : session.getBusinessLocal()) {
				// A class that fails to load ends the whole view section through the catch below.
				info.addLocalBusinessInterface(getClassOf(c));
			}
			for (FullyQualifiedClassType c : session.getBusinessRemote()) {
				info.addRemoteBusinessInterface(getClassOf(c));
			}
			if (session.isSetLocalBean()) {
				// The element's presence alone turns the no-interface view on; the descriptor
				// cannot turn it off.
				info.setLocalBean(true);
			}
			if (session.isSetServiceEndpoint()) {
				info.setServiceEndpointClassName(session.getServiceEndpoint().getValue().trim());
			}
		} catch (ClassNotFoundException e) {
			throw new InvalidDescriptorException(e, moduleInfo.getModuleId(), info.getBeanName());
		}

		processTransactionType(session.getTransactionType(), info);
		if (session.isSetStatefulTimeout()) {
			long timeout = session.getStatefulTimeout().getTimeout().getValue().longValue();
			// A positive timeout is converted with its unit, for example 5 Minutes gives 300000
			// ms; zero and negative values are stored as given without reading the unit.
			info.setStatefulTO(timeout > 0 ? toTimeUnit(session.getStatefulTimeout().getUnit().getValue()).toMillis(timeout) : timeout);
		}
		processTimeoutMethod(session.getTimeoutMethod(), beanClass, info, loader);
		for (TimerType timer : session.getTimer()) {
			processScheduleMethod(timer, beanClass, info, loader);
		}
		// Only a true value marks start-up; false leaves what the annotations set.
		if (session.isSetInitOnStartup() && session.getInitOnStartup().isValue()) {
			info.setStartup();
		}
		if (session.isSetConcurrencyManagementType()) {
			// Only an exact "Bean" after trimming gives true; "Container" or anything else gives
			// false.
			info.setBeanManagedConcurency(session.getConcurrencyManagementType().getValue().trim().equals("Bean"));
		}
		if (session.isSetDependsOn()) {
			List<EjbLinkType> names = session.getDependsOn().getEjbName();
			String[] dependsOn = new String[names.size()];
			for (int i = 0; i < dependsOn.length; i++) {
				// The names keep the descriptor's order.
				dependsOn[i] = names.get(i).getValue().trim();
			}
			info.setDependsOn(dependsOn);
		}

		try {
			// Unresolvable methods and parameter classes both arrive as NoSuchMethodException.
			processMethods(session, info, beanClass);
		} catch (NoSuchMethodException e) {
			throw new InvalidDescriptorException(e, moduleInfo.getModuleId(), info.getBeanName());
		}

		// Descriptor interceptor methods are added to the bean class's own InterceptorInfo, set
		// during annotation processing.
		InterceptorInfo own = info.getBeanClassInterceptorInfo();
		processAroundInvokeMethod(session.getAroundInvoke(), beanClass, own);
		processAroundTimeoutMethod(session.getAroundTimeout(), beanClass, own);
		// Lifecycle callbacks on the bean class take no parameters, so one empty array serves all
		// four.
		Class[] none = new Class[0];
		processLifecycleCallbackMethod(CallbackType.POST_CONSTRUCT, session.getPostConstruct(), none, beanClass, own);
		processLifecycleCallbackMethod(CallbackType.PRE_DESTROY, session.getPreDestroy(), none, beanClass, own);
		processLifecycleCallbackMethod(CallbackType.POST_ACTIVATE, session.getPostActivate(), none, beanClass, own);
		processLifecycleCallbackMethod(CallbackType.PRE_PASSIVATE, session.getPrePassivate(), none, beanClass, own);

		JndiEnvironmentRefsGroup envRefs = new JndiEnvironmentRefsGroup();
		envRefs.simpleEnvEntryList = session.getEnvEntry();
		envRefs.ejbRefList = session.getEjbRef();
		envRefs.ejbLocalRefList = session.getEjbLocalRef();
		envRefs.serviceRefList = session.getServiceRef();
		envRefs.resourceRefList = session.getResourceRef();
		envRefs.resourceEnvRefList = session.getResourceEnvRef();
		envRefs.messageDestinationRefList = session.getMessageDestinationRef();
		envRefs.persistenceContextRefList = session.getPersistenceContextRef();
		envRefs.persistenceUnitRefList = session.getPersistenceUnitRef();
		envRefs.dataSourceList = session.getDataSource();
		// Starts from the bean's current naming environment, so references found by annotations
		// are kept, and the merged result replaces it.
		EnvironmentDescriptorProcessor envProcessor = new EnvironmentDescriptorProcessor(info.getBeanNamingEnvironment(), loader);
		envProcessor.process(envRefs);
		info.setBeanNamingEnvironment(envProcessor.getNamingEnvironment());

		if (session.isSetSecurityIdentity() && session.getSecurityIdentity().isSetRunAs()) {
			info.setRunAsRole(session.getSecurityIdentity().getRunAs().getRoleName().getValue().trim());
		}
	}

	private void processMethods(SessionBeanType session, SessionBeanInfo info, Class beanClass)
			throws NoSuchMethodException, ValidationException {
		for (ConcurrentMethodType cm : session.getConcurrentMethod()) {
			String name = nameOf(cm.getMethod());
			Class[] params = paramsOf(cm.getMethod());
			// For a named method, the existing lock setting of its first match is read so that an
			// entry giving only a lock or only an access timeout keeps the other part; "*" skips
			// the lookup.
			LockAttr current = name == null ? null : info.getLockTable().get(getMethod(beanClass, cm.getMethod(), true).get(0), null);
			// The lock text is upper-cased, so "Read" becomes READ; an unknown name throws
			// IllegalArgumentException from valueOf.
			LockType lock = cm.isSetLock() ? LockType.valueOf(cm.getLock().getValue().trim().toUpperCase(Locale.ENGLISH))
					: current == null ? null : current.getLockType();
			AccessTimeoutType at = cm.getAccessTimeout();
			// Without an access-timeout element and no earlier setting, the timeout is -1 and the
			// unit null.
			long timeout = at != null ? at.getTimeout().getValue().longValue() : current == null ? -1 : current.getTimeout();
			TimeUnit unit = at != null ? toTimeUnit(at.getUnit().getValue()) : current == null ? null : current.getTimeUnit();
			info.getLockTable().set(name, params, null, new LockAttr(lock, timeout, unit));
			if (at != null) {
				// The access timeout table is written only when the descriptor gives a timeout.
				info.getAccesTimeoutTable().set(name, params, null, new AccessTimeoutHolder(timeout, unit));
			}
		}
		for (InitMethodType init : session.getInitMethod()) {
			String create = init.getCreateMethod().getMethodName().getValue().trim();
			// One create name may be bound to every bean method that getMethod returns.
			for (Method m : getMethod(beanClass, init.getBeanMethod(), false)) {
				info.addInitMethod(create, m);
			}
		}
		for (RemoveMethodType remove : session.getRemoveMethod()) {
			// Retention is on only when the element is present and true.
			boolean retain = remove.isSetRetainIfException() && remove.getRetainIfException().isValue();
			for (Method m : getMethod(beanClass, remove.getBeanMethod(), true)) {
				info.addRemoveMethod(m, retain);
			}
		}
		for (AsyncMethodType async : session.getAsyncMethod()) {
			String name = async.getMethodName().getValue().trim();
			try {
				// "*" becomes a null name, which applies the asynchronous mode to all methods.
				info.getAsyncModeTable().set(name.equals("*") ? null : name,
						ClassUtil.getMethodParameters(async.getMethodParams(), loader), null, null, Boolean.TRUE);
			} catch (ClassNotFoundException e) {
				throw new InvalidDescriptorException(e, moduleInfo.getModuleId(), info.getBeanName());
			}
		}
		if (session.isSetAfterBeginMethod()) {
			// Only the first method returned is used as the callback.
			info.setAfterBegin(getMethod(beanClass, session.getAfterBeginMethod(), false).get(0));
		}
		if (session.isSetBeforeCompletionMethod()) {
			info.setBeforeCompletion(getMethod(beanClass, session.getBeforeCompletionMethod(), false).get(0));
		}
		if (session.isSetAfterCompletionMethod()) {
			info.setAfterCompletion(getMethod(beanClass, session.getAfterCompletionMethod(), false).get(0));
		}
	}

	private static String nameOf(NamedMethodType m) {
		String name = m.getMethodName().getValue().trim();
		// "*" maps to null, which the method tables take as every method.
		return name.equals("*") ? null : name;
	}

	private Class[] paramsOf(NamedMethodType m) throws NoSuchMethodException {
		try {
			return ClassUtil.getMethodParameters(m.getMethodParams(), loader);
		} catch (ClassNotFoundException e) {
			// Turned into NoSuchMethodException so processSession reports it the same way as a
			// missing method.
			throw new NoSuchMethodException(e.getMessage());
		}
	}

	private static TimeUnit toTimeUnit(String unit) {
		// Trimmed and upper-cased, so " Minutes " becomes MINUTES; an unknown unit throws
		// IllegalArgumentException.
		return TimeUnit.valueOf(unit.trim().toUpperCase(Locale.ENGLISH));
	}
}
