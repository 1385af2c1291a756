package jeus.server;

import java.util.ArrayList;
import java.util.List;

import jeus.util.trace.ManagedResource;

/**
 * The frames of the invocations running on one thread, innermost last; each frame holds the
 * resources its invocation opened. Another thread may release them (a blocked-thread monitor), so
 * the stack is synchronized.
 */
public class InvocationStack {
	private final List<ResourceSet> frames = new ArrayList<ResourceSet>();

	public synchronized void push(boolean stateless) {
		frames.add(new ResourceSet(stateless));
	}

	/**
	 * Removes the innermost frame. Returns it when its invocation was stateless, so that what it
	 * left open can be handled as a leak; otherwise, or with no frame, null.
	 */
	public synchronized ResourceSet pop() {
		if (frames.isEmpty()) {
			return null;
		}
		ResourceSet set = frames.remove(frames.size() - 1);
		return set.isStateless() ? set : null;
	}

	public synchronized void addResource(ManagedResource resource) {
		frames.get(frames.size() - 1).add(resource);
	}

	/**
	 * The resource may have been opened by an enclosing invocation, so every frame forgets it.
	 */
	public synchronized void removeResource(ManagedResource resource) {
		for (ResourceSet set : frames) {
			set.remove(resource);
		}
	}

	/**
	 * Closes the resources of every frame, for an invocation given up as blocked.
	 */
	public void releaseAllResourcesForcibly() {
		List<ResourceSet> sets;
		synchronized (this) {
			sets = new ArrayList<ResourceSet>(frames);
		}
		for (ResourceSet set : sets) {
			set.releaseAllForcibly();
		}
	}
}
