package jeus.cdi.weld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.enterprise.inject.spi.Extension;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.ModuleDeployer;

import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.api.Environments;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.bootstrap.spi.Metadata;
import org.jboss.weld.ejb.spi.EjbDescriptor;
import org.jboss.weld.resources.ClassLoaderResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;

/**
 * Starts Weld, the served CDI implementation, over the bean archives that CDIScanner found: one
 * bean deployment archive for the EAR and one for each CDI web module, which also sees the EAR's.
 * The deployer keeps the returned bootstrap and shuts it down when the application stops.
 */
public class WeldContainer {
	public static WeldBootstrap startWeld(CDIArchiveInfo earInfo, List<CDIArchiveInfo> warInfos,
			List<ClassLoader> loaders, List<EJBModuleDeployer> ejbModules, List<ModuleDeployer> webModules) {
		WeldBootstrap bootstrap = new WeldBootstrap();
		Archive ear = new Archive(bootstrap, earInfo, loaders.get(0));
		List<BeanDeploymentArchive> archives = new ArrayList<BeanDeploymentArchive>();
		archives.add(ear);
		for (ModuleDeployer module : ejbModules) {
			module.setBeanDeploymentArchive(ear);
		}
		for (ModuleDeployer module : webModules) {
			if (module.isCDIApplication()) {
				Archive war = new Archive(bootstrap, warInfos.get(archives.size() - 1), loaders.get(archives.size()));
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
		Archive archive = new Archive(bootstrap, info, loader);
		if (parent != null) {
			archive.visible.add(parent);
		}
		module.setBeanDeploymentArchive(archive);
		return start(bootstrap, Collections.<BeanDeploymentArchive>singletonList(archive), loader);
	}

	private static WeldBootstrap start(WeldBootstrap bootstrap, final List<BeanDeploymentArchive> archives,
			ClassLoader loader) {
		final Iterable<Metadata<Extension>> extensions = bootstrap.loadExtensions(loader);
		final ServiceRegistry services = new SimpleServiceRegistry();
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
		private final ServiceRegistry services = new SimpleServiceRegistry();
		final List<BeanDeploymentArchive> visible = new ArrayList<BeanDeploymentArchive>();

		Archive(WeldBootstrap bootstrap, CDIArchiveInfo info, ClassLoader loader) {
			for (Class beanClass : info.getBeanClasses()) {
				classes.add(beanClass.getName());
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
			return Collections.emptyList();
		}

		public ServiceRegistry getServices() {
			return services;
		}

		public String getId() {
			return id;
		}
	}
}
