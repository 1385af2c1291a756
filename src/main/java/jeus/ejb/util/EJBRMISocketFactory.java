package jeus.ejb.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * The server's RMI socket factory: exported objects listen on the server's binding address only.
 */
public class EJBRMISocketFactory extends RMISocketFactory {
	private final InetAddress bindingAddress;

	public EJBRMISocketFactory(InetAddress bindingAddress) {
		this.bindingAddress = bindingAddress;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port, 0, bindingAddress);
	}
}
