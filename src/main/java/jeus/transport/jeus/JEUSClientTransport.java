/*
 * Opens one outgoing connection. startInternal builds an Endpoint from the config on first use and
 * then asks it for a socket stream to the configured remote address, which becomes the stream the
 * base class sends on. The endpoint gets this object as its listener factory, so connection events
 * come back to the handlers inherited from JEUSTransport. doStop unexports and drops the endpoint,
 * so the next start builds a fresh one.
 */
package jeus.transport.jeus;

import java.net.Socket;

import javax.net.ssl.SSLContext;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.helper.IOComponentCreator;
import jeus.io.protocol.ssl.SSLConfig;
import jeus.net.ConnectionListener;
import jeus.net.ConnectionListenerFactory;
import jeus.net.Endpoint;
import jeus.net.SocketID;
import jeus.transport.TransportException;

public class JEUSClientTransport extends JEUSTransport implements ConnectionListenerFactory, ConnectionListener {

	private Endpoint endpoint;

	public JEUSClientTransport(JEUSTransportConfig config) {
		super(config);
	}

	@Override
	protected synchronized void startInternal(Object... args) throws Throwable {
		Object piggyBackedData = null;
		// A single argument is sent as piggybacked data with the connect; any other count sends
		// none.
		if (args.length == 1) {
			piggyBackedData = args[0];
		}

		if (config.getName() == null) {
			throw new TransportException("Name is a mendatory property to create JEUS Transport.");
		}

		IOComponentCreator ioComponentCreator = config.createIOComponentCreator();
		SocketID socketID = config.createLocalSocketID();
		StreamContentHandlerCreator contentHandlerCreator = config.createStreamContentHandlerCreator();
		SSLContext sslCtx = config.getSSLContext();
		SSLConfig sslConfig = null;
		// SSL settings are derived only when an SSLContext is configured, limited to the cipher
		// suites that context supports.
		if (sslCtx != null) {
			String[] supportedCipherSuites = sslCtx.getSupportedSSLParameters().getCipherSuites();
			sslConfig = config.getSSLConfig(supportedCipherSuites);
		}

		int backlog = config.getBacklog();
		int selectorCount = config.getNonBlockingSelectorCount();
		boolean useDualSelector = config.isNonBlockingUseDualSelector();

		// A failed connect leaves the endpoint set and the state FAILED. Because stop returns
		// early on FAILED, the next start reuses this endpoint.
		if (endpoint == null) {
			endpoint = new Endpoint(config.getName(), // name
					ioComponentCreator, // ioComponentCreator
					socketID, // localSocketId
					contentHandlerCreator, // contentHandlerCreator
					this, // connectionListenerFactory
					sslCtx, // sslcontext
					sslConfig, // sslconfig
					backlog, // backlog
					selectorCount, // selectorCount
					useDualSelector, // useDualSelector
					config.isEnablePing(), // enablePing
					config.getPingPeriod(), // pingPeriod
					config.getPingTimeout() // pingTimeout
			);

			endpoint.setDisableLocalOptimize(config.isDisableLocalConnect());
		}

		SocketID connectSocketID = config.createSocketID();
		stream = endpoint.getSocketStream(connectSocketID, config.getConnectTryCount(), piggyBackedData, config.getConnectTimeout(),
				config.getReadTimeout(), config.getConnectInterval());
	}

	@Override
	protected synchronized void doStop(Object... args) throws Throwable {
		endpoint.unexport();
		endpoint = null;
	}

	@Override
	public ConnectionListener createConnectionListener(Socket socket, SocketID localSocketID) {
		return this;
	}

}
