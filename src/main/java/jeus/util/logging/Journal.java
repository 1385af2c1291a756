package jeus.util.logging;

import java.util.logging.Level;

/**
 * The plain-text logging calls of a server logger, beside the message-id calls of
 * {@link JeusLogger}.
 */
public interface Journal {
	String getLoggerName();

	void info(String message, Throwable t);

	void warning(String message, Throwable t);

	void severe(String message, Throwable t);

	void log(String message);

	void log(String message, Throwable t);

	void directLog(String message);

	void directLog(String message, Throwable t);

	void debug(String message);

	void debug(String message, Throwable t);

	void dev(String message);

	/**
	 * The level of this logger, or of the nearest ancestor that has one.
	 */
	Level getEffectiveLevel();
}
