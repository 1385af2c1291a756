package jeus.transport;

import java.util.HashMap;
import java.util.Map;

import jeus.transport.jeus.JEUSTransportFactory;
import jeus.transport.unification.UnifiedTransportFactory;

/**
 * Registry of the transport kinds by name: "unification" (the unified listener) and "jeus" (the
 * message transport over virtual listeners). A factory makes the config of its kind, binds servers
 * and connects client transports.
 */
public abstract class TransportFactory {
	private static final Map<String, TransportFactory> factories = new HashMap<String, TransportFactory>();

	static {
		factories.put("unification", new UnifiedTransportFactory());
		factories.put("jeus", new JEUSTransportFactory());
	}

	public static TransportFactory getTransportFactory(String name) throws TransportException {
		TransportFactory factory = factories.get(name);
		if (factory == null) {
			throw new TransportException("No transport factory named '" + name + "'.");
		}
		return factory;
	}

	public abstract TransportConfig createTransportConfig();

	public abstract TransportServer bind(TransportConfig config) throws TransportException;

	public abstract Transport connect(TransportConfig config) throws TransportException;
}
