package jeus.ejb.container3;

import jeus.ejb.BeanState;
import jeus.ejb.MethodInterfaceType;
import jeus.ejb.baseimpl.SessionContextImpl;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;

/**
 * The first interceptor of a timeout chain: it takes a bean context for the timer callback, which
 * has no client view, and runs the chain with the bean in the TIMEOUT state.
 */
public class SessionTimerInterceptor implements Interceptor {
	private final SessionContainer container;

	public SessionTimerInterceptor(SessionContainer container) {
		this.container = container;
	}

	public Object invoke(Invocation invocation) throws Exception {
		if (invocation.getMethodInterfaceType() == null)
			invocation.getRequest().setMethodInterfaceType(MethodInterfaceType.Timer);
		SessionContextImpl context = container.getSessionContext(null, invocation);
		invocation.setEJBContext(context);
		BeanState prev = context.getStatus();
		context.setStatus(BeanState.TIMEOUT);
		container.pushExecutionContext(context);
		try {
			return invocation.invokeNext();
		} finally {
			container.popExecutionContext();
			if (context.getStatus() == BeanState.TIMEOUT)
				context.setStatus(prev);
			container.putSessionContext(context);
		}
	}
}
