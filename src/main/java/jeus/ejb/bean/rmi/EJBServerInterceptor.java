package jeus.ejb.bean.rmi;

import jeus.ejb.container.AbstractContainer;

/**
 * Admits RMI calls to a container's EJB 2.x objects: each call holds one of the container's
 * remote invocation tickets while it runs.
 */
public class EJBServerInterceptor {
	private final AbstractContainer container;

	public EJBServerInterceptor(AbstractContainer container) {
		this.container = container;
	}

	public void beforeInvoke() throws Exception {
		container.getRemoteInvocationManager().beforeInvoke();
	}

	public void afterInvoke() {
		container.getRemoteInvocationManager().afterInvoke();
	}
}
