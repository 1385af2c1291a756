/*
 * Chooses between non-blocking channel IO and blocking socket IO for a transport.
 */
package jeus.transport.unification;

public enum UnifiedTransportIoType {
	NON_BLOCKING,
	BLOCKING
}
