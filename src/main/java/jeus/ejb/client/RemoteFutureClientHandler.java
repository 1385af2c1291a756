/*
 * Forwards Future method calls on a client proxy to the server under the Future interface name and
 * answers Object methods locally. A local target comes first from a handler set on this instance,
 * and otherwise from a registry keyed by the EJB id joined with the future id. When neither
 * exists, the call goes through the stub.
 */
package jeus.ejb.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Future;

import jeus.ejb.client.rmi.RemoteInvoker;
import jeus.ejb.util.MethodUtils;

/**
 * The invocation handler of the Future a remote client gets from an asynchronous business
 * method: get, cancel, isDone and isCancelled go to the server's handle of the call.
 */
public class RemoteFutureClientHandler extends RemoteClientHandler implements InvocationHandler {
	private static final long serialVersionUID = 1L;

	private static final Map<String, LocalTarget> sameJVM = newRegistry();

	private final String ejbId;
	private final String futureId;
	private final String interfaceName;
	/**
	 * Transient, so a deserialized copy loses it and falls back to the registry or the stub.
	 */
	private transient RemoteInvokerHandler localCallHandler;

	public RemoteFutureClientHandler(String ejbId, String futureId, String interfaceName, RemoteInvoker stub) {
		super(stub);
		this.ejbId = ejbId;
		this.futureId = futureId;
		this.interfaceName = interfaceName;
	}

	/**
	 * The key must be the EJB id directly followed by the future id, with no separator, as
	 * localTarget builds it; for example, "ejb1" and "f7" give "ejb1f7".
	 */
	public static void putEJBInfoInSameJVM(String key, RemoteInvokerHandler handler, ClassLoader loader) {
		put(sameJVM, key, handler, loader);
	}

	public static void removeLocalHandler(String key) {
		sameJVM.remove(key);
	}

	public void setLocalCallHandler(RemoteInvokerHandler handler) {
		this.localCallHandler = handler;
	}

	protected LocalTarget localTarget() {
		if (localCallHandler != null)
			return new LocalTarget(localCallHandler, Thread.currentThread().getContextClassLoader());
		return sameJVM.get(ejbId + futureId);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(method.getName()))
				return proxy == args[0];
			if ("hashCode".equals(method.getName()))
				return (ejbId + futureId).hashCode();
			return "RemoteFuture[" + ejbId + "@" + futureId + "]";
		}
		try {
			// The interface name held by this handler is not sent; it appears only in toString.
			return call(Future.class.getName(), MethodUtils.getSignature(method), args);
		} catch (Throwable t) {
			throw toClientException(method, t);
		}
	}

	@Override
	public String toString() {
		return "RemoteFutureClientHandler[" + ejbId + "@" + futureId + "," + interfaceName + "]";
	}
}
