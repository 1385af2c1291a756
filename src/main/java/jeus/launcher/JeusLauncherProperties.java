package jeus.launcher;

import jeus.util.JeusBootstrapPropertyValues;

/**
 * Launcher settings, read once at class initialization.
 */
public class JeusLauncherProperties extends JeusBootstrapPropertyValues {
	/**
	 * Outside production mode, start servers with the class hot-swap agent
	 * (lib/system/jeus-hotswap.jar).
	 */
	public static final boolean USE_HOT_SWAP_AGENT = getBooleanSystemProperty("jeus.launcher.hotswap", false);

	/**
	 * "64" starts servers with -d64 (a JVM before 10 that runs 32- or 64-bit).
	 */
	public static final String VM_BITS = getSystemProperty("jeus.jvm.bits");
}
