/*
 * Wraps a native library that gives the process id, password bytes, input bytes, thread dumps,
 * kill and environment lookup. The static block loads the library, caches the PID and, on Windows
 * only, looks up a JVM-specific JavaDump method by reflection. dumpThreadStack prefers that method
 * over the native call.
 */
package jeus.util;

import java.lang.reflect.Method;

public class CUtility {
	// get thisProcessPID by the native getPID function
	public static int thisProcessPID = -1;

	private static Method dumpMethod = null;

	static {
		try {
			System.loadLibrary("CUtility");
			// If the library fails to load, the Throwable is swallowed and thisProcessPID stays
			// -1.
			thisProcessPID = getPID();
		} catch (Throwable ignore) {
		}

		String osName = System.getProperty("os.name", "").toLowerCase();
		if (osName.startsWith("windows")) {
			try {
				// A null parameter-type array looks up the no-argument method. Any failure leaves
				// dumpMethod null, so dumpThreadStack falls back to native dumpThreads.
				dumpMethod = Class.forName("com.ibm.jvm.Dump").getMethod("JavaDump", (Class[]) null);
			} catch (Exception e) {
			}
		}
	}

	public static int dumpThreadStack(int pid) {
		if (dumpMethod != null) {
			try {
				dumpMethod.invoke(null, (Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// On this path pid is ignored, and 0 is returned even when invoke threw.
			return 0;
		}

		return dumpThreads(pid);
	}

	public static String getPassword() {
		// getPassword and getPasswordSecure both pass type 1; getPasswordInsecure passes 0.
		return new String(getPassword0(1));
	}

	public static String getPasswordSecure() {
		return new String(getPassword0(1));
	}

	public static String getPasswordInsecure() {
		return new String(getPassword0(0));
	}

	private static native int getPID();

	public static native byte[] getPassword0(int type);

	public static native byte[] getInputBytes();

	private static native int dumpThreads(int pid);

	public static native int kill(int pid);

	public static native String getenv(String key);
}
