package jeus.ejb.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class loader of the application that exported a remote EJB object, by export name, so that
 * a client in the same JVM can resolve the classes of what it looks up.
 */
public class EJBLoaderFinder {
	private static final Map<String, ClassLoader> loaders = new ConcurrentHashMap<String, ClassLoader>();

	public static void addLoader(String exportName, ClassLoader loader) {
		if (exportName != null && loader != null)
			loaders.put(exportName, loader);
	}

	public static ClassLoader getLoader(String exportName) {
		return exportName == null ? null : loaders.get(exportName);
	}

	public static void removeLoader(String exportName) {
		if (exportName != null)
			loaders.remove(exportName);
	}
}
