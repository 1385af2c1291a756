package jeus.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jeus.ejb.JeusRemoteClassLoader;

/**
 * The application class loaders whose classes remote clients may download, kept while their
 * applications are deployed.
 */
public class RemoteClassLoaderRepository {
	private static final Set<ClassLoader> loaders = new CopyOnWriteArraySet<ClassLoader>();

	public static void addRemoteClassLoaderRepository(ClassLoader loader) {
		loaders.add(loader);
	}

	public static void removeRemoteClassLoaderRepository(ClassLoader loader) {
		loaders.remove(loader);
	}

	/**
	 * The code base of the class in the first registered loader that holds it, or null.
	 */
	public static String getCodeBasePath(String className) {
		for (ClassLoader loader : loaders) {
			if (loader instanceof JeusRemoteClassLoader) {
				String path = ((JeusRemoteClassLoader) loader).getCodeBasePath(className);
				if (path != null)
					return path;
			}
		}
		return null;
	}
}
