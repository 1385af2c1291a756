/*
 * Handles calls on a session bean's EJB 2.x local home proxy. java.lang.Object methods are
 * answered by proxy identity, and the rest go to the EJBHomeHandler's local entry.
 */
package jeus.ejb.baseimpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The invocation handler of a session bean's EJB 2.x local home proxy.
 */
public class LocalEJBHomeClientHandler implements InvocationHandler {
	private final EJBHomeHandler homeHandler;
	private final Class localHomeClass;

	public LocalEJBHomeClientHandler(EJBHomeHandler homeHandler, Class localHomeClass) {
		this.homeHandler = homeHandler;
		this.localHomeClass = localHomeClass;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(method.getName()))
				return proxy == args[0];
			if ("hashCode".equals(method.getName()))
				return System.identityHashCode(proxy);
			return "EJBLocalHome[" + localHomeClass.getName() + "]";
		}
		return homeHandler.invokeLocal(method, args);
	}
}
