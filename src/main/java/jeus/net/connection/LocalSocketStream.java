package jeus.net.connection;

import jeus.net.ConnectionListener;
import jeus.net.SocketID;
import jeus.net.SocketStream;

/**
 * Socket stream to an endpoint in the same process. It has no socket, so the peer's host and port
 * come from the remote SocketID.
 */
public class LocalSocketStream extends SocketStream {
	public LocalSocketStream(ConnectionManager connectionManager, ConnectionListener listener, SocketID remoteSocketID) {
		super(null, connectionManager, listener);
		setSocketID(remoteSocketID);
	}

	@Override
	public String getHostName() {
		return getSocketID().getHost();
	}

	@Override
	public int getPort() {
		return getSocketID().getBasePort();
	}
}
