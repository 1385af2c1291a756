package jeus.ejb.modules.cdi;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/** An EJB interceptor class of CdiBean: it runs before the CDI interceptor bound to its method. */
public class Wrapping {
	@AroundInvoke
	Object around(InvocationContext context) throws Exception {
		return "[" + context.proceed() + "]";
	}
}
