/*
 * Resolves bootstrap settings from system properties once, when the class loads, using helpers
 * inherited from the parent class. The static fields are set in declaration order, and the static
 * block then fills in the URL prefix, the JDK home and the launcher log home.
 */
package jeus.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class JeusBootstrapProperties extends JeusBootstrapPropertyValues {
	public static final String JEUS_HOME = getDirectorySystemProperty("jeus.home", null);
	public static final String SERVER_CLASSPATH = getSystemProperty("jeus.classloader.append.class.path");
	public static final String SERVER_LIB_PATH = getSystemProperty("jeus.classloader.append.dirs");
	public static final String PREPEND_CLASSPATH = getSystemProperty("jeus.prepend.class.path", null);
	/**
	 * Not final, because the static block assigns it on one of several branches.
	 */
	public static String JEUS_URL_PREFIX;
	public static final boolean PRINT_CLASSPATH = getBooleanSystemProperty("jeus.boot.printclasspath", false);

	public static final String JDK_HOME;

	public static final String JEUS_LAUNCHER_LOG_HOME;

	static {
		String urlPrefix = getSystemProperty("jeus.file.urlprefix", null);
		if (urlPrefix == null) {
			URL url = null;
			try {
				String path = getSystemProperty("jeus.home");
				if (path == null)
					path = ".";
				File file = new File(path);
				if (file != null)
					url = file.toURI().toURL();
			} catch (SecurityException e) {
			} catch (MalformedURLException e) {
			}

			if (url == null) {
				String property = System.getProperty("os.name");
				if (property != null && (property.startsWith("Windows") || property.equalsIgnoreCase("windows")))
					JeusBootstrapProperties.JEUS_URL_PREFIX = "file:///";
				else
					JeusBootstrapProperties.JEUS_URL_PREFIX = "file://localhost/";
			} else {
				JeusBootstrapProperties.JEUS_URL_PREFIX = url.getProtocol() + "://" + (url.getAuthority() == null ? "" : url.getAuthority()) + "/";
			}
		} else {
			JeusBootstrapProperties.JEUS_URL_PREFIX = urlPrefix;
		}

		// Without an explicit value, the last path component of java.home is dropped:
		// "/opt/jdk/jre" gives "/opt/jdk".
		String jdkHome = getSystemProperty("jeus.jdk.home", null);
		if (jdkHome == null) {
			// Fall back to the parent directory of java.home
			String jrePath = getSystemProperty("java.home");
			if (jrePath != null) {
				jdkHome = jrePath.substring(0, jrePath.lastIndexOf(File.separatorChar));
			}
		}
		JDK_HOME = jdkHome;

		JEUS_LAUNCHER_LOG_HOME = getDirectorySystemProperty("jeus.launcher.log.home", null);
	}
}
