package jeus.transport.jeus;

import jeus.transport.Request;

/**
 * The data a client sent with its connect, as a request; the response goes back with the
 * ACCEPTED packet.
 */
public class JEUSPiggyBackRequest implements Request {
	private final Object message;

	public JEUSPiggyBackRequest(Object message) {
		this.message = message;
	}

	public Object getMessage() {
		return message;
	}
}
