package jeus.transport;

/**
 * Receives the messages of a MessageTransport. onRequest returns the response, or null to send
 * none.
 */
public interface MessageTransportListener extends TransportListener {
	void onMessage(Transport transport, Object message) throws Exception;

	Object onRequest(Transport transport, Request request) throws Exception;
}
