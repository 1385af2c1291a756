package jeus.transport;

/**
 * Accepts transports and hands each to its accept listener.
 */
public interface TransportServer extends LifeCycle {
	void setAcceptListener(TransportAcceptListener acceptListener);
}
