package jeus.transport;

/**
 * Transport that carries messages: one-way, or as requests answered with response. Incoming
 * messages go to its MessageTransportListener.
 */
public interface MessageTransport extends Transport {
	TransportConfig getTransportConfig();

	TransportListener getTransportListener();

	void setTransportListener(TransportListener transportListener);

	void oneway(Object message) throws TransportException;

	boolean supportsTwoWay();

	Object request(Object message) throws TransportException;

	/**
	 * Waits at most timeout ms for the response; past it a TransportWaitTimeoutException is thrown.
	 */
	Object request(Object message, long timeout) throws TransportException;

	void response(Request request, Object message) throws TransportException;
}
