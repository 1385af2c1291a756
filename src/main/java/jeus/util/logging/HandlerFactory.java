package jeus.util.logging;

import java.util.logging.Handler;

/**
 * Makes the file handler that a configured logger writes to.
 */
public interface HandlerFactory {
	Handler createFileHandler(JeusFormatter formatter);
}
