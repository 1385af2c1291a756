/*
 * Serves every business view of one session. Local views get a dynamic proxy with this object as
 * its invocation handler. Remote views get a proxy around a client handler whose stub reaches this
 * object through a RemoteInvokerServer, which is made lazily. Both call paths meet in dispatch,
 * which builds a BUSINESS_METHOD request tagged with the view interface and this object and passes
 * it to the container. Local proxies read the session id at call time, while each remote client
 * handler copies it when made, so moving to another session withdraws the remote invoker.
 */
package jeus.ejb.baseimpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.NoSuchEJBException;

import jeus.ejb.MethodInterfaceType;
import jeus.ejb.client.RemoteBusinessObjectClientHandler;
import jeus.ejb.client.RemoteInvokerHandler;
import jeus.ejb.container3.SessionContainer;
import jeus.ejb.interceptor.InvocationRequest;
import jeus.ejb.interceptor.InvocationType;

/**
 * The server object behind a session bean's business views for one session: the invocation
 * handler of its local proxies and the target of its remote ones. Each call becomes a business
 * method request to the container. The no-interface view is the generated client subclass of the
 * bean around a proxy of the generated interface.
 */
public class BusinessObjectHandler implements EJBSessionIfObject, InvocationHandler, RemoteInvokerHandler {
	private final SessionContainer container;
	/**
	 * Volatile so that proxy calls on other threads see the current session without taking the
	 * lock that _setSessionID holds.
	 */
	private volatile String sessionID;
	/**
	 * Made on the first remote proxy request and shared by later ones; guarded by this object's
	 * lock.
	 */
	private RemoteInvokerServer remoteInvoker;

	public BusinessObjectHandler(SessionContainer container) {
		this.container = container;
	}

	public EJBIfObjectType _getIfObjectType() {
		return EJBIfObjectType.BUSINESSOBJECT;
	}

	public String _getSessionID() {
		return sessionID;
	}

	/**
	 * A remote stub stays tied to one session: it is withdrawn when the object moves to another.
	 */
	public synchronized void _setSessionID(String sessionID) {
		// Needs a non-null id. Setting the same id again keeps the stub. A different id
		// force-unexports it, so stubs already handed out stop reaching this object and the next
		// remote proxy gets a fresh invoker.
		if (remoteInvoker != null && !sessionID.equals(this.sessionID)) {
			remoteInvoker.unexport(true);
			remoteInvoker = null;
		}
		this.sessionID = sessionID;
	}

	public Object getClientProxy(Class businessInterface) throws Exception {
		return getClientProxy(businessInterface.getName());
	}

	public Object getClientProxy(String interfaceName) throws Exception {
		InterfaceInfo info = container.getInterfaceInfo(interfaceName);
		if (info == null)
			throw new IllegalArgumentException(interfaceName + " is not a business interface of " + container.getEJBId());
		if (!info.isRemote()) {
			Object proxy = info.newProxyInstance(this);
			// The proxy implements the generated interface, and the bean's client subclass is
			// built through its constructor that takes that interface, so the client forwards each
			// call into this handler.
			if (info.isGeneratedIntf())
				return container.getNoInterfaceClientObject().getConstructor(info.getInterfaceClass()).newInstance(proxy);
			return proxy;
		}
		RemoteBusinessObjectClientHandler handler;
		// Locked so concurrent first requests make one invoker and the handler copies the stub and
		// session id of the same moment.
		synchronized (this) {
			if (remoteInvoker == null)
				remoteInvoker = new RemoteInvokerServer(this, container);
			handler = new RemoteBusinessObjectClientHandler(remoteInvoker.getStub(), container.getEJBId(), sessionID, interfaceName);
		}
		// When local invocation is optimized, the client handler may call in the same JVM, and
		// this object is registered under the EJB id and session id so those calls can find it.
		if (container.isLocalInvocationOptimized()) {
			handler.setLocalCallAllowed(true);
			RemoteBusinessObjectClientHandler.putEJBInfoInSameJVM(container.getEJBId(), sessionID, this, container.getClassLoader());
		}
		return info.newProxyInstance(handler);
	}

	/**
	 * A call on a local proxy.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Object methods skip the container. Proxies are equal only when they share this handler,
		// so proxies of different business interfaces of one session compare equal, and the hash
		// is this handler's identity to match.
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(method.getName()))
				return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) == this;
			if ("hashCode".equals(method.getName()))
				return System.identityHashCode(this);
			return "BusinessObject[" + container.getEJBId() + "," + sessionID + "]";
		}
		InterfaceInfo info = container.getBusinessInterfaceInfoForProxy(proxy);
		Method beanMethod = container.getBeanMethodWithInterfaceMethod(method);
		container.increaseRequestCount();
		try {
			return dispatch(beanMethod, args, info.getInterfaceClass(), MethodInterfaceType.Local);
		} catch (Throwable t) {
			// Unchecked throwables and checked ones the interface method declares pass through.
			// Other checked exceptions are wrapped in EJBException; a proxy throwing an undeclared
			// checked exception would surface as UndeclaredThrowableException.
			if (t instanceof RuntimeException || t instanceof Error)
				throw t;
			for (Class<?> declared : method.getExceptionTypes())
				if (declared.isInstance(t))
					throw t;
			throw new EJBException((Exception) t);
		} finally {
			// Lowers the count on every exit, failure included, pairing the increase above.
			container.decreaseRequestCount();
		}
	}

	/**
	 * A call that came through a remote proxy.
	 */
	public Object invoke(String interfaceName, String signature, Object[] args) throws Exception {
		InterfaceInfo info = container.getInterfaceInfo(interfaceName);
		Method beanMethod = container.getBeanMethodWithSignature(signature);
		if (info == null || beanMethod == null)
			throw new RemoteException("No business method " + signature + " in " + interfaceName);
		return dispatch(beanMethod, args, info.getInterfaceClass(), MethodInterfaceType.Remote);
	}

	private Object dispatch(Method beanMethod, Object[] args, Class intf, MethodInterfaceType type) throws Exception {
		// An undeployed bean is refused before any request is built.
		if (container.isUndeployed())
			throw new NoSuchEJBException(container.getEJBId() + " is not deployed.");
		InvocationRequest request = InvocationRequest.create(InvocationType.BUSINESS_METHOD, null, beanMethod, args);
		request.setInvokedInterface(intf);
		request.setMethodInterfaceType(type);
		request.setIfObject(this);
		return container.invoke2(request);
	}
}
