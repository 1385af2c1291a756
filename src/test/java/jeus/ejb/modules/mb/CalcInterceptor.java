/*
 * Before each intercepted call, appends the method name to the target's calls list, then proceeds;
 * the target must be a CalcBean.
 */
package jeus.ejb.modules.mb;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

public class CalcInterceptor {
	@AroundInvoke
	Object around(InvocationContext context) throws Exception {
		((CalcBean) context.getTarget()).calls.add("intercepted " + context.getMethod().getName());
		return context.proceed();
	}
}
