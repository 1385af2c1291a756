package jeus.util.logging;

import java.util.logging.LogManager;

/**
 * The log manager of the server processes (-Djava.util.logging.manager). Once reset is
 * disabled, neither the JDK's shutdown hook nor a configuration reload closes the handlers, so
 * messages logged while the server shuts down are still written.
 */
public class JeusLogManager extends LogManager {
	private static volatile boolean resetDisabled;

	public JeusLogManager() {
		super();
	}

	public static void disableReset() {
		resetDisabled = true;
	}

	@Override
	public void reset() throws SecurityException {
		if (!resetDisabled) {
			super.reset();
		}
	}
}
