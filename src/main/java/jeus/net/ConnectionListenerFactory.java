package jeus.net;

import java.net.Socket;

/**
 * Gives the connection listener of each new socket of an endpoint.
 */
public interface ConnectionListenerFactory {
	ConnectionListener createConnectionListener(Socket socket, SocketID localSocketID);
}
