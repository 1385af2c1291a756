/*
 * Wraps each call in two nested scopes. The outer one is the EJB security context, cleared on
 * every exit, including a refused permission. The inner one is a run-as login, logged out before
 * that context is cleared. The permission check runs only when the bean info enables access
 * control. It runs before the run-as login, so it judges the caller's own identity.
 */
package jeus.ejb.container3;

import java.rmi.AccessException;

import javax.ejb.AccessLocalException;
import javax.ejb.EJBAccessException;
import javax.security.jacc.EJBMethodPermission;

import jeus.ejb.BeanContainer;
import jeus.ejb.MethodInterfaceType;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.interceptor.InvocationType;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.security.container.ejb.EJBSecurity;

/**
 * Checks that the caller may call the method (its EJBMethodPermission under the bean's policy),
 * then runs the rest of the chain as the bean's run-as identity when it has one.
 */
public class SecurityInterceptor implements Interceptor {
	private final BeanContainer container;

	public SecurityInterceptor(BeanContainer container) {
		this.container = container;
	}

	public Object invoke(Invocation invocation) throws Exception {
		// The caller's context stays pushed while the bean runs, for its role checks.
		Object bean = invocation.getEJBContext() == null ? null : invocation.getEJBContext().getBean();
		EJBSecurity.setEJBSecurityContext(container.getSecurityPolicyID(), bean, invocation.getParameters(), null);
		try {
			if (container.getBeanInfo().isUseAccessControl())
				checkPermission(invocation);

			Subject runAs = container.getRunAsSubject();
			if (runAs == null)
				return invocation.invokeNext();
			EJBSecurity.loginRunAsSubject(runAs);
			try {
				return invocation.invokeNext();
			} finally {
				SecurityCommonService.logout();
			}
		} finally {
			EJBSecurity.clearEJBSecurityContext();
		}
	}

	private void checkPermission(Invocation invocation) throws Exception {
		MethodInterfaceType intf = invocation.getMethodInterfaceType();
		// A call with no interface type gets a permission that names no interface; the method name
		// and parameter types come from the Method.
		EJBMethodPermission permission = new EJBMethodPermission(container.getBeanName(),
				intf == null ? null : intf.name(), invocation.getMethod());
		try {
			EJBSecurity.checkEJBMethodPermission(permission);
		} catch (jeus.security.base.SecurityException ex) {
			String msg = "The caller is not allowed to call " + container.getBeanName() + "." + invocation.getMethod().getName() + ".";
			// Only EJBObject-style calls get the RMI AccessException or AccessLocalException,
			// chosen by interface type; business-interface calls get an EJBAccessException without
			// the cause.
			if (invocation.getType() == InvocationType.EJBOBJECT_METHOD)
				throw intf == MethodInterfaceType.Remote ? new AccessException(msg, ex) : new AccessLocalException(msg, ex);
			throw new EJBAccessException(msg);
		}
	}
}
