package jeus.transport.unification.virtual;

import jeus.transport.TransportException;

/**
 * A listener behind the virtual transport server, found by its id or one of its aliases. Only an
 * active listener is given connections; processException is called when handing one over failed.
 */
public interface VirtualTransportListener {
	String getId();

	String[] getAliases();

	String getExposeName();

	boolean isActive();

	void onTransport(VirtualServerTransport transport) throws TransportException;

	void processException();
}
