/*
 * Stands behind the EJB 2.x local and remote component proxies of one session. Local proxy calls
 * arrive through the InvocationHandler method, and remote ones arrive by signature through the
 * RemoteInvokerHandler method. Methods declared by EJBLocalObject or EJBObject become
 * EJBOBJECT_METHOD requests. Other methods are mapped to the bean method and sent as
 * BUSINESS_METHOD requests; both kinds go through the container's invoke2. The remote invoker is
 * made on the first remote proxy and withdrawn when the session id changes.
 */
package jeus.ejb.baseimpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import jeus.ejb.MethodInterfaceType;
import jeus.ejb.client.RemoteEJBObjectClientHandler;
import jeus.ejb.client.RemoteInvokerHandler;
import jeus.ejb.container3.SessionContainer;
import jeus.ejb.interceptor.InvocationRequest;
import jeus.ejb.interceptor.InvocationType;
import jeus.ejb.util.MethodUtils;

/**
 * The server object behind the EJB 2.x component views of one session when they are dynamic
 * proxies: the handler of the local proxy and the target of the remote one. Methods that
 * EJBObject or EJBLocalObject declare go to the container's EJB object chain, the others to the
 * bean.
 */
public class EJBObjectHandler implements EJBSessionIfObject, InvocationHandler, RemoteInvokerHandler {
	private final SessionContainer container;
	private volatile String sessionID;
	/**
	 * Stays EJBOBJECTHANDLER until _setIfObjectType changes it.
	 */
	private volatile EJBIfObjectType type = EJBIfObjectType.EJBOBJECTHANDLER;
	private RemoteInvokerServer remoteInvoker;

	public EJBObjectHandler(SessionContainer container) {
		this.container = container;
	}

	public SessionContainer getContainer() {
		return container;
	}

	public EJBIfObjectType _getIfObjectType() {
		return type;
	}

	public void _setIfObjectType(EJBIfObjectType type) {
		this.type = type;
	}

	public String _getSessionID() {
		return sessionID;
	}

	public synchronized void _setSessionID(String sessionID) {
		// Needs a non-null id. A different id unexports the old stub at once, so earlier remote
		// proxies stop reaching this object.
		if (remoteInvoker != null && !sessionID.equals(this.sessionID)) {
			remoteInvoker.unexport(true);
			remoteInvoker = null;
		}
		this.sessionID = sessionID;
	}

	/**
	 * The remote (EJBObject) or local (EJBLocalObject) client proxy of this session.
	 */
	public Object getClientProxy(boolean remote) throws Exception {
		// A fresh local proxy is made on each call with this object as handler, and it reads the
		// session id from here at call time.
		if (!remote)
			return container.getInterfaceInfo(container.getEjbLocalObjectInterface()).newProxyInstance(this);
		Class intf = container.getEjbObjectInerface();
		RemoteEJBObjectClientHandler handler;
		// Locked so only one invoker is made and the handler copies the stub and session id
		// together.
		synchronized (this) {
			if (remoteInvoker == null)
				remoteInvoker = new RemoteInvokerServer(this, container);
			handler = new RemoteEJBObjectClientHandler(remoteInvoker.getStub(), container.getEJBId(), sessionID, intf.getName());
		}
		return container.getInterfaceInfo(intf).newProxyInstance(handler);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			// Object methods never reach the container. Proxies are equal only when they share
			// this handler, hashCode matches that, and every other Object method returns the
			// label.
			if ("equals".equals(method.getName()))
				return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) == this;
			if ("hashCode".equals(method.getName()))
				return System.identityHashCode(this);
			return "EJBLocalObject[" + container.getEJBId() + "," + sessionID + "]";
		}
		// Methods EJBLocalObject declares go to the object chain unchanged; any other interface
		// method is first mapped to its bean method.
		boolean objectMethod = method.getDeclaringClass() == EJBLocalObject.class;
		Method target = objectMethod ? method : container.getBeanMethodWithInterfaceMethod(method);
		try {
			return dispatch(objectMethod, target, args, MethodInterfaceType.Local);
		} catch (Throwable t) {
			// Checked exceptions the proxy method does not declare are wrapped in EJBException, so
			// the proxy does not throw UndeclaredThrowableException.
			if (t instanceof RuntimeException || t instanceof Error)
				throw t;
			for (Class<?> declared : method.getExceptionTypes())
				if (declared.isInstance(t))
					throw t;
			throw new EJBException((Exception) t);
		}
	}

	public Object invoke(String interfaceName, String signature, Object[] args) throws Exception {
		// EJBObject methods are matched first by comparing each one's signature, so they win over
		// a bean method with the same signature.
		for (Method m : EJBObject.class.getMethods())
			if (MethodUtils.getSignature(m).equals(signature))
				return dispatch(true, m, args, MethodInterfaceType.Remote);
		Method beanMethod = container.getBeanMethodWithSignature(signature);
		if (beanMethod == null)
			throw new RemoteException("No method " + signature + " in " + interfaceName);
		return dispatch(false, beanMethod, args, MethodInterfaceType.Remote);
	}

	private Object dispatch(boolean objectMethod, Method method, Object[] args, MethodInterfaceType intf) throws Exception {
		InvocationRequest request = InvocationRequest.create(
				objectMethod ? InvocationType.EJBOBJECT_METHOD : InvocationType.BUSINESS_METHOD, null, method, args);
		request.setMethodInterfaceType(intf);
		// The invoked interface follows the call path: the EJBObject interface for remote calls,
		// the local one otherwise.
		request.setInvokedInterface(intf == MethodInterfaceType.Remote ? container.getEjbObjectInerface()
				: container.getEjbLocalObjectInterface());
		request.setIfObject(this);
		return container.invoke2(request);
	}
}
