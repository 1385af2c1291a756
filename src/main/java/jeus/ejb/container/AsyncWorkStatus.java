package jeus.ejb.container;

/**
 * Where an asynchronous business call stands.
 */
public enum AsyncWorkStatus {
	NOT_STARTED, RUNNING, COMPLETED, CANCELLED
}
