package jeus.transport;

/**
 * Hears of the end of a transport; the exception is null when it was closed on request.
 */
public interface TransportListener {
	void onException(Transport transport, Exception exception);
}
