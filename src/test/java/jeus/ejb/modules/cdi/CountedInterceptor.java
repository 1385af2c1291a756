/*
 * Around each call to a @Counted method, prefixes "intercepted " to whatever the call returns.
 */
package jeus.ejb.modules.cdi;

import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

@Counted
@Interceptor
public class CountedInterceptor {
	@AroundInvoke
	Object around(InvocationContext context) throws Exception {
		return "intercepted " + context.proceed();
	}
}
