package jeus.cdi.weld;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.InterceptionType;
import javax.enterprise.inject.spi.Interceptor;
import javax.interceptor.InvocationContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.ejb.BeanContainer;
import jeus.ejb.EJBEngine;
import jeus.ejb.io.IndirectlySerializable;
import jeus.ejb.io.SerializableObjectFactory;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.BusinessInterface;
import jeus.ejb.metadata.SessionBeanInfo;

import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.api.Environments;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.bootstrap.spi.Metadata;
import org.jboss.weld.ejb.api.SessionObjectReference;
import org.jboss.weld.ejb.spi.BusinessInterfaceDescriptor;
import org.jboss.weld.ejb.spi.EjbDescriptor;
import org.jboss.weld.ejb.spi.EjbServices;
import org.jboss.weld.ejb.spi.InterceptorBindings;
import org.jboss.weld.manager.api.WeldManager;
import org.jboss.weld.resources.ClassLoaderResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;

/**
 * Starts Weld, the served CDI implementation, over the bean archives that CDIScanner found: one
 * bean deployment archive for the EAR and one for each CDI web module, which also sees the EAR's.
 * The session beans of the EJB modules that are bean archives (hold beans.xml) are Weld's EJBs:
 * it injects each new bean instance, and the CDI interceptors it binds to them run in the bean's
 * interceptor chain; the other modules' beans are made and called without CDI.
 * The deployer keeps the returned bootstrap and shuts it down when the application stops.
 */
public class WeldContainer {
	public static WeldBootstrap startWeld(CDIArchiveInfo earInfo, List<CDIArchiveInfo> warInfos,
			List<ClassLoader> loaders, List<EJBModuleDeployer> ejbModules, List<ModuleDeployer> webModules) {
		WeldBootstrap bootstrap = new WeldBootstrap();
		Archive ear = new Archive(bootstrap, earInfo, loaders.get(0), ejbModules);
		List<BeanDeploymentArchive> archives = new ArrayList<BeanDeploymentArchive>();
		archives.add(ear);
		for (ModuleDeployer module : ejbModules) {
			module.setBeanDeploymentArchive(ear);
		}
		for (ModuleDeployer module : webModules) {
			if (module.isCDIApplication()) {
				Archive war = new Archive(bootstrap, warInfos.get(archives.size() - 1), loaders.get(archives.size()),
						Collections.<ModuleDeployer>emptyList());
				war.visible.add(ear);
				module.setBeanDeploymentArchive(war);
				archives.add(war);
			}
		}
		return start(bootstrap, archives, loaders.get(0));
	}

	/**
	 * Starts Weld for a module deployed alone; parent, when not null, is an archive its beans see.
	 */
	public static WeldBootstrap startCDIContainer(CDIArchiveInfo info, ClassLoader loader, BeanDeploymentArchive parent,
			ModuleDeployer module) {
		WeldBootstrap bootstrap = new WeldBootstrap();
		Archive archive = new Archive(bootstrap, info, loader, Collections.singletonList(module));
		if (parent != null) {
			archive.visible.add(parent);
		}
		module.setBeanDeploymentArchive(archive);
		return start(bootstrap, Collections.<BeanDeploymentArchive>singletonList(archive), loader);
	}

	/**
	 * The bean manager of the module's bean archive, or null when the module runs no CDI.
	 */
	public static BeanManager getBeanManager(ModuleDeployer module) {
		WeldBootstrap bootstrap = module.getWeldBootstrap();
		return bootstrap == null || module.getBeanDeploymentArchive() == null ? null
				: bootstrap.getManager(module.getBeanDeploymentArchive());
	}

	/**
	 * Gives a new instance of the module's session bean its CDI injections.
	 */
	public static void inject(ModuleDeployer module, String ejbName, Object bean) {
		WeldManager manager = (WeldManager) getBeanManager(module);
		EjbDescriptor<Object> ejb = manager == null ? null : manager.<Object>getEjbDescriptor(ejbName);
		if (ejb != null) {
			manager.createInjectionTarget(ejb).inject(bean, manager.createCreationalContext(manager.getBean(ejb)));
		}
	}

	/**
	 * The CDI interceptors bound to the module's session bean: all of them for a null method, else
	 * the around-invoke interceptors of the method, in CDI's order; none without CDI.
	 */
	public static List<Interceptor<?>> getInterceptors(ModuleDeployer module, String ejbName, Method method) {
		if (module.getBeanDeploymentArchive() != null) {
			for (EjbDescriptor<?> ejb : module.getBeanDeploymentArchive().getEjbs()) {
				if (ejb.getEjbName().equals(ejbName) && ((Ejb) ejb).bindings != null) {
					return method == null ? ((Ejb) ejb).interceptors
							: ((Ejb) ejb).bindings.getMethodInterceptors(InterceptionType.AROUND_INVOKE, method);
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * A new instance of the CDI interceptor, with its injections, for a new session bean instance.
	 */
	@SuppressWarnings("unchecked")
	public static SessionBeanInterceptor createInterceptor(BeanContainer container, Interceptor<?> interceptor) {
		Interceptor<Object> bean = (Interceptor<Object>) interceptor;
		return new SessionBeanInterceptor(container.getEJBId(), bean,
				bean.create(getBeanManager(container.getModuleDeployer()).createCreationalContext(bean)));
	}

	/**
	 * A CDI interceptor with its instance, as the session bean's interceptor chain runs it: its
	 * AROUND_INVOKE method takes the chain's invocation context. Written with a stateful bean, it
	 * is the user's instance with its state and is joined again to Weld's interceptor when read.
	 */
	public static class SessionBeanInterceptor implements IndirectlySerializable {
		public static final Method AROUND_INVOKE = aroundInvoke();
		private final String ejbId;
		private final Interceptor<Object> interceptor;
		private final Object instance;

		SessionBeanInterceptor(String ejbId, Interceptor<Object> interceptor, Object instance) {
			this.ejbId = ejbId;
			this.interceptor = interceptor;
			this.instance = instance;
		}

		public SerializableObjectFactory getSerializableObjectFactory() {
			return new SerializableInterceptorFactory(ejbId, interceptor.getBeanClass().getName(), instance);
		}

		public Object aroundInvoke(InvocationContext context) throws Exception {
			return interceptor.intercept(InterceptionType.AROUND_INVOKE, instance, context);
		}

		private static Method aroundInvoke() {
			try {
				return SessionBeanInterceptor.class.getMethod("aroundInvoke", InvocationContext.class);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * A session bean's CDI interceptor written out: read back, it is Weld's interceptor of the same
	 * class for the bean, with the instance that was written.
	 */
	private static class SerializableInterceptorFactory implements SerializableObjectFactory {
		private static final long serialVersionUID = 1L;
		private final String ejbId;
		private final String interceptorClass;
		private final Object instance;

		SerializableInterceptorFactory(String ejbId, String interceptorClass, Object instance) {
			this.ejbId = ejbId;
			this.interceptorClass = interceptorClass;
			this.instance = instance;
		}

		@SuppressWarnings("unchecked")
		public Object createObject() {
			BeanContainer container = EJBEngine.getContainer(ejbId);
			for (Interceptor<?> interceptor : getInterceptors(container.getModuleDeployer(), container.getBeanName(), null))
				if (interceptor.getBeanClass().getName().equals(interceptorClass))
					return new SessionBeanInterceptor(ejbId, (Interceptor<Object>) interceptor, instance);
			throw new IllegalStateException(interceptorClass + " is not a CDI interceptor of " + ejbId);
		}
	}

	private static WeldBootstrap start(WeldBootstrap bootstrap, final List<BeanDeploymentArchive> archives,
			ClassLoader loader) {
		final Iterable<Metadata<Extension>> extensions = bootstrap.loadExtensions(loader);
		final ServiceRegistry services = new SimpleServiceRegistry();
		services.add(EjbServices.class, new SessionBeans());
		Deployment deployment = new Deployment() {
			public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
				return archives;
			}

			public BeanDeploymentArchive loadBeanDeploymentArchive(Class<?> beanClass) {
				return archives.get(0);
			}

			public ServiceRegistry getServices() {
				return services;
			}

			public Iterable<Metadata<Extension>> getExtensions() {
				return extensions;
			}
		};
		// each application gets its own Weld container, told apart by the archive id
		bootstrap.startContainer(archives.get(0).getId(), Environments.SE, deployment);
		bootstrap.startInitialization().deployBeans().validateBeans().endInitialization();
		return bootstrap;
	}

	private static class Archive implements BeanDeploymentArchive {
		private final String id = "jeus-cdi-" + System.identityHashCode(this);
		private final List<String> classes = new ArrayList<String>();
		private final BeansXml beansXml;
		private final List<EjbDescriptor<?>> ejbs = new ArrayList<EjbDescriptor<?>>();
		private final ServiceRegistry services = new SimpleServiceRegistry();
		final List<BeanDeploymentArchive> visible = new ArrayList<BeanDeploymentArchive>();

		Archive(WeldBootstrap bootstrap, CDIArchiveInfo info, ClassLoader loader, List<? extends ModuleDeployer> modules) {
			for (Class beanClass : info.getBeanClasses()) {
				classes.add(beanClass.getName());
			}
			for (ModuleDeployer module : modules) {
				if (module instanceof EJBModuleDeployer) {
					for (BeanInfo bean : ((EJBModuleDeployer) module).getBeanList()) {
						if (bean instanceof SessionBeanInfo && info.getBeanClasses().contains(bean.getBeanClass())) {
							ejbs.add(new Ejb((SessionBeanInfo) bean));
						}
					}
				}
			}
			beansXml = bootstrap.parse(info.getBeansXmls());
			services.add(ResourceLoader.class, new ClassLoaderResourceLoader(loader));
		}

		public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
			return visible;
		}

		public Collection<String> getBeanClasses() {
			return classes;
		}

		public BeansXml getBeansXml() {
			return beansXml;
		}

		public Collection<EjbDescriptor<?>> getEjbs() {
			return ejbs;
		}

		public ServiceRegistry getServices() {
			return services;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * A session bean as Weld sees it; a no-interface view is the bean class among the local views.
	 */
	private static class Ejb implements EjbDescriptor<Object> {
		private final SessionBeanInfo info;
		private InterceptorBindings bindings;
		private List<Interceptor<?>> interceptors = Collections.emptyList();

		Ejb(SessionBeanInfo info) {
			this.info = info;
		}

		public Class<Object> getBeanClass() {
			return info.getBeanClass();
		}

		private Collection<BusinessInterfaceDescriptor<?>> views(List<BusinessInterface> interfaces) {
			List<BusinessInterfaceDescriptor<?>> views = new ArrayList<BusinessInterfaceDescriptor<?>>();
			for (BusinessInterface view : interfaces) {
				// the interface generated for the no-interface view stands for the bean class
				views.add(view(view.getAsClassInstance() == info.getGenInterface() ? info.getBeanClass() : view.getAsClassInstance()));
			}
			return views;
		}

		private static BusinessInterfaceDescriptor<?> view(final Class type) {
			return new BusinessInterfaceDescriptor<Object>() {
				public Class<Object> getInterface() {
					return type;
				}
			};
		}

		public Collection<BusinessInterfaceDescriptor<?>> getLocalBusinessInterfaces() {
			return views(info.getLocalBusinessInterfaces());
		}

		public Collection<BusinessInterfaceDescriptor<?>> getRemoteBusinessInterfaces() {
			return views(info.getRemoteBusinessInterfaces());
		}

		public String getEjbName() {
			return info.getBeanName();
		}

		public Collection<Method> getRemoveMethods() {
			List<Method> methods = new ArrayList<Method>();
			for (Method m : info.getBeanClass().getMethods()) {
				if (info.isRemoveMethod(m)) {
					methods.add(m);
				}
			}
			return methods;
		}

		public boolean isStateless() {
			return info.isStateless();
		}

		public boolean isSingleton() {
			return info.isSingleton();
		}

		public boolean isStateful() {
			return info.isStateful();
		}

		public boolean isMessageDriven() {
			return false;
		}

		public boolean isPassivationCapable() {
			return info.isStateful();
		}
	}

	/**
	 * The session beans as Weld reaches them: a reference is the bean's view found by its
	 * java:global name. The CDI interceptors that Weld binds to a session bean are kept with it for
	 * the container's interceptor chain.
	 */
	private static class SessionBeans implements EjbServices {
		public SessionObjectReference resolveEjb(EjbDescriptor<?> descriptor) {
			final SessionBeanInfo info = ((Ejb) descriptor).info;
			return new SessionObjectReference() {
				private boolean removed;

				@SuppressWarnings("unchecked")
				public <S> S getBusinessObject(Class<S> type) {
					try {
						return (S) new InitialContext().lookup(info.getJndiName(type.getName(), null));
					} catch (NamingException e) {
						throw new IllegalStateException("The view " + type.getName() + " of " + info.getBeanName() + " is not found.", e);
					}
				}

				/** A stateful instance that is no longer referenced ends at its timeout. */
				public void remove() {
					removed = true;
				}

				public boolean isRemoved() {
					return removed;
				}
			};
		}

		public void registerInterceptors(EjbDescriptor<?> descriptor, InterceptorBindings bindings) {
			((Ejb) descriptor).bindings = bindings;
			((Ejb) descriptor).interceptors = new ArrayList<Interceptor<?>>(bindings.getAllInterceptors());
		}

		public void cleanup() {
		}
	}
}
