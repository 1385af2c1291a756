package jeus.server;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jeus.server.classloader.RootClassLoader;

/**
 * Starts a server process. The process's class path holds lib/system/bootstrap.jar (these
 * classes and the RootClassLoader, which must sit above the server classes since the server casts
 * its loader to it) and no server class; the bootstrapper builds a RootClassLoader over the jars
 * of the installation and runs the server's main class through it. The loader's class path is,
 * in order: the patch jars in lib/jext, the jars in lib/system, the entries of
 * jeus.classloader.append.class.path and the jars in the directories of
 * jeus.classloader.append.dirs (both lists separated by the path separator).
 */
public class Bootstrapper {
	private static final Set<String> patchInfo = new TreeSet<String>();

	/**
	 * The file names of the patch jars in lib/jext that this process runs with.
	 */
	public static Set<String> getPatchInfo() {
		return Collections.unmodifiableSet(patchInfo);
	}

	/**
	 * Runs main of the named class through a new RootClassLoader, which also becomes the
	 * thread's context class loader. Ends the process with status 1 when that fails.
	 */
	protected static void boot(String mainClassName, String[] args) {
		String home = System.getProperty("jeus.home");
		if (home == null) {
			System.err.println("The system property jeus.home is not set.");
			System.exit(1);
		}
		try {
			List<URL> urls = new ArrayList<URL>();
			for (File jar : jars(new File(home, "lib" + File.separator + "jext"))) {
				urls.add(jar.toURI().toURL());
				patchInfo.add(jar.getName());
			}
			for (File jar : jars(new File(home, "lib" + File.separator + "system"))) {
				if (!jar.getName().equals("bootstrap.jar"))
					urls.add(jar.toURI().toURL());
			}
			for (String entry : split(System.getProperty("jeus.classloader.append.class.path")))
				urls.add(new File(entry).toURI().toURL());
			for (String dir : split(System.getProperty("jeus.classloader.append.dirs"))) {
				for (File jar : jars(new File(dir)))
					urls.add(jar.toURI().toURL());
			}

			ClassLoader loader = new RootClassLoader(urls.toArray(new URL[urls.size()]),
					Bootstrapper.class.getClassLoader());
			Thread.currentThread().setContextClassLoader(loader);
			Class.forName(mainClassName, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static List<String> split(String paths) {
		List<String> entries = new ArrayList<String>();
		if (paths != null) {
			for (String entry : paths.split(File.pathSeparator)) {
				if (!entry.isEmpty())
					entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * The jars in dir by name; none when it does not exist.
	 */
	private static File[] jars(File dir) {
		File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
		if (jars == null)
			return new File[0];
		Arrays.sort(jars);
		return jars;
	}
}
