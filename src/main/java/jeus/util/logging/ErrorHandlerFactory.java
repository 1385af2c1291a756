package jeus.util.logging;

import java.util.logging.Handler;

/**
 * The handler factory of the server loggers: a plain {@link FileHandler}.
 */
public class ErrorHandlerFactory implements HandlerFactory {
	public static final HandlerFactory handlerFactory = new ErrorHandlerFactory();

	public Handler createFileHandler(JeusFormatter formatter) {
		FileHandler handler = new FileHandler();
		handler.setFormatter(formatter);
		return handler;
	}
}
