package jeus.net;

import java.io.IOException;

/**
 * Connection listener of the accepting side. connectionAllowed answers a CONNECT: it decides
 * whether to accept and writes the given ACCEPTED packet, with its own data set on it.
 */
public interface AcceptorConnectionListener extends ConnectionListener {
	void connectionAllowed(SocketStream socketStream, NetworkControlPacket packet, int connectionType, Object piggybackedData)
			throws IOException;
}
