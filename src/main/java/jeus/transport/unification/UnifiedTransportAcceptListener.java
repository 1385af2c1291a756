package jeus.transport.unification;

import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;

/**
 * A protocol served on a unified listener. recognize reads the first bytes of a connection to
 * tell whether they are its protocol; onPreAccept may refuse the connection before onAccept and
 * onPostAccept. An exclusive listener serves the port alone.
 */
public interface UnifiedTransportAcceptListener extends TransportAcceptListener {
	String getProtocol();

	boolean isExclusive();

	boolean recognize(UnifiedServerTransport transport) throws TransportException;

	/**
	 * Whether the connection's channel is to be handed to a selector once accepted.
	 */
	boolean isSelectable(UnifiedServerTransport transport);

	boolean onPreAccept(UnifiedServerTransport transport);

	void onPostAccept(UnifiedServerTransport transport);
}
