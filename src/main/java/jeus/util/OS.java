package jeus.util;

/**
 * The operating system this virtual machine runs on.
 */
public class OS {
	private static final String NAME = System.getProperty("os.name", "");

	public static boolean isWindows() {
		return NAME.startsWith("Windows");
	}

	public static boolean isLinux() {
		return NAME.startsWith("Linux");
	}

	/**
	 * Any other system with Unix paths: Solaris, AIX, HP-UX, the BSDs, Mac OS X.
	 */
	public static boolean isUNIX() {
		return !isWindows() && !isLinux() && java.io.File.separatorChar == '/';
	}
}
