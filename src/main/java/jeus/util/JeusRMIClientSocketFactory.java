package jeus.util;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

/**
 * Makes the client sockets of an RMI export with a connect and read timeout, so a client whose
 * server stops answering fails instead of waiting for ever.
 */
public class JeusRMIClientSocketFactory implements RMIClientSocketFactory, Serializable {
	private static final long serialVersionUID = 1L;

	private final int timeout;

	/**
	 * @param timeout milliseconds; 0 waits for ever
	 */
	public JeusRMIClientSocketFactory(int timeout) {
		this.timeout = timeout;
	}

	public Socket createSocket(String host, int port) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	public boolean equals(Object obj) {
		return obj instanceof JeusRMIClientSocketFactory && ((JeusRMIClientSocketFactory) obj).timeout == timeout;
	}

	public int hashCode() {
		return timeout;
	}
}
