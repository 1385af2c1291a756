/*
 * Builds the session bean metadata from a hand-written ejb-jar.xml and annotated nested classes,
 * then checks what each source contributed. GreeterBean takes its local view, class interceptor,
 * method transaction attribute and calendar timer from annotations, and a MANDATORY default from
 * the assembly descriptor. CounterBean has no annotations, so its remote view, singleton type,
 * read lock and timer all come from the bean entry. The steps run in a fixed order: the
 * annotations first, then the session entry, then the assembly and interceptor sections.
 */
package jeus.ejb.metadata.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.GregorianCalendar;

import javax.ejb.Local;
import javax.ejb.LockType;
import javax.ejb.Schedule;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptors;
import javax.interceptor.InvocationContext;

import org.junit.jupiter.api.Test;

import jeus.container.annotation.ClassAnnotationReader;
import jeus.deploy.io.EjbDeploymentDescriptorFile;
import jeus.ejb.MethodInterfaceType;
import jeus.ejb.SessionType;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.ModuleInfo;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.ejb.metadata.annotation.SessionAnnotationProcessor;
import jeus.ejb.timer.TimerInformation;
import jeus.xml.binding.j2ee.EjbJarType;
import jeus.xml.binding.j2ee.SessionBeanType;

/**
 * A hand-made ejb-jar.xml and annotated classes read into the bean metadata in the order a module
 * deploys them: the annotations, then the bean entries, then the assembly overriding them.
 */
class EJBDescProcessorTest {
	@Local
	public interface Greeter {
		String greet(String name);

		String bye();
	}

	/**
	 * It has no annotation, so it becomes a remote view only through the business-remote element
	 * in EJB_JAR.
	 */
	public interface Counter {
		int next();
	}

	public static class Trace {
		@AroundInvoke
		Object trace(InvocationContext ctx) throws Exception {
			return ctx.proceed();
		}
	}

	public static class Audit {
		Object audit(InvocationContext ctx) throws Exception {
			return ctx.proceed();
		}
	}

	@Stateless
	@Interceptors(Trace.class)
	public static class GreeterBean implements Greeter {
		@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
		public String greet(String name) {
			return "Hello " + name;
		}

		public String bye() {
			return "bye";
		}

		/**
		 * Every field other than hour keeps its default, so this fires daily at 03:00:00.
		 */
		@Schedule(hour = "3", persistent = false)
		void nightly() {
		}
	}

	/**
	 * It has no annotations at all, so everything the test checks about it comes from the Counter
	 * entry in EJB_JAR.
	 */
	public static class CounterBean {
		public int next() {
			return 1;
		}

		void expire() {
		}
	}

	/**
	 * Class.getName gives the binary name, so appending $Counter and the like names the nested
	 * classes the way a class loader resolves them.
	 */
	private static final String T = EJBDescProcessorTest.class.getName();
	/**
	 * A descriptor with a single session entry, which is the one processSession reads. It also has
	 * an interceptor that applies to every bean through the wildcard binding, and a wildcard
	 * container-transaction for GreeterBean's methods.
	 */
	private static final String EJB_JAR = "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.1\"><enterprise-beans>"
			+ "<session><ejb-name>Counter</ejb-name><business-remote>" + T + "$Counter</business-remote>"
			+ "<ejb-class>" + T + "$CounterBean</ejb-class><session-type>Singleton</session-type>"
			+ "<timer><schedule><minute>*/15</minute><hour>*</hour></schedule><timeout-method><method-name>expire</method-name></timeout-method></timer>"
			+ "<concurrent-method><method><method-name>next</method-name></method><lock>Read</lock></concurrent-method>"
			+ "</session></enterprise-beans>"
			+ "<interceptors><interceptor><interceptor-class>" + T + "$Audit</interceptor-class>"
			+ "<around-invoke><method-name>audit</method-name></around-invoke></interceptor></interceptors>"
			+ "<assembly-descriptor><container-transaction><method><ejb-name>GreeterBean</ejb-name><method-name>*</method-name></method>"
			+ "<trans-attribute>Mandatory</trans-attribute></container-transaction>"
			+ "<interceptor-binding><ejb-name>*</ejb-name><interceptor-class>" + T + "$Audit</interceptor-class></interceptor-binding>"
			+ "</assembly-descriptor></ejb-jar>";

	@Test
	void descriptorAndAnnotationsMakeTheBeanMetadata() throws Exception {
		EjbJarType ejbJar = (EjbJarType) new EjbDeploymentDescriptorFile()
				.getDeploymentDescriptor(new ByteArrayInputStream(EJB_JAR.getBytes(StandardCharsets.UTF_8)));
		ModuleInfo module = new ModuleInfo(null, getClass().getClassLoader(), ejbJar, null);
		SessionBeanInfo greeter = new SessionBeanInfo(module, "GreeterBean", GreeterBean.class.getName(), SessionType.STATELESS);
		SessionBeanInfo counter = new SessionBeanInfo(module, "Counter", CounterBean.class.getName(), SessionType.SINGLETON);
		Map<String, BeanInfo> beans = new HashMap<String, BeanInfo>();
		// Each bean goes into the module and into a map keyed by its bean name, which is the name
		// the ejb-name elements of the assembly descriptor use.
		for (SessionBeanInfo info : new SessionBeanInfo[] { greeter, counter }) {
			module.addBeanInfo(info);
			beans.put(info.getBeanName(), info);
		}
		// Only GreeterBean's annotations are read; CounterBean's metadata comes entirely from the
		// descriptor.
		ClassAnnotationReader reader = new ClassAnnotationReader(GreeterBean.class);
		reader.addAnnotationProcessor(new SessionAnnotationProcessor(module, greeter));
		reader.process(true);
		// Index 0 is the Counter entry, the only session element in EJB_JAR.
		new SessionDescProcessor(module).processSession((SessionBeanType) ejbJar.getEnterpriseBeans().getSessionOrEntityOrMessageDriven().get(0), counter);
		new EJBDescProcessor(module).process(ejbJar, beans);

		assertEquals(Greeter.class, greeter.getLocalBusinessInterfaces().get(0).getAsClassInstance());
		assertFalse(greeter.hasRemoteBusinessView());
		Method greet = GreeterBean.class.getMethod("greet", String.class);
		assertEquals(TransactionAttributeType.REQUIRES_NEW, greeter.getTxAttrTable().get(greet, MethodInterfaceType.Local));
		// bye has no annotation, so the wildcard container-transaction gives it MANDATORY, while
		// greet keeps the REQUIRES_NEW from its annotation.
		assertEquals(TransactionAttributeType.MANDATORY, greeter.getTxAttrTable().get(GreeterBean.class.getMethod("bye"), null));
		assertSame(Audit.class, module.getDefaultInterceptorBinding().getInterceptorList().get(0).getInterceptorClass());
		assertEquals("audit", module.getInterceptorInfo(Audit.class).getAroundInvokeMethods().get(0).getName());
		assertSame(Trace.class, greeter.getClassInterceptorBinding().getInterceptorList().get(0).getInterceptorClass());
		TimerInformation nightly = greeter.getAllCalendarTimerInformations().get(0);
		assertFalse(nightly.isPersistent());
		// GregorianCalendar months are zero-based. The hour-3 schedule has already passed at 05:00
		// on January 1, so the next timeout is 03:00 on January 2.
		assertEquals(new GregorianCalendar(2030, 0, 2, 3, 0).getTime(),
				nightly.getNextTimeout(new GregorianCalendar(2030, 0, 1, 5, 0).getTime()));

		assertEquals(Counter.class, counter.getRemoteBusinessInterfaces().get(0).getAsClassInstance());
		assertEquals(LockType.READ, counter.getLockTable().get(CounterBean.class.getMethod("next"), null).getLockType());
		TimerInformation quarter = counter.getAllCalendarTimerInformations().get(0);
		assertEquals("expire", quarter.getCallbackMethod().getName());
		assertEquals(new GregorianCalendar(2030, 0, 1, 5, 15).getTime(),
				quarter.getNextTimeout(new GregorianCalendar(2030, 0, 1, 5, 0).getTime()));
	}
}
