package jeus.server.work;

import jeus.descriptor.ThreadPoolingDescriptor;

/**
 * Makes the dedicated managed pool of a server component from its thread-pooling settings.
 */
public class SystemThreadPoolFactory {

	/**
	 * The pool is named after the component; an existing pool of that name is returned as is.
	 */
	public static ManagedThreadPool createThreadPool(String componentName, ThreadPoolingDescriptor desc) {
		return ManagedThreadPoolFactory.createManagedThreadPool(componentName, desc.getMinSize(), desc.getMaxSize(),
				desc.getKeepAliveTime(), desc.getQueueSize(), true, desc.getMaxStuckThreadTime(),
				desc.getStuckActionType(), desc.getStuckThreadCheckPeriod());
	}
}
