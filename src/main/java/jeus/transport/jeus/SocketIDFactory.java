package jeus.transport.jeus;

import jeus.net.SocketID;
import jeus.transport.TransportException;

/**
 * Gives a "jeus" transport its own SocketID and the SocketID it connects or listens to.
 */
public interface SocketIDFactory {
	SocketID createLocalSocketID() throws TransportException;

	SocketID createSocketID() throws TransportException;
}
