package jeus.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;
import jeus.util.trace.ManagedResource;

/**
 * The resources an invocation opened and has not closed yet: one frame of an InvocationStack.
 */
public class ResourceSet {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(ResourceLeakManager.resourceLeakManagerLoggerName);

	private final Set<ManagedResource> resources = new LinkedHashSet<ManagedResource>();
	private final boolean stateless;

	public ResourceSet(boolean stateless) {
		this.stateless = stateless;
	}

	/**
	 * A stateless invocation keeps nothing after it returns, so what it leaves open is a leak; a
	 * stateful one may hold resources across calls.
	 */
	public boolean isStateless() {
		return stateless;
	}

	public synchronized void add(ManagedResource resource) {
		resources.add(resource);
	}

	public synchronized void remove(ManagedResource resource) {
		resources.remove(resource);
	}

	public synchronized boolean isEmpty() {
		return resources.isEmpty();
	}

	/**
	 * Logs each resource left open unless the action is NO_ACTION or NOT_SPECIFIED.
	 */
	public void warnAllResources(int action) {
		if (action != ResourceLeakManager.WARNING && action != ResourceLeakManager.AUTO_CLOSE) {
			return;
		}
		for (ManagedResource resource : snapshot()) {
			logger.log(JeusMessage_Server._106_LEVEL, JeusMessage_Server._106, resource);
		}
	}

	/**
	 * Closes every resource left open when the action is AUTO_CLOSE.
	 */
	public void releaseAll(int action) {
		if (action == ResourceLeakManager.AUTO_CLOSE) {
			releaseAllForcibly();
		}
	}

	/**
	 * Closes and forgets every resource; a resource that fails to close is logged and forgotten.
	 */
	public void releaseAllForcibly() {
		List<ManagedResource> open;
		synchronized (this) {
			open = snapshot();
			resources.clear();
		}
		for (ManagedResource resource : open) {
			try {
				resource.forceClose();
			} catch (Exception e) {
				logger.log(JeusMessage_Server._107_LEVEL, JeusMessage_Server._107, resource, e);
			}
		}
	}

	private synchronized List<ManagedResource> snapshot() {
		return new ArrayList<ManagedResource>(resources);
	}
}
