package jeus.management;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.util.Set;

import javax.management.MBeanServer;

import com.sun.jmx.remote.opt.security.MBeanServerAccessController;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.security.spi.LoginService;

/**
 * The forwarder in front of the MBeanServer of a remote JMX connector: runs each call with the
 * caller's subject (from {@link JeusAuthenticatorImpl}) logged in on the thread, so the MBeans
 * check their permissions against it, and refuses changes from callers that the connector has
 * not authenticated.
 */
public class JeusMBeanServerAccessController extends MBeanServerAccessController {
	public void setMBeanServer(final MBeanServer mbs) {
		super.setMBeanServer((MBeanServer) Proxy.newProxyInstance(JeusMBeanServerAccessController.class.getClassLoader(), new Class[] { MBeanServer.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						Subject subject = callerSubject();
						if (subject != null) {
							LoginService.pushSubject(subject);
						}
						try {
							return method.invoke(mbs, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						} finally {
							if (subject != null) {
								SecurityCommonService.logoutWithRuntimeException();
							}
						}
					}
				}));
	}

	/**
	 * Reads are left to the MBeans' own permission checks; the connector reads its class loader
	 * repository before any caller is known.
	 */
	protected void checkRead() {
	}

	protected void checkWrite() {
		if (callerSubject() == null) {
			throw new SecurityException("The caller is not authenticated.");
		}
	}

	private static Subject callerSubject() {
		javax.security.auth.Subject caller = javax.security.auth.Subject.getSubject(AccessController.getContext());
		Set<Subject> subjects = caller == null ? null : caller.getPrivateCredentials(Subject.class);
		return subjects == null || subjects.isEmpty() ? null : subjects.iterator().next();
	}
}
