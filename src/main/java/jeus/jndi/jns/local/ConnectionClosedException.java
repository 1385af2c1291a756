package jeus.jndi.jns.local;

import java.io.IOException;

import javax.naming.CommunicationException;

/**
 * The connection of a naming client to its server has closed. Its root cause is an IOException,
 * so a failover context connects anew.
 */
public class ConnectionClosedException extends CommunicationException {
	private static final long serialVersionUID = -6410245512233466381L;

	public ConnectionClosedException(String message) {
		super(message);
		setRootCause(new IOException(message));
	}
}
