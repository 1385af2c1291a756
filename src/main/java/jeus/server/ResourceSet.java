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
	 * Logs each resource left open whose action is WARNING or AUTO_CLOSE: its own, or the given
	 * one (the server's) where it has none.
	 */
	public void warnAllResources(int action) {
		for (ManagedResource resource : snapshot()) {
			int own = actionOf(resource, action);
			if (own == ResourceLeakManager.WARNING || own == ResourceLeakManager.AUTO_CLOSE) {
				logger.log(JeusMessage_Server._106_LEVEL, JeusMessage_Server._106, resource);
			}
		}
	}

	/**
	 * Closes every resource left open whose action, its own or else the given one, is AUTO_CLOSE.
	 */
	public void releaseAll(int action) {
		for (ManagedResource resource : snapshot()) {
			if (actionOf(resource, action) == ResourceLeakManager.AUTO_CLOSE) {
				release(resource);
			}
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
			release(resource);
		}
	}

	private static int actionOf(ManagedResource resource, int action) {
		int own = resource.getActionOnLeak();
		return own == ResourceLeakManager.NOT_SPECIFIED ? action : own;
	}

	private static void release(ManagedResource resource) {
		try {
			resource.forceClose();
		} catch (Exception e) {
			logger.log(JeusMessage_Server._107_LEVEL, JeusMessage_Server._107, resource, e);
		}
	}

	private synchronized List<ManagedResource> snapshot() {
		return new ArrayList<ManagedResource>(resources);
	}
}
