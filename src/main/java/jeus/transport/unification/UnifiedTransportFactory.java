package jeus.transport.unification;

import jeus.transport.Transport;
import jeus.transport.TransportConfig;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.TransportServer;

/**
 * Factory of the "unification" transport: a UnifiedTransportServer per bind. It has no client
 * side; clients reach its virtual listeners through the "jeus" transport.
 */
public class UnifiedTransportFactory extends TransportFactory {
	@Override
	public TransportConfig createTransportConfig() {
		return new UnifiedTransportConfig();
	}

	@Override
	public TransportServer bind(TransportConfig config) {
		return new UnifiedTransportServer((UnifiedTransportConfig) config);
	}

	@Override
	public Transport connect(TransportConfig config) throws TransportException {
		throw new TransportException("The unification transport only accepts; connect through the jeus transport.");
	}
}
