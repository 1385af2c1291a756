package jeus.ejb.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.Map;

import jeus.ejb.client.rmi.RemoteInvoker;
import jeus.ejb.util.MethodUtils;

/**
 * The invocation handler of a remote business interface's client proxy: it sends each call,
 * with the method's signature, to the server object of one session.
 */
public class RemoteBusinessObjectClientHandler extends RemoteClientHandler implements InvocationHandler {
	private static final long serialVersionUID = 1L;

	private static final Map<String, LocalTarget> sameJVM = newRegistry();

	private final String ejbId;
	private final String sessionID;
	private final String interfaceName;
	private boolean localCallAllowed;

	public RemoteBusinessObjectClientHandler(RemoteInvoker stub, String ejbId, String sessionID, String interfaceName) {
		super(stub);
		this.ejbId = ejbId;
		this.sessionID = sessionID;
		this.interfaceName = interfaceName;
	}

	static String key(String ejbId, String sessionID) {
		return ejbId + "/" + sessionID;
	}

	/**
	 * Lets calls from this JVM reach the server object directly.
	 */
	public static void putEJBInfoInSameJVM(String ejbId, String sessionID, RemoteInvokerHandler handler, ClassLoader loader) {
		put(sameJVM, key(ejbId, sessionID), handler, loader);
	}

	/**
	 * Forgets the session's object; the id may be the internal one, without the route suffix.
	 */
	public static void removeEJBInfoInSameJVM(String ejbId, String internalSessionId) {
		removeSession(sameJVM, key(ejbId, internalSessionId));
	}

	static void removeSession(Map<String, LocalTarget> registry, String key) {
		for (Iterator<String> it = registry.keySet().iterator(); it.hasNext();) {
			String k = it.next();
			if (k.equals(key) || k.startsWith(key + "."))
				it.remove();
		}
	}

	public void setLocalCallAllowed(boolean allowed) {
		this.localCallAllowed = allowed;
	}

	/**
	 * The same-JVM objects of this kind of view.
	 */
	protected Map<String, LocalTarget> registry() {
		return sameJVM;
	}

	protected LocalTarget localTarget() {
		return localCallAllowed ? registry().get(key(ejbId, sessionID)) : null;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(method.getName())) {
				Object other = args[0];
				if (other == null || !Proxy.isProxyClass(other.getClass()))
					return Boolean.FALSE;
				InvocationHandler h = Proxy.getInvocationHandler(other);
				return h instanceof RemoteBusinessObjectClientHandler && key(ejbId, sessionID).equals(
						key(((RemoteBusinessObjectClientHandler) h).ejbId, ((RemoteBusinessObjectClientHandler) h).sessionID));
			}
			if ("hashCode".equals(method.getName()))
				return key(ejbId, sessionID).hashCode();
			return getClass().getSimpleName() + "[" + ejbId + "," + interfaceName + "," + sessionID + "]";
		}
		try {
			return call(interfaceName, MethodUtils.getSignature(method), args);
		} catch (Throwable t) {
			throw toClientException(method, t);
		}
	}
}
