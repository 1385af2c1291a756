package jeus.ejb.container3;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import jeus.cdi.weld.WeldContainer;
import jeus.container.namingenv.EnvironmentContext;
import jeus.container.namingenv.EnvironmentException;
import jeus.container.namingenv.InjectionException;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.ejb.EJBLoggers;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.metadata.InterceptorInfo;
import jeus.ejb.metadata.SessionBeanInfo;

/**
 * The component naming environment of one bean (java:comp/env under the root
 * {@code _module/bean}): the entries of the bean class and of its interceptor classes, bound while
 * the bean runs and injected into each new bean and interceptor instance; in a CDI module the new
 * bean also gets its CDI injections.
 */
public class EJBEnvironment {
	private final BaseBeanContainer container;
	private final String envRoot;
	private NamingEnvManager namingEnvManager;
	private final List<NamingEnvManager> interceptorEnvManagers = new ArrayList<NamingEnvManager>();

	public EJBEnvironment(BaseBeanContainer container, String envRoot) {
		this.container = container;
		this.envRoot = envRoot;
	}

	public void init() {
		namingEnvManager = newManager(container.getBeanInfo() instanceof SessionBeanInfo
				? ((SessionBeanInfo) container.getBeanInfo()).getBeanNamingEnvironment() : null);
		for (InterceptorInfo info : container.getUserInterceptorManager().getInterceptorInfos())
			interceptorEnvManagers.add(newManager(info.getNamingEnvironment()));
	}

	private NamingEnvManager newManager(NamingEnvironment env) {
		NamingEnvManager manager = new NamingEnvManager(container.getLocalJndiContextEnvironment());
		manager.setEnvRoot(envRoot);
		if (env != null)
			manager.setNamingEnvironment(env);
		return manager;
	}

	public NamingEnvManager getNamingEnvManager() {
		return namingEnvManager;
	}

	/**
	 * Binds the entries; the bean's runtime descriptor maps none of them, so references resolve
	 * by their own names.
	 */
	public void registerEntries() throws NamingException, EnvironmentException {
		EnvironmentContext envContext = new EnvironmentContext(container.getModuleDeployer(), null);
		namingEnvManager.bindAllEntries(envContext);
		for (NamingEnvManager manager : interceptorEnvManagers)
			manager.bindAllEntries(envContext);
	}

	public void resolveInjections(EJBContextImpl context) throws InjectionException {
		Object bean = context.getBean();
		namingEnvManager.resolveInjections(bean.getClass(), bean);
		WeldContainer.inject(container.getModuleDeployer(), container.getBeanInfo().getBeanName(), bean);
		Object[] interceptors = context.getInterceptorInstances();
		// the CDI interceptors after the interceptor classes have their injections from CDI
		for (int i = 0; interceptors != null && i < interceptorEnvManagers.size(); i++)
			interceptorEnvManagers.get(i).resolveInjections(interceptors[i].getClass(), interceptors[i]);
	}

	/**
	 * A failure is logged; undeployment goes on.
	 */
	public void unregisterEntries() {
		List<NamingEnvManager> managers = new ArrayList<NamingEnvManager>(interceptorEnvManagers);
		managers.add(0, namingEnvManager);
		for (NamingEnvManager manager : managers) {
			try {
				manager.unbindAllEntries();
			} catch (NamingException ex) {
				EJBLoggers.logger.log(java.util.logging.Level.WARNING, "Unbinding the environment of "
						+ container.getEJBId() + " failed.", ex);
			}
		}
	}
}
