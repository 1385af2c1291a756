/*
 * Takes remote and local calls on a session bean's EJB 2.x home proxies and splits them by method
 * name. Names starting with create make a new component object handler through the container and
 * return its client proxy. remove, getEJBMetaData and getHomeHandle go to the container. export
 * lazily sets up one RemoteInvokerServer and the client handler that remote home proxies use, and
 * unexport withdraws both.
 */
package jeus.ejb.baseimpl;

import java.lang.reflect.Method;

import javax.ejb.EJBException;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

import jeus.ejb.client.RemoteEJBHomeClientHandler;
import jeus.ejb.client.RemoteInvokerHandler;
import jeus.ejb.container3.SessionEntityContainer;

/**
 * The server side of a session bean's EJB 2.x homes when they are dynamic proxies: a create
 * method makes a new object handler and gives back its client proxy; the other EJBHome methods
 * are answered by the container.
 */
public class EJBHomeHandler implements RemoteInvokerHandler {
	private final SessionEntityContainer container;
	private final Class homeClass;
	private RemoteInvokerServer remoteInvoker;
	private RemoteEJBHomeClientHandler remoteHomeClientHandler;

	public EJBHomeHandler(SessionEntityContainer container, Class homeClass) {
		this.container = container;
		this.homeClass = homeClass;
	}

	public synchronized RemoteEJBHomeClientHandler export() {
		// Only the first call exports. When local invocation is optimized, this handler is also
		// registered under the EJB id so callers in the same JVM can reach it.
		if (remoteHomeClientHandler == null) {
			remoteInvoker = new RemoteInvokerServer(this, container);
			remoteHomeClientHandler = new RemoteEJBHomeClientHandler(remoteInvoker.getStub(), homeClass.getName(), container.getEJBId());
			if (container.isLocalInvocationOptimized())
				RemoteEJBHomeClientHandler.putEJBInfoInSameJVM(container.getEJBId(), this, container.getClassLoader());
		}
		return remoteHomeClientHandler;
	}

	public RemoteEJBHomeClientHandler getRemoteHomeClientHandler() {
		return remoteHomeClientHandler;
	}

	public synchronized void unexport() {
		if (remoteInvoker != null) {
			remoteInvoker.unexport(true);
			remoteInvoker = null;
			remoteHomeClientHandler = null;
		}
		// Runs even when nothing was exported, so the same-JVM entry is cleared in every case.
		RemoteEJBHomeClientHandler.removeEJBInfoInSameJVM(container.getEJBId());
	}

	/**
	 * A call on the remote home.
	 */
	public Object invoke(String interfaceName, String signature, Object[] args) throws Exception {
		// The name is the text before the first ':', so a signature beginning "create:" gives
		// "create". A signature without ':' makes substring throw.
		String name = signature.substring(0, signature.indexOf(':'));
		if (name.startsWith("create")) {
			Method create = container.getCreateMethodWithSignature(signature);
			// Remote creates ask for an EJBOBJECTHANDLER and return its remote proxy. invokeLocal
			// asks for an EJBLOCALOBJECTHANDLER and returns a local proxy.
			EJBObjectHandler handler = (EJBObjectHandler) container.createObject(EJBIfObjectType.EJBOBJECTHANDLER, create, args);
			return handler.getClientProxy(true);
		}
		return homeMethod(name, args);
	}

	/**
	 * A call on the local home proxy.
	 */
	public Object invokeLocal(Method method, Object[] args) throws Exception {
		if (method.getName().startsWith("create")) {
			EJBObjectHandler handler = (EJBObjectHandler) container.createObject(EJBIfObjectType.EJBLOCALOBJECTHANDLER, method, args);
			return handler.getClientProxy(false);
		}
		return homeMethod(method.getName(), args);
	}

	private Object homeMethod(String name, Object[] args) throws Exception {
		if ("remove".equals(name)) {
			// remove with a Handle removes that session. Any other argument is taken as a primary
			// key, which session beans lack.
			if (args[0] instanceof Handle) {
				container.removeObjectWithHandle((Handle) args[0]);
				return null;
			}
			throw new RemoveException("A session bean has no primary key.");
		}
		if ("getEJBMetaData".equals(name))
			return container.getEJBMetaData();
		if ("getHomeHandle".equals(name))
			return container.getHomeHandle();
		// Any other home method name fails.
		throw new EJBException("No home method " + name + " in " + homeClass.getName());
	}
}
