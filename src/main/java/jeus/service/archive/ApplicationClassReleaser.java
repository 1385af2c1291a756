package jeus.service.archive;

import java.beans.Introspector;
import java.util.ResourceBundle;

/**
 * Drops the references the JDK caches keep to an application's classes, so that its class
 * loader can be collected once the application is gone: the resource bundles loaded through it
 * and the cached bean information.
 */
public class ApplicationClassReleaser {
	public static void releaseApplicationClasses(ClassLoader loader) {
		ResourceBundle.clearCache(loader);
		Introspector.flushCaches();
	}
}
