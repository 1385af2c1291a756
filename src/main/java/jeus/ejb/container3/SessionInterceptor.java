package jeus.ejb.container3;

import java.lang.reflect.Method;

import jeus.ejb.baseimpl.EJBSessionIfObject;
import jeus.ejb.baseimpl.SessionContextImpl;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.metadata.SessionBeanInfo;

/**
 * The first interceptor of a session bean's business chain. It finds the bean context the call
 * goes to, runs the rest of the chain inside the bean's execution context and gives the context
 * back afterwards: to the pool, or, for a stateful bean, by releasing the session and replicating
 * it. A stateful bean is removed after a @Remove method returns, or throws an application
 * exception without retainIfException.
 */
public class SessionInterceptor implements Interceptor {
	private final SessionContainer container;

	public SessionInterceptor(SessionContainer container) {
		this.container = container;
	}

	public Object invoke(Invocation invocation) throws Exception {
		EJBSessionIfObject ifObject = invocation.getIfObject();
		SessionContextImpl context = container.getSessionContext(ifObject, invocation);
		invocation.setEJBContext(context);
		String sessionID = context.getSessionID();
		Method method = invocation.getMethod();
		boolean remove = false;

		container.pushExecutionContext(context);
		try {
			Object result = invocation.invokeNext();
			remove = isRemoveMethod(method);
			return result;
		} catch (Exception ex) {
			remove = isRemoveMethod(method) && !(ex instanceof RuntimeException)
					&& !((SessionBeanInfo) container.getBeanInfo()).isRetainIfException(method);
			throw ex;
		} finally {
			container.popExecutionContext();
			if (container.isStateful()) {
				((StatefulSessionContainer) container).executeSessionReplication(sessionID, method);
				if (remove)
					container.internalRemoveObject(context);
			} else {
				container.putSessionContext(context);
			}
		}
	}

	private boolean isRemoveMethod(Method method) {
		return container.isStateful() && ((SessionBeanInfo) container.getBeanInfo()).isRemoveMethod(method);
	}
}
