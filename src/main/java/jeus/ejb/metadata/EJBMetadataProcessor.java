package jeus.ejb.metadata;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.PostActivate;
import javax.ejb.PrePassivate;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.interceptor.AroundInvoke;
import javax.interceptor.AroundTimeout;

import jeus.container.annotation.ClassAnnotationReader;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.deploy.ValidationException;
import jeus.ejb.EJBLoggers;
import jeus.ejb.interceptor.CallbackType;
import jeus.ejb.timer.ScheduleExpressionInterpretor;
import jeus.ejb.timer.TimerInformation;
import jeus.util.logging.JeusLogger;

/**
 * What the descriptor and annotation processors of EJB metadata share: interceptor classes read
 * from their annotations, and the timeout and calendar timer rules.
 */
public abstract class EJBMetadataProcessor {
	protected static final JeusLogger logger = EJBLoggers.getLogger("jeus.ejb.deployment");

	/**
	 * The interceptor methods of a class and its superclasses, the top one first. A superclass
	 * method that the class overrides is left out; the class's environment annotations make its
	 * naming environment. With metadataComplete the annotations are not read and the info only
	 * names the class.
	 */
	protected InterceptorInfo composeInterceptorInfo(Class cls, boolean metadataComplete) throws ValidationException {
		InterceptorInfo info = new InterceptorInfo(cls);
		if (metadataComplete) {
			return info;
		}
		ClassAnnotationReader reader = new ClassAnnotationReader(cls);
		reader.addAnnotationProcessor(new EnvironmentAnnotationProcessor(info.getNamingEnvironment()));
		reader.process(true);
		LinkedList<Class> hierarchy = new LinkedList<Class>();
		for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.addFirst(c);
		}
		for (Class c : hierarchy) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.isBridge() || isOverridden(m, cls)) {
					continue;
				}
				if (m.isAnnotationPresent(AroundInvoke.class)) {
					info.addAroundInvokeMethod(m);
				}
				if (m.isAnnotationPresent(AroundTimeout.class)) {
					info.addAroundTimeoutMethod(m);
				}
				if (m.isAnnotationPresent(PostConstruct.class)) {
					info.addCallbackMethod(CallbackType.POST_CONSTRUCT, m);
					if (c == cls) {
						info.setPostConstructOnBeanClass(m);
					}
				}
				if (m.isAnnotationPresent(PreDestroy.class)) {
					info.addCallbackMethod(CallbackType.PRE_DESTROY, m);
					if (c == cls) {
						info.setPreDestroyOnBeanClass(m);
					}
				}
				if (m.isAnnotationPresent(PostActivate.class)) {
					info.addCallbackMethod(CallbackType.POST_ACTIVATE, m);
				}
				if (m.isAnnotationPresent(PrePassivate.class)) {
					info.addCallbackMethod(CallbackType.PRE_PASSIVATE, m);
				}
			}
		}
		return info;
	}

	/**
	 * Whether a class below the method's declaring class, up to cls, declares a method with the
	 * same name and parameters; private methods are never overridden.
	 */
	private static boolean isOverridden(Method m, Class cls) {
		if (Modifier.isPrivate(m.getModifiers())) {
			return false;
		}
		for (Class c = cls; c != m.getDeclaringClass(); c = c.getSuperclass()) {
			for (Method sub : c.getDeclaredMethods()) {
				if (sub.getName().equals(m.getName()) && Arrays.equals(sub.getParameterTypes(), m.getParameterTypes())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A timeout method returns void, is neither static nor final, and takes no parameter or one
	 * Timer.
	 */
	public static boolean isValidTimeoutMethod(Method m) {
		Class[] params = m.getParameterTypes();
		int mod = m.getModifiers();
		return m.getReturnType() == void.class && !Modifier.isStatic(mod) && !Modifier.isFinal(mod)
				&& (params.length == 0 || (params.length == 1 && params[0] == Timer.class));
	}

	/**
	 * Adds an automatic calendar timer with the callback to the bean.
	 */
	public static void addCalendarTimerInformation(BeanInfo beanInfo, Method m, ScheduleExpressionInterpretor interpretor,
			TimerConfig timerConfig) {
		beanInfo.addCalendarTimerInformation(new TimerInformation(m, timerConfig, interpretor, null));
	}
}
