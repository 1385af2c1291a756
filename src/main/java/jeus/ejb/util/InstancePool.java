package jeus.ejb.util;

import jeus.ejb.container.ContainerException;

/**
 * A pool of instances made by a handler.
 */
public interface InstancePool<T> {
	/**
	 * Makes initSize instances. At most maxSize instances live at once, in use or idle; putback
	 * keeps at most maxSpare idle; shrink, at most once a period (ms), drops the idle beyond
	 * spareSize.
	 */
	void initialize(Class<T> type, int initSize, int spareSize, int maxSpare, int maxSize, long period,
			InstancePoolHandler<T> handler) throws ContainerException;

	/**
	 * An idle instance, or a new one, or null when maxSize instances live.
	 */
	T fetch() throws Exception;

	void putback(T object);

	void shrink();

	/**
	 * Drops every idle instance; with force the instances in use are forgotten too.
	 */
	void clear(boolean force);

	/**
	 * The number of idle instances.
	 */
	int available();
}
