/*
 * A managed bean named Calc that records its post-construct callback and each add in calls.
 * Because CalcInterceptor also writes to that list, a caller can read back the order in which
 * interception and the bean's own code ran.
 */
package jeus.ejb.modules.mb;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.interceptor.Interceptors;

@ManagedBean("Calc")
@Interceptors(CalcInterceptor.class)
public class CalcBean implements Calc {
	final List<String> calls = new ArrayList<String>();

	@PostConstruct
	void init() {
		calls.add("postConstruct");
	}

	public int add(int a, int b) {
		calls.add("add");
		return a + b;
	}

	public List<String> calls() {
		return calls;
	}
}
