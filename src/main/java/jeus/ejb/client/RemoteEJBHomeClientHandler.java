/*
 * Serves every call on an EJB 2.x home proxy. Object methods are answered locally; all others go
 * to the server under the home interface name and the method's signature, through the inherited
 * call. getClientProxy builds the proxy with this handler behind it, so the stub that failover
 * replaces applies to every later call through that proxy. Naming hands in the cluster link
 * through __jeus_setCluster; without one, a RemoteException is not retried.
 */
package jeus.ejb.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBException;

import jeus.ejb.client.rmi.RemoteInvoker;
import jeus.ejb.util.MethodUtils;
import jeus.jndi.jns.common.DynamicLinkRef;

/**
 * The invocation handler of a session bean's EJB 2.x remote home proxy (dynamic proxy mode).
 * Looked up through a cluster link, it goes on with another member when its own fails.
 */
public class RemoteEJBHomeClientHandler extends RemoteClientHandler implements InvocationHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * Same-JVM home targets keyed by EJB id alone. localTarget reads the map on every call, so a
	 * target registered after the proxy was made still takes effect.
	 */
	private static final Map<String, LocalTarget> sameJVM = newRegistry();

	private final String homeInterfaceName;
	private final String ejbId;
	private String exportName;
	private DynamicLinkRef linkRef;

	public RemoteEJBHomeClientHandler(RemoteInvoker stub, String homeInterfaceName, String ejbId) {
		super(stub);
		this.homeInterfaceName = homeInterfaceName;
		this.ejbId = ejbId;
	}

	public static void putEJBInfoInSameJVM(String ejbId, RemoteInvokerHandler home, ClassLoader loader) {
		put(sameJVM, ejbId, home, loader);
	}

	public static void removeEJBInfoInSameJVM(String ejbId) {
		sameJVM.remove(ejbId);
	}

	protected LocalTarget localTarget() {
		return sameJVM.get(ejbId);
	}

	public void __jeus_setCluster(String exportName, DynamicLinkRef linkRef) {
		this.exportName = exportName;
		this.linkRef = linkRef;
	}

	/**
	 * A proxy of the home interface, loaded by the caller's context loader.
	 */
	public Object getClientProxy() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			// The interface is resolved through the caller's context loader, but the proxy is
			// defined in the loader that defined the interface, so the interface is certain to be
			// visible to the proxy class.
			Class home = Class.forName(homeInterfaceName, false, loader);
			return Proxy.newProxyInstance(home.getClassLoader(), new Class[] { home }, this);
		} catch (ClassNotFoundException e) {
			throw new EJBException("The home interface " + homeInterfaceName + " is not visible to the caller.", e);
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			// Equality is identity: two proxies for the same home are unequal unless they are the
			// same object, even though hashCode depends only on the EJB id.
			if ("equals".equals(method.getName()))
				return proxy == args[0];
			if ("hashCode".equals(method.getName()))
				return ejbId.hashCode();
			return "EJBHome[" + ejbId + "]";
		}
		String signature = MethodUtils.getSignature(method);
		try {
			try {
				return call(homeInterfaceName, signature, args);
			} catch (RemoteException ex) {
				// Without a cluster link, the RemoteException goes to toClientException unchanged.
				if (linkRef == null)
					throw ex;
				// The link object is expected to be another member's home proxy; its handler's
				// stub is taken and the call is retried once.
				Object other = linkRef.getLinkObject();
				stub = ((RemoteEJBHomeClientHandler) Proxy.getInvocationHandler(other)).stub;
				return call(homeInterfaceName, signature, args);
			}
		} catch (Throwable t) {
			// Unchecked exceptions and those the home method declares pass through; any other is
			// wrapped in EJBException.
			throw toClientException(method, t);
		}
	}

	@Override
	public String toString() {
		return "RemoteEJBHomeClientHandler[" + ejbId + "," + exportName + "]";
	}
}
