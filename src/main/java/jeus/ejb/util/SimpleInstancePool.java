/*
 * A fixed-bound instance pool in which one monitor guards the idle list and the alive count.
 * Instances are created inside the monitor, while removal callbacks run after it is released, on a
 * list taken out under the lock. initialize must run before fetch, putback, shrink or clear,
 * because it sets the handler and the limits.
 */
package jeus.ejb.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jeus.ejb.container.ContainerException;

/**
 * An instance pool over one lock and a list of idle instances.
 */
public class SimpleInstancePool<T> implements InstancePool<T> {
	private final LinkedList<T> idle = new LinkedList<T>();
	private InstancePoolHandler<T> handler;
	private int spareSize;
	private int maxSpare;
	private int maxSize;
	private long period;
	private long lastShrink;
	/** Instances alive, idle or in use. */
	private int alive;

	public synchronized void initialize(Class<T> type, int initSize, int spareSize, int maxSpare, int maxSize,
			long period, InstancePoolHandler<T> handler) throws ContainerException {
		this.handler = handler;
		this.spareSize = spareSize;
		this.maxSpare = maxSpare;
		this.maxSize = maxSize;
		this.period = period;
		this.lastShrink = System.currentTimeMillis();
		try {
			// Stops at initSize or maxSize, whichever comes first: initSize 10 with maxSize 4
			// makes 4 instances.
			for (int i = 0; i < initSize && alive < maxSize; i++) {
				idle.add(create());
			}
		} catch (Exception e) {
			throw new ContainerException("Creating the first instances of " + type.getName() + " failed.", e);
		}
	}

	private T create() throws Exception {
		T object = handler.createInstance();
		handler.afterCreateInstance(object);
		// Counted only after both handler calls succeed, so a failed creation leaves alive
		// unchanged.
		alive++;
		return object;
	}

	public synchronized T fetch() throws Exception {
		if (!idle.isEmpty()) {
			// Reuses the most recently returned instance, while shrink drops from the front, where
			// instances have been idle longest.
			return idle.removeLast();
		}
		return alive < maxSize ? create() : null;
	}

	public void putback(T object) {
		synchronized (this) {
			// Below maxSpare the instance is kept; otherwise the count drops under the lock and
			// the instance is disposed of outside it.
			if (idle.size() < maxSpare) {
				idle.addLast(object);
				return;
			}
			alive--;
		}
		List<T> removed = new ArrayList<T>(1);
		removed.add(object);
		remove(removed);
	}

	public void shrink() {
		List<T> removed = new ArrayList<T>();
		synchronized (this) {
			long now = System.currentTimeMillis();
			// A call within one period of the last shrink does nothing: with period 60000 and a
			// shrink at T, a call at T+30000 returns at once.
			if (now - lastShrink < period) {
				return;
			}
			lastShrink = now;
			while (idle.size() > spareSize) {
				removed.add(idle.removeFirst());
			}
			alive -= removed.size();
		}
		remove(removed);
	}

	public void clear(boolean force) {
		List<T> removed;
		synchronized (this) {
			removed = new ArrayList<T>(idle);
			idle.clear();
			// Force resets alive to 0, so instances in use no longer count against maxSize;
			// without force only the idle ones are subtracted.
			alive = force ? 0 : alive - removed.size();
		}
		remove(removed);
	}

	private void remove(List<T> removed) {
		if (removed.isEmpty()) {
			return;
		}
		// beforeRemoveInstances runs once, beforeRemoveInstance once per object, then
		// afterRemoveInstances receives the first call's value.
		Object userData = handler.beforeRemoveInstances();
		for (T object : removed) {
			handler.beforeRemoveInstance(object);
		}
		handler.afterRemoveInstances(userData);
	}

	public synchronized int available() {
		return idle.size();
	}
}
