package jeus.transport.jeus;

import java.net.Socket;

import jeus.net.ConnectionListener;
import jeus.net.ConnectionListenerFactory;
import jeus.net.Endpoint;
import jeus.net.SocketID;
import jeus.server.work.ManagedThreadPool;
import jeus.transport.LifeCycleSupport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportServer;

/**
 * Server side of the "jeus" transport: a virtual listener, named by the config's SocketID, on the
 * unified listener of that address. Each accepted connection becomes a JEUSServerTransport that
 * runs its messages on the pool of the config's thread pool factory and is handed to the accept
 * listener. Pre-stop closes the listener and the connections.
 */
public class JEUSTransportServer extends LifeCycleSupport implements TransportServer, ConnectionListenerFactory {
	private final JEUSTransportConfig config;
	private volatile TransportAcceptListener acceptListener;
	private ManagedThreadPool threadPool;
	private Endpoint endpoint;

	public JEUSTransportServer(JEUSTransportConfig config) {
		this.config = config;
	}

	@Override
	protected synchronized void doStart(Object... args) throws Throwable {
		threadPool = config.createTransportThreadPool();
		endpoint = new Endpoint(config.getName(), config.createSocketID(), config.createStreamContentHandlerCreator(), this);
		endpoint.export();
	}

	@Override
	protected synchronized void doPreStop(Object... args) {
		endpoint.unexport();
	}

	@Override
	protected synchronized void doStop(Object... args) {
		endpoint = null;
		threadPool = null;
	}

	public void setAcceptListener(TransportAcceptListener acceptListener) {
		this.acceptListener = acceptListener;
	}

	public synchronized ConnectionListener createConnectionListener(Socket socket, SocketID localSocketID) {
		return new JEUSServerTransport(config, this, acceptListener, threadPool);
	}

	/**
	 * Established connections; zero when not started.
	 */
	public synchronized int getConnectionCount() {
		return endpoint == null ? 0 : endpoint.getConnectionCount();
	}

	@Override
	public String toString() {
		return "JEUSTransportServer[" + config.getName() + "]";
	}
}
