/*
 * Dispatches on the method name alone, so each branch serves every overload of that name, and the
 * answers depend on the view object the call came through and its session id. remove hands the
 * view to the container, and getHandle wraps the remote view in a handle. isIdentical unwraps the
 * other view, which may be a dynamic proxy, and compares classes, containers and session ids. Any
 * other name ends in an EJBException.
 */
package jeus.ejb.container3;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;

import jeus.ejb.baseimpl.EJBObjectHandler;
import jeus.ejb.baseimpl.EJBSessionIfObject;
import jeus.ejb.bean.objectbase.RMIHandleImpl;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;

/**
 * Ends the chain of calls to the methods that javax.ejb.EJBObject and EJBLocalObject declare:
 * they are answered by the container, never by the bean.
 */
public class EJBObjectInterceptor implements Interceptor {
	private final SessionContainer container;

	public EJBObjectInterceptor(SessionContainer container) {
		this.container = container;
	}

	public Object invoke(Invocation invocation) throws Exception {
		String name = invocation.getMethod().getName();
		EJBSessionIfObject self = invocation.getIfObject();
		Object[] args = invocation.getParameters();
		if ("remove".equals(name)) {
			container.removeObject(self);
			return null;
		}
		if ("getEJBHome".equals(name))
			return container.getEJBHome();
		if ("getEJBLocalHome".equals(name))
			return container.getEJBLocalHome();
		if ("isIdentical".equals(name))
			return isIdentical(self, args[0]);
		if ("getPrimaryKey".equals(name)) {
			String msg = "A session bean has no primary key.";
			// getPrimaryKey fails in the form the called interface declares: a remote method lists
			// RemoteException and gets one, while a local method does not and gets an
			// EJBException.
			if (!Arrays.asList(invocation.getMethod().getExceptionTypes()).contains(RemoteException.class))
				throw new EJBException(msg);
			throw new RemoteException(msg);
		}
		if ("getHandle".equals(name)) {
			// A handler-based view hands out a separate client proxy, and the handle must hold
			// that proxy; otherwise the view object is itself the EJBObject.
			boolean proxy = self instanceof EJBObjectHandler;
			EJBObject remote = proxy ? (EJBObject) ((EJBObjectHandler) self).getClientProxy(true) : (EJBObject) self;
			return new RMIHandleImpl(remote, self._getSessionID(), proxy);
		}
		throw new EJBException("No such EJBObject method: " + name);
	}

	private static EJBSessionIfObject ifObjectOf(Object view) {
		if (view instanceof EJBSessionIfObject)
			return (EJBSessionIfObject) view;
		// A view built as a reflection proxy carries the session object as its invocation handler.
		if (view != null && Proxy.isProxyClass(view.getClass())) {
			InvocationHandler handler = Proxy.getInvocationHandler(view);
			if (handler instanceof EJBSessionIfObject)
				return (EJBSessionIfObject) handler;
		}
		return null;
	}

	/**
	 * Stateless objects of one home are all identical; stateful ones only within one session.
	 */
	private Boolean isIdentical(EJBSessionIfObject self, Object other) {
		EJBSessionIfObject otherObject = ifObjectOf(other);
		if (otherObject == null || otherObject.getClass() != self.getClass()
				|| (otherObject instanceof EJBObjectHandler && ((EJBObjectHandler) otherObject).getContainer() != container))
			return Boolean.FALSE;
		return !container.isStateful() || self._getSessionID().equals(otherObject._getSessionID());
	}
}
