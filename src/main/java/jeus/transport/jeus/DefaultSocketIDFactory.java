package jeus.transport.jeus;

import jeus.net.NoListenID;
import jeus.net.SocketID;
import jeus.net.impl.NodeInfo;

/**
 * SocketIDs from the config: the remote one from host, port, virtual id and connection type; the
 * local one from the local host and port, or a NoListenID when no local host is set.
 */
public class DefaultSocketIDFactory implements SocketIDFactory {
	private final JEUSTransportConfig config;

	public DefaultSocketIDFactory(JEUSTransportConfig config) {
		this.config = config;
	}

	public SocketID createLocalSocketID() {
		if (config.getLocalHost() == null) {
			return new NoListenID(config.getLocalConnectionType());
		}
		return new NodeInfo(config.getLocalHost(), config.getLocalPort(), null, config.getLocalConnectionType());
	}

	public SocketID createSocketID() {
		return new NodeInfo(config.getHost(), config.getPort(), config.getVirtualID(), config.getConnectionType());
	}
}
