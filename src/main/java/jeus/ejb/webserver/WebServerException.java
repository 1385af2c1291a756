package jeus.ejb.webserver;

import jeus.util.JeusException;

/**
 * The class server cannot be exported.
 */
public class WebServerException extends JeusException {
	public WebServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
