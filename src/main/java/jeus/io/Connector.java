package jeus.io;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens a connection to a virtual listener of a base listener.
 */
public abstract class Connector {
	public abstract Socket connect(String hostName, int port, String localHost, int localPort, String virtualId,
			int connectTimeout, int readTimeout) throws IOException;
}
