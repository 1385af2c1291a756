package jeus.ejb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBException;

import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.ejb.container3.SingletonSessionContainer;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.util.LeftTime;

/**
 * Creates the singleton instances of a module or an application in @DependsOn order: a
 * singleton's dependencies are created before it, and destroyed after it. A dependency names a
 * bean of the same module, or "module-uri#bean-name" for a bean of another module.
 */
public class SingletonInitializer {
	private final List<SingletonSessionContainer> containers = new ArrayList<SingletonSessionContainer>();
	/** The singletons created, in the order they were. */
	private final List<SingletonSessionContainer> created = new ArrayList<SingletonSessionContainer>();
	private final Set<SingletonSessionContainer> creating = new HashSet<SingletonSessionContainer>();
	private volatile boolean initialized;

	public synchronized void addSingletonContainers(List<SingletonSessionContainer> list) {
		for (SingletonSessionContainer c : list) {
			if (!containers.contains(c)) {
				containers.add(c);
				c.setInitializer(this);
			}
		}
	}

	private synchronized SingletonSessionContainer resolve(SingletonSessionContainer owner, String name) {
		int sharp = name.indexOf('#');
		String bean = sharp < 0 ? name : name.substring(sharp + 1);
		String module = sharp < 0 ? null : name.substring(0, sharp);
		SingletonSessionContainer found = null;
		for (SingletonSessionContainer c : containers) {
			if (!c.getBeanName().equals(bean)) {
				continue;
			}
			if (module == null ? c.getModuleId().equals(owner.getModuleId())
					: module.endsWith(c.getModuleDeployer().getModuleUri())) {
				return c;
			}
			if (module == null && found == null) {
				found = c;
			}
		}
		if (found == null) {
			throw new EJBException("The singleton " + name + " that " + owner.getEJBId() + " depends on is not found.");
		}
		return found;
	}

	private String[] dependsOn(SingletonSessionContainer c) {
		return ((SessionBeanInfo) c.getBeanInfo()).getDependsOn();
	}

	/**
	 * Whether every dependency lies in the singleton's module or a module deployed before it.
	 * When it does not, the application creates its start-up singletons itself, after all modules.
	 */
	public boolean checkConflictWithModuleOrder(List<EJBModuleDeployer> ejbModules) {
		for (SingletonSessionContainer c : new ArrayList<SingletonSessionContainer>(containers)) {
			int own = ejbModules.indexOf(c.getModuleDeployer());
			for (String name : dependsOn(c)) {
				if (ejbModules.indexOf(resolve(c, name).getModuleDeployer()) > own) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Creates the singleton, after what it depends on; a dependency cycle is an EJBException.
	 */
	public synchronized void initializeSingleton(SingletonSessionContainer c) {
		if (created.contains(c)) {
			return;
		}
		if (!creating.add(c)) {
			throw new EJBException("The singletons that " + c.getEJBId() + " depends on depend on it.");
		}
		try {
			for (String name : dependsOn(c)) {
				initializeSingleton(resolve(c, name));
			}
			c.instantiateSingletonInstance();
			if (!created.contains(c)) {
				created.add(c);
			}
		} finally {
			creating.remove(c);
		}
	}

	/**
	 * Creates the start-up singletons of the application.
	 */
	public void startup(String applicationName) {
		for (SingletonSessionContainer c : new ArrayList<SingletonSessionContainer>(containers)) {
			if (((SessionBeanInfo) c.getBeanInfo()).isStartup()) {
				initializeSingleton(c);
			}
		}
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Stops and destroys the application's singletons, the last created first.
	 */
	public void shutdownInApp(LeftTime leftTime, String applicationName) {
		List<SingletonSessionContainer> list;
		synchronized (this) {
			list = new ArrayList<SingletonSessionContainer>(created);
			created.clear();
			initialized = false;
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			list.get(i).stop(leftTime.leftTime());
			list.get(i).destroy(leftTime.leftTime());
		}
	}
}
