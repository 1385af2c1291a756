package jeus.ejb.modules.cdi;

import javax.ejb.Stateless;
import javax.enterprise.inject.spi.BeanManager;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.naming.InitialContext;

/**
 * A session bean with CDI injections, an application-scoped bean and a produced string, and a
 * business method that the interceptor enabled in beans.xml is bound to, inside the bean's EJB
 * interceptor class.
 */
@Stateless
@Interceptors(Wrapping.class)
public class CdiBean {
	@Inject
	Counter counter;

	@Inject
	String greeting;

	@Counted
	public String answer() throws Exception {
		BeanManager manager = (BeanManager) new InitialContext().lookup("java:comp/BeanManager");
		return greeting + " " + counter.next() + " " + manager.getBeans(Counter.class).size();
	}
}
