package jeus.ejb.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.container.namingenv.NamingEnvironment;
import jeus.ejb.interceptor.CallbackType;

/**
 * What a class contributes as an interceptor, or as the bean class itself: its around-invoke and
 * around-timeout methods and its life-cycle callbacks, superclass methods first, and the naming
 * environment it declares. The PostConstruct and PreDestroy methods the class itself declares are
 * kept apart.
 */
public class InterceptorInfo {
	private final Class interceptorClass;
	private final List<Method> aroundInvokeMethods = new ArrayList<Method>();
	private final List<Method> aroundTimeoutMethods = new ArrayList<Method>();
	private final Map<CallbackType, List<Method>> callbackMethods = new HashMap<CallbackType, List<Method>>();
	private Method postConstructMethod;
	private Method preDestroyMethod;
	private NamingEnvironment namingEnvironment = new NamingEnvironment();

	public InterceptorInfo(Class interceptorClass) {
		this.interceptorClass = interceptorClass;
	}

	public Class getInterceptorClass() {
		return interceptorClass;
	}

	private static void add(List<Method> list, Method m) {
		if (!list.contains(m)) {
			list.add(m);
		}
	}

	public void addAroundInvokeMethod(Method m) {
		add(aroundInvokeMethods, m);
	}

	public List<Method> getAroundInvokeMethods() {
		return aroundInvokeMethods;
	}

	public void addAroundTimeoutMethod(Method m) {
		add(aroundTimeoutMethods, m);
	}

	public List<Method> getAroundTimeoutMethods() {
		return aroundTimeoutMethods;
	}

	public void addCallbackMethod(CallbackType type, Method m) {
		List<Method> list = callbackMethods.get(type);
		if (list == null) {
			list = new ArrayList<Method>();
			callbackMethods.put(type, list);
		}
		add(list, m);
	}

	/**
	 * The callbacks of the type in calling order; empty when there are none.
	 */
	public List<Method> getCallbackMethods(CallbackType type) {
		List<Method> list = callbackMethods.get(type);
		return list == null ? new ArrayList<Method>() : list;
	}

	public void setPostConstructOnBeanClass(Method m) {
		postConstructMethod = m;
	}

	public Method getPostConstructMethod() {
		return postConstructMethod;
	}

	public void setPreDestroyOnBeanClass(Method m) {
		preDestroyMethod = m;
	}

	public Method getPreDestroyMethod() {
		return preDestroyMethod;
	}

	public NamingEnvironment getNamingEnvironment() {
		return namingEnvironment;
	}

	public void setNamingEnvironment(NamingEnvironment namingEnvironment) {
		this.namingEnvironment = namingEnvironment;
	}
}
