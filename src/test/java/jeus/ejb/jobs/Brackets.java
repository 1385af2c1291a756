package jeus.ejb.jobs;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/** Puts the answer of greet in brackets. */
public class Brackets {
	@AroundInvoke
	Object around(InvocationContext ctx) throws Exception {
		Object answer = ctx.proceed();
		return ctx.getMethod().getName().equals("greet") ? "[" + answer + "]" : answer;
	}
}
