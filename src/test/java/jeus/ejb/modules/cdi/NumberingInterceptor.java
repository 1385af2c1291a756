package jeus.ejb.modules.cdi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

/** Counts the calls on its own instance, which is passivated with its Tally, and adds the count to the answer. */
@Numbered
@Interceptor
public class NumberingInterceptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private int calls;

	@AroundInvoke
	Object around(InvocationContext context) throws Exception {
		List<Object> answer = new ArrayList<Object>((List<?>) context.proceed());
		answer.add("call " + ++calls);
		return answer;
	}
}
