/*
 * A plain TCP socket subclass that JeusNetUtil creates for Windows loopback IPC connections; it
 * adds no behaviour.
 */
package jeus.util.net;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class WebtoBIpcSocket extends Socket {
	
	WebtoBIpcSocket() {}

	WebtoBIpcSocket(String host, int port) throws UnknownHostException,
			IOException {
		super(host, port);
	}

	
}
