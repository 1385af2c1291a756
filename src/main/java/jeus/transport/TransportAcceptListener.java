package jeus.transport;

/**
 * Receives the transports a TransportServer accepts; it starts or stops them.
 */
public interface TransportAcceptListener {
	void onAccept(TransportServer transportServer, Transport transport);
}
