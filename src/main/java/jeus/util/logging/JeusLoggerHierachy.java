package jeus.util.logging;

/**
 * Names of the loggers that sit at fixed places in the logger tree.
 */
public final class JeusLoggerHierachy {
	/** The logger of user applications. */
	public static final String SYSTEMUSER = "jeus.systemuser";
	/** The logger of web applications, under the user logger. */
	public static final String SYSTEMUSER_WEBUSER = SYSTEMUSER + ".webuser";

	private JeusLoggerHierachy() {
	}
}
