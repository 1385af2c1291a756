package jeus.management.remote.generic;

/**
 * The states of a JMX message connection: not yet connected, connecting, connected, failed
 * (may connect again) and terminated (closed for good).
 */
public enum ConnectionState {
	UNCONNECTED, CONNECTING, CONNECTED, FAILED, TERMINATED
}
