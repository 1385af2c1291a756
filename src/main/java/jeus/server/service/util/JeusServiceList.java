package jeus.server.service.util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.server.service.JeusLifeCycleService;

/**
 * The class names of the services a server starts at boot, in boot order, and the life cycle
 * services started so far, in start order. Subclasses hold the name list.
 */
public abstract class JeusServiceList {
	/**
	 * Copy-on-write, so the server can stop services while it walks the list.
	 */
	private final List<JeusLifeCycleService> startedServices = new CopyOnWriteArrayList<JeusLifeCycleService>();

	public abstract String[] getServices();

	public abstract void setServices(String[] services);

	/**
	 * Appends the names to the end of the list, keeping their order.
	 */
	public void addServices(String[] services) {
		String[] current = getServices();
		if (current == null) {
			setServices(services.clone());
			return;
		}
		String[] joined = Arrays.copyOf(current, current.length + services.length);
		System.arraycopy(services, 0, joined, current.length, services.length);
		setServices(joined);
	}

	public void addStartedService(JeusLifeCycleService service) {
		startedServices.add(service);
	}

	public List<JeusLifeCycleService> getStartedServices() {
		return startedServices;
	}

	public void removeStartedService(JeusLifeCycleService service) {
		startedServices.remove(service);
	}
}
