package jeus.transport.jeus;

/**
 * I/O mode of a "jeus" transport; SSL needs BLOCKING.
 */
public enum IoType {
	NON_BLOCKING, BLOCKING
}
