package jeus.connector;

import java.util.concurrent.atomic.AtomicReference;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAdapter;

import jeus.connector.metadata.ManagedResourceAdapterInfo;

/**
 * A deployed resource adapter module: the adapter instance, if the module has one, with its
 * metadata and class loader. The adapter is started and stopped with the module's class loader
 * as the context loader; stopping also shuts down the work manager it was started with.
 */
public class ManagedResourceAdapter {
	private final ResourceAdapter resourceAdapter;
	private final ManagedResourceAdapterInfo raInfo;
	private final ClassLoader classLoader;
	private final AtomicReference<ConnectorBootstrapContext> bootstrapContext = new AtomicReference<ConnectorBootstrapContext>();

	/**
	 * @param resourceAdapter the adapter instance, or null when the module declares none
	 */
	public ManagedResourceAdapter(ResourceAdapter resourceAdapter, ManagedResourceAdapterInfo raInfo,
			ClassLoader classLoader) {
		this.resourceAdapter = resourceAdapter;
		this.raInfo = raInfo;
		this.classLoader = classLoader;
	}

	public void start(ConnectorBootstrapContext ctx) throws ResourceException {
		bootstrapContext.set(ctx);
		if (resourceAdapter == null) {
			return;
		}
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
		try {
			resourceAdapter.start(ctx);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	/**
	 * Only the first call after start does anything; undeployment calls this more than once.
	 */
	public void stop() {
		ConnectorBootstrapContext ctx = bootstrapContext.getAndSet(null);
		if (ctx == null) {
			return;
		}
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
		try {
			if (resourceAdapter != null) {
				resourceAdapter.stop();
			}
		} finally {
			thread.setContextClassLoader(previous);
			ctx.getWorkManager().shutdown();
		}
	}

	public String getModuleId() {
		return raInfo.getModuleId();
	}
}
