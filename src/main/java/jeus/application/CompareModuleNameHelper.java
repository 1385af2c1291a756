package jeus.application;

/**
 * The module name of the caller that a remote EJB invocation carries, held for the thread that
 * serves the invocation, so that the callee can tell whether the caller is of its application.
 */
public class CompareModuleNameHelper {
	private static final ThreadLocal<String> moduleName = new ThreadLocal<String>();

	public static void setModuleName(String name) {
		moduleName.set(name);
	}

	/**
	 * The name set on this thread, or null.
	 */
	public static String getModuleName() {
		return moduleName.get();
	}

	public static void clear() {
		moduleName.remove();
	}
}
