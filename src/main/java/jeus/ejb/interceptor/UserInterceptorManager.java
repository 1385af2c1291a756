package jeus.ejb.interceptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.cdi.weld.WeldContainer;
import jeus.ejb.BeanContainer;
import jeus.ejb.BeanState;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.InterceptorBindingInfo;
import jeus.ejb.metadata.InterceptorInfo;

/**
 * Runs the user's interceptors of one bean: the default, class and method level interceptor
 * classes bound to it, the CDI interceptors bound to a business method, then the interceptor
 * methods of the bean class itself. It is the last system interceptor of a business or timeout
 * chain, and it runs the life-cycle callbacks. Interceptor instances are made per bean instance,
 * indexed in the order the classes are first bound, the CDI interceptors after them.
 */
public class UserInterceptorManager implements Interceptor {
	private final BeanContainer container;
	private final BeanInfo beanInfo;
	private final Class beanClass;
	private final List<InterceptorInfo> interceptorInfos = new ArrayList<InterceptorInfo>();
	private final List<InterceptorInfo> classLevel = new ArrayList<InterceptorInfo>();
	private final Map<Method, InvocationChain> aroundInvokeChains = new ConcurrentHashMap<Method, InvocationChain>();
	private final Map<Method, InvocationChain> aroundTimeoutChains = new ConcurrentHashMap<Method, InvocationChain>();
	private final Map<CallbackType, InvocationChain> callbackChains = new EnumMap<CallbackType, InvocationChain>(CallbackType.class);

	public UserInterceptorManager(BeanContainer container) {
		this.container = container;
		beanInfo = container.getBeanInfo();
		beanClass = beanInfo.getBeanClass();

		InterceptorBindingInfo classBinding = beanInfo.getClassInterceptorBinding();
		InterceptorBindingInfo defaultBinding = beanInfo.getModuleInfo().getDefaultInterceptorBinding();
		if (defaultBinding != null && (classBinding == null || !classBinding.isExcludeDefaultInterceptors()))
			classLevel.addAll(defaultBinding.getInterceptorList());
		if (classBinding != null)
			classLevel.addAll(classBinding.getInterceptorList());
		for (InterceptorInfo info : classLevel)
			index(info);

		for (Class c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				InterceptorBindingInfo binding = beanInfo.getMethodInterceptorBinding(m);
				if (binding != null) {
					if (binding.isExcludeDefaultInterceptors() && defaultBinding != null)
						index(defaultBinding.getInterceptorList());
					index(binding.getInterceptorList());
				}
			}
		}

		for (CallbackType type : CallbackType.values()) {
			InvocationChain chain = new InvocationChain();
			for (InterceptorInfo info : classLevel)
				for (Method m : info.getCallbackMethods(type))
					chain.add(interceptorInfos.indexOf(info), m);
			callbackChains.put(type, chain);
		}
	}

	private void index(List<InterceptorInfo> infos) {
		for (InterceptorInfo info : infos)
			index(info);
	}

	private void index(InterceptorInfo info) {
		if (!interceptorInfos.contains(info))
			interceptorInfos.add(info);
	}

	/**
	 * The bound interceptor classes, in the order of their instances.
	 */
	public List<InterceptorInfo> getInterceptorInfos() {
		return interceptorInfos;
	}

	/**
	 * One new instance of each bound interceptor class, then of each CDI interceptor, for a new
	 * bean instance.
	 */
	public Object[] createInterceptorInstances() throws InstantiationException, IllegalAccessException {
		List<javax.enterprise.inject.spi.Interceptor<?>> cdi = cdiInterceptors(null);
		Object[] instances = new Object[interceptorInfos.size() + cdi.size()];
		for (int i = 0; i < interceptorInfos.size(); i++)
			instances[i] = interceptorInfos.get(i).getInterceptorClass().newInstance();
		for (int i = 0; i < cdi.size(); i++)
			instances[interceptorInfos.size() + i] = WeldContainer.createInterceptor(container, cdi.get(i));
		return instances;
	}

	/** The CDI interceptors bound to the bean (null), or to the business method. */
	private List<javax.enterprise.inject.spi.Interceptor<?>> cdiInterceptors(Method method) {
		return WeldContainer.getInterceptors(container.getModuleDeployer(), beanInfo.getBeanName(), method);
	}

	/**
	 * The interceptors of the method in the order the spec gives: default, class and method level
	 * classes (without those the method binding excludes, or only its own ones when it gives the
	 * full order), the CDI interceptors of a business method, then the bean class's own methods.
	 */
	private InvocationChain chainOf(Method method, boolean timeout) {
		Map<Method, InvocationChain> chains = timeout ? aroundTimeoutChains : aroundInvokeChains;
		InvocationChain chain = chains.get(method);
		if (chain != null)
			return chain;

		List<InterceptorInfo> infos = new ArrayList<InterceptorInfo>(classLevel);
		InterceptorBindingInfo binding = beanInfo.getMethodInterceptorBinding(method);
		if (binding != null && binding.isFullOrder()) {
			infos = binding.getInterceptorList();
		} else if (binding != null) {
			InterceptorBindingInfo defaultBinding = beanInfo.getModuleInfo().getDefaultInterceptorBinding();
			if (binding.isExcludeClassInterceptors()) {
				InterceptorBindingInfo classBinding = beanInfo.getClassInterceptorBinding();
				if (classBinding != null)
					infos.removeAll(classBinding.getInterceptorList());
			}
			if (binding.isExcludeDefaultInterceptors() && defaultBinding != null)
				infos.removeAll(defaultBinding.getInterceptorList());
			infos.addAll(binding.getInterceptorList());
		}

		chain = new InvocationChain();
		for (InterceptorInfo info : infos)
			for (Method m : methodsOf(info, timeout))
				chain.add(interceptorInfos.indexOf(info), m);
		if (!timeout)
			for (javax.enterprise.inject.spi.Interceptor<?> cdi : cdiInterceptors(method))
				chain.add(interceptorInfos.size() + cdiInterceptors(null).indexOf(cdi),
						WeldContainer.SessionBeanInterceptor.AROUND_INVOKE);
		InterceptorInfo own = beanInfo.getBeanClassInterceptorInfo();
		if (own != null)
			for (Method m : methodsOf(own, timeout))
				chain.add(-1, m);
		chains.put(method, chain);
		return chain;
	}

	private static List<Method> methodsOf(InterceptorInfo info, boolean timeout) {
		List<Method> methods = timeout ? info.getAroundTimeoutMethods() : info.getAroundInvokeMethods();
		return methods == null ? Collections.<Method>emptyList() : methods;
	}

	/**
	 * As the last system interceptor: business and timeout calls pass through the around-invoke or
	 * around-timeout chain of the method. A life-cycle request runs the interceptor classes'
	 * callbacks, then its bean method, with the bean in the matching state.
	 */
	public Object invoke(Invocation invocation) throws Exception {
		EJBContextImpl ctx = invocation.getEJBContext();
		switch (invocation.getType()) {
		case BUSINESS_METHOD:
		case TIMEOUT_METHOD: {
			InvocationChain chain = chainOf(invocation.getMethod(), invocation.getType() == InvocationType.TIMEOUT_METHOD);
			if (chain.size() == 0)
				return invocation.invokeNext();
			return new InvocationContextImpl(chain, invocation, ctx, invocation.getMethod(), invocation.getParameters()).proceed();
		}
		case POSTCONSTRUCT_METHOD:
			return runCallback(CallbackType.POST_CONSTRUCT, BeanState.POST_CONSTRUCT, ctx, invocation);
		case PREDESTROY_METHOD:
			return runCallback(CallbackType.PRE_DESTROY, BeanState.PRE_DESTROY, ctx, invocation);
		default:
			return invocation.invokeNext();
		}
	}

	private Object runCallback(CallbackType type, BeanState state, EJBContextImpl ctx, Invocation invocation) throws Exception {
		BeanState prev = ctx.getStatus();
		ctx.setStatus(state);
		try {
			return new InvocationContextImpl(callbackChains.get(type), invocation, ctx, null, null).proceed();
		} finally {
			ctx.setStatus(prev);
		}
	}

	/**
	 * Runs the callbacks of this type: those of the interceptor classes, then the bean class's own
	 * ones; none for a context whose bean was never created. Whatever they throw comes back as
	 * CallbackException.
	 */
	public void invokeCallback(CallbackType type, EJBContextImpl ctx) throws CallbackException {
		if (ctx.getBean() == null)
			return;
		final InterceptorInfo own = beanInfo.getBeanClassInterceptorInfo();
		final List<Method> ownMethods = own == null ? Collections.<Method>emptyList() : own.getCallbackMethods(type);
		InvocationRequest request = InvocationRequest.create(null, ctx, null);
		Invocation invocation = new Invocation(request);
		invocation.initInterceptors(new Interceptor[] { new Interceptor() {
			public Object invoke(Invocation inv) throws Exception {
				for (Method m : ownMethods) {
					if (!m.isAccessible())
						m.setAccessible(true);
					try {
						m.invoke(inv.getEJBContext().getBean());
					} catch (java.lang.reflect.InvocationTargetException ex) {
						Throwable t = ex.getTargetException();
						if (t instanceof Error)
							throw (Error) t;
						throw (Exception) t;
					}
				}
				return null;
			}
		} });
		BeanState prev = ctx.getStatus();
		ctx.setStatus(stateOf(type));
		try {
			new InvocationContextImpl(callbackChains.get(type), invocation, ctx, null, null).proceed();
		} catch (Throwable t) {
			throw new CallbackException(t);
		} finally {
			ctx.setStatus(prev);
		}
	}

	private static BeanState stateOf(CallbackType type) {
		switch (type) {
		case POST_CONSTRUCT:
			return BeanState.POST_CONSTRUCT;
		case PRE_DESTROY:
			return BeanState.PRE_DESTROY;
		case POST_ACTIVATE:
			return BeanState.POST_ACTIVATE;
		default:
			return BeanState.PRE_PASSIVATE;
		}
	}
}
