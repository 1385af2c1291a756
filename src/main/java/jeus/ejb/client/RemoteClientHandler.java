package jeus.ejb.client;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBException;

import jeus.application.CompareModuleNameHelper;
import jeus.ejb.client.rmi.RemoteInvocation;
import jeus.ejb.client.rmi.RemoteInvocationResponse;
import jeus.ejb.client.rmi.RemoteInvoker;
import jeus.security.base.SecurityCommonService;
import jeus.transaction.ContextSenderReceiver;
import jeus.transaction.client.TMContextCarrier;
import jeus.util.trace.GID;
import jeus.workarea.WorkAreaServiceHelper;

/**
 * The client side of a remote EJB object. A call carries the caller's subject, transaction, trace
 * id, work area and module name to the server's invoker stub. When the server object lives in the
 * same JVM and the bean allows it, the call goes straight to it instead.
 */
public abstract class RemoteClientHandler implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A server object registered for calls from the same JVM, with its application's loader.
	 */
	protected static final class LocalTarget {
		final RemoteInvokerHandler handler;
		final ClassLoader loader;

		LocalTarget(RemoteInvokerHandler handler, ClassLoader loader) {
			this.handler = handler;
			this.loader = loader;
		}
	}

	protected RemoteInvoker stub;

	protected RemoteClientHandler(RemoteInvoker stub) {
		this.stub = stub;
	}

	public RemoteInvoker getStub() {
		return stub;
	}

	/**
	 * The registered server object for this handler's key in the same JVM, or null.
	 */
	protected abstract LocalTarget localTarget();

	protected static void put(Map<String, LocalTarget> map, String key, RemoteInvokerHandler handler, ClassLoader loader) {
		map.put(key, new LocalTarget(handler, loader));
	}

	protected static Map<String, LocalTarget> newRegistry() {
		return new ConcurrentHashMap<String, LocalTarget>();
	}

	protected Object call(String interfaceName, String signature, Object[] args) throws Exception {
		LocalTarget local = localTarget();
		if (local != null) {
			Thread t = Thread.currentThread();
			ClassLoader prev = t.getContextClassLoader();
			t.setContextClassLoader(local.loader);
			try {
				return local.handler.invoke(interfaceName, signature, args);
			} finally {
				t.setContextClassLoader(prev);
			}
		}

		RemoteInvocation invocation = new RemoteInvocation(interfaceName, signature, args);
		// A caller that has not logged in calls as the anonymous subject: none is sent.
		if (SecurityCommonService.getCurrentSubject() != null)
			invocation.setSecuritySubject(SecurityCommonService.getCurrentSubjectSerialized());
		invocation.setTxContext(ContextSenderReceiver.getPropagationContext());
		if (GID.useGID)
			invocation.setGID(GID.getCurrentGID());
		invocation.setContext("jeus.workarea.context", WorkAreaServiceHelper.getPropagationContext());
		invocation.setContext("jeus.jndi.module.name", CompareModuleNameHelper.getModuleName());
		try {
			RemoteInvocationResponse response = stub.invoke(invocation);
			if (response.getGID() != null)
				GID.setCurrentGID(response.getGID());
			return response.getResult();
		} catch (TMContextCarrier carrier) {
			throw (Exception) carrier.getCause();
		}
	}

	/**
	 * Exceptions a client proxy may throw as they are: the method's own, unchecked ones and
	 * RemoteException for remote interfaces that declare it; others are wrapped.
	 */
	protected static Throwable toClientException(Method method, Throwable t) {
		if (t instanceof RuntimeException || t instanceof Error)
			return t;
		for (Class<?> declared : method.getExceptionTypes())
			if (declared.isInstance(t))
				return t;
		return new EJBException(t instanceof Exception ? (Exception) t : new Exception(t));
	}
}
