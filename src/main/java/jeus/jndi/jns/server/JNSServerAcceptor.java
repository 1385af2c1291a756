/*
 * Publishes the naming server on the network. export builds an endpoint named "JNDI" at the local
 * server's host and port, with this object as connection factory. Each accepted socket then gets a
 * new JNSServerAcceptorConnectionListener sharing the pool given to the constructor. unexport and
 * broadcastToClients use the endpoint, so export must run first.
 */
package jeus.jndi.jns.server;

import java.io.IOException;
import java.net.Socket;

import jeus.jndi.io.JndiContentHandlerCreator;
import jeus.jndi.jns.common.Message;
import jeus.jndi.jns.common.NamingServerException;
import jeus.net.ConnectionListener;
import jeus.net.ConnectionListenerFactory;
import jeus.net.Endpoint;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.impl.NodeInfo;
import jeus.server.JeusEnvironment;
import jeus.server.work.ManagedThreadPool;
import jeus.util.HostInfo;

public class JNSServerAcceptor implements ConnectionListenerFactory {
	
	private Endpoint endpoint;
	private ManagedThreadPool managedThreadPool;
	
	public JNSServerAcceptor( ManagedThreadPool managedThreadPool ) {
		this.managedThreadPool  = managedThreadPool;
	}

	public void export() throws IOException {
		HostInfo hostInfo = JeusEnvironment.currentServerContext().getLocalServerHostInfo();
		// The node is labelled "JNSServer" with 0 as the last argument, bound to the host and port
		// of the local server.
		NodeInfo nodeInfo = new NodeInfo(hostInfo.getHostname(), hostInfo.getPort(), "JNSServer", 0);
		endpoint = new Endpoint("JNDI", nodeInfo, new JndiContentHandlerCreator(), this);
		endpoint.export();
	}

	public void unexport() throws NamingServerException {
		endpoint.unexport();
	}

	public ConnectionListener createConnectionListener(Socket socket, SocketID socketID) {
		return new JNSServerAcceptorConnectionListener( managedThreadPool );
	}

	public boolean broadcastToClients(SocketStream sockStream, Message request) {

		// Returns whatever the endpoint's broadcast reports for this stream and message.
		return endpoint.broadcast(-1, sockStream, request);
	}

}
