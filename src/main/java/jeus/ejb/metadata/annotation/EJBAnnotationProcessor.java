/*
 * Reads the annotations on one bean method and on the classes of its hierarchy. processMethod
 * finds the method's transaction attribute, checks and records timeout and schedule methods, and
 * gives public methods their interceptor binding. Interceptor classes are looked up in the
 * module's ModuleInfo and are composed and cached there the first time one is seen. Subclasses
 * call processClassLevelInterceptors and processTransactionManagement for each class, and both
 * write into the SessionBeanInfo they are passed.
 */
package jeus.ejb.metadata.annotation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.security.RunAs;
import javax.ejb.Schedule;
import javax.ejb.Schedules;
import javax.ejb.ScheduleExpression;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.ExcludeDefaultInterceptors;
import javax.interceptor.Interceptors;

import jeus.container.annotation.AnnotationProcessor;
import jeus.deploy.InvalidAnnotationException;
import jeus.deploy.ValidationException;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.EJBMetadataProcessor;
import jeus.ejb.metadata.InterceptorBindingInfo;
import jeus.ejb.metadata.InterceptorInfo;
import jeus.ejb.metadata.ModuleInfo;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.ejb.timer.ScheduleExpressionInterpretor;

/**
 * Copies the annotations every enterprise bean may carry into its BeanInfo: transaction
 * management and attributes, interceptors, the timeout method and automatic timers, run-as. A
 * ClassAnnotationReader hands it the bean class and its superclasses, the top one first, so what
 * a subclass declares is read last and wins.
 */
public abstract class EJBAnnotationProcessor extends EJBMetadataProcessor implements AnnotationProcessor {
	/**
	 * Shared by all beans of the module; it caches the InterceptorInfo of every interceptor class
	 * met so far.
	 */
	protected final ModuleInfo moduleInfo;
	/**
	 * Target of processMethod; the protected class-level methods write to the SessionBeanInfo
	 * passed to them instead.
	 */
	protected final BeanInfo beanInfo;

	protected EJBAnnotationProcessor(ModuleInfo moduleInfo, BeanInfo beanInfo) {
		this.moduleInfo = moduleInfo;
		this.beanInfo = beanInfo;
	}

	/**
	 * Fields carry no bean metadata; the environment processor reads their injections.
	 */
	public void processField(Field field) {
	}

	public void processMethod(Method m) throws ValidationException {
		TransactionAttribute tx = m.getAnnotation(TransactionAttribute.class);
		if (tx == null) {
			// A method without its own attribute takes the one on the class that declares it, so
			// an inherited method follows its superclass's annotation, not the subclass's.
			tx = m.getDeclaringClass().getAnnotation(TransactionAttribute.class);
		}
		if (tx != null) {
			// Keyed by method name and parameter types, so overloads get separate entries.
			beanInfo.getTxAttrTable().set(m.getName(), m.getParameterTypes(), null, tx.value());
		}

		if (m.isAnnotationPresent(Timeout.class)) {
			// The check comes first, so an invalid signature is never recorded as the timeout
			// method.
			checkTimeoutMethod(m);
			beanInfo.setTimeoutMethod(m);
		}
		// The container form and a single @Schedule are both read; every entry adds its own
		// automatic timer.
		Schedules schedules = m.getAnnotation(Schedules.class);
		if (schedules != null) {
			for (Schedule s : schedules.value()) {
				addSchedule(m, s);
			}
		}
		if (m.isAnnotationPresent(Schedule.class)) {
			addSchedule(m, m.getAnnotation(Schedule.class));
		}

		// Only public methods get a method-level interceptor binding.
		if (Modifier.isPublic(m.getModifiers())) {
			InterceptorBindingInfo binding = composeInterceptorBindingInfo(m, beanInfo);
			if (binding != null) {
				beanInfo.setMethodInterceptorBinding(m, binding);
			}
		}
	}

	private void checkTimeoutMethod(Method m) throws InvalidAnnotationException {
		if (!isValidTimeoutMethod(m)) {
			throw new InvalidAnnotationException(m + ": a timeout method returns void and takes no parameter or a Timer.");
		}
	}

	private void addSchedule(Method m, Schedule s) throws InvalidAnnotationException {
		checkTimeoutMethod(m);
		// Each attribute is copied as the annotation gives it, defaults included.
		ScheduleExpression expr = new ScheduleExpression().second(s.second()).minute(s.minute()).hour(s.hour())
				.dayOfMonth(s.dayOfMonth()).month(s.month()).dayOfWeek(s.dayOfWeek()).year(s.year());
		// An empty timezone is not passed on, so the interpretor falls back to the server's
		// default zone.
		if (s.timezone().length() > 0) {
			expr.timezone(s.timezone());
		}
		TimerConfig config = new TimerConfig();
		config.setPersistent(s.persistent());
		if (s.info().length() > 0) {
			config.setInfo(s.info());
		}
		try {
			// Building the interpretor parses every attribute, so bad syntax (for example hour
			// "25", outside 0..23) surfaces here and is rethrown with the method named.
			addCalendarTimerInformation(beanInfo, m, new ScheduleExpressionInterpretor(expr), config);
		} catch (IllegalArgumentException e) {
			throw new InvalidAnnotationException(m + ": " + e.getMessage());
		}
	}

	/**
	 * The interceptor binding @Interceptors, @ExcludeClassInterceptors and
	 * @ExcludeDefaultInterceptors give a method; null when it has none of them.
	 */
	protected InterceptorBindingInfo composeInterceptorBindingInfo(Method m, BeanInfo beanInfo) throws ValidationException {
		Interceptors interceptors = m.getAnnotation(Interceptors.class);
		boolean excludeClass = m.isAnnotationPresent(ExcludeClassInterceptors.class);
		boolean excludeDefault = m.isAnnotationPresent(ExcludeDefaultInterceptors.class);
		// Returning null tells processMethod to leave the method's existing binding alone.
		if (interceptors == null && !excludeClass && !excludeDefault) {
			return null;
		}
		InterceptorBindingInfo binding = new InterceptorBindingInfo();
		binding.setExcludeClassInterceptors(excludeClass);
		binding.setExcludeDefaultInterceptors(excludeDefault);
		if (interceptors != null) {
			addInterceptors(interceptors.value(), binding);
		}
		return binding;
	}

	private void addInterceptors(Class[] classes, InterceptorBindingInfo binding) throws ValidationException {
		for (Class cls : classes) {
			InterceptorInfo info = moduleInfo.getInterceptorInfo(cls);
			if (info == null) {
				// Composed once and stored, so later beans of the module reuse the same
				// InterceptorInfo.
				info = composeInterceptorInfo(cls, false);
				moduleInfo.putInterceptorInfo(cls, info);
			}
			binding.addInterceptor(info);
		}
	}

	/**
	 * The class's @Interceptors and @ExcludeDefaultInterceptors; on the bean class itself, also
	 * its own interceptor methods and @RunAs.
	 */
	protected void processClassLevelInterceptors(Class cls, SessionBeanInfo beanInfo) throws ValidationException {
		Interceptors interceptors = (Interceptors) cls.getAnnotation(Interceptors.class);
		boolean excludeDefault = cls.isAnnotationPresent(ExcludeDefaultInterceptors.class);
		if (interceptors != null || excludeDefault) {
			// The binding is reused as each class of the hierarchy is read, so interceptors
			// accumulate top class first, and an exclusion once set is never cleared.
			InterceptorBindingInfo binding = beanInfo.getClassInterceptorBinding();
			if (binding == null) {
				binding = new InterceptorBindingInfo();
				beanInfo.setClassInterceptorBinding(binding);
			}
			if (excludeDefault) {
				binding.setExcludeDefaultInterceptors(true);
			}
			if (interceptors != null) {
				addInterceptors(interceptors.value(), binding);
			}
		}
		// Superclasses contribute only interceptor bindings; only the bean class sets its own
		// interceptor methods and run-as role.
		if (cls.getName().equals(beanInfo.getBeanClassFullName())) {
			beanInfo.setBeanClassInterceptorInfo(composeInterceptorInfo(cls, false));
			RunAs runAs = (RunAs) cls.getAnnotation(RunAs.class);
			if (runAs != null) {
				beanInfo.setRunAsRole(runAs.value());
			}
		}
	}

	protected void processTransactionManagement(Class cls, SessionBeanInfo beanInfo) {
		TransactionManagement tm = (TransactionManagement) cls.getAnnotation(TransactionManagement.class);
		if (tm != null) {
			// BEAN gives true and CONTAINER false; without the annotation, the earlier value
			// stays.
			beanInfo.setBeanManagedTx(tm.value() == TransactionManagementType.BEAN);
		}
	}

	protected boolean isStatefulSessionBean() {
		// False for any bean that is not a session bean.
		return beanInfo instanceof SessionBeanInfo && ((SessionBeanInfo) beanInfo).isStateful();
	}

	/**
	 * The stateful timeout of a class without @StatefulTimeout: what the bean was given before,
	 * -1 (none) at first.
	 */
	protected long getDeprecatedStatefulTimeout(BeanInfo beanInfo) {
		// Non-session beans always get -1.
		return beanInfo instanceof SessionBeanInfo ? ((SessionBeanInfo) beanInfo).getStatefulTO() : -1;
	}
}
