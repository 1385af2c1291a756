package jeus.ejb;

/**
 * How a clustered stateful session is replicated after a call.
 */
public enum ReplicationMode {
	SYNC, ASYNC, NONE
}
