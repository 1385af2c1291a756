package jeus.transport.jeus;

import jeus.transport.Transport;
import jeus.transport.TransportConfig;
import jeus.transport.TransportFactory;
import jeus.transport.TransportServer;

/**
 * Factory of the "jeus" transport: a JEUSTransportServer per bind, a JEUSClientTransport per
 * connect; both are started by the caller.
 */
public class JEUSTransportFactory extends TransportFactory {
	@Override
	public TransportConfig createTransportConfig() {
		return new JEUSTransportConfig();
	}

	@Override
	public TransportServer bind(TransportConfig config) {
		return new JEUSTransportServer((JEUSTransportConfig) config);
	}

	@Override
	public Transport connect(TransportConfig config) {
		return new JEUSClientTransport((JEUSTransportConfig) config);
	}
}
