package jeus.transport;

/**
 * One connection of a transport, started and stopped as a LifeCycle.
 */
public interface Transport extends LifeCycle {
	String getRemoteAddress();

	boolean isConnected();
}
