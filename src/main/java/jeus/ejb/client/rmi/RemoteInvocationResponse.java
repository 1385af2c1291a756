package jeus.ejb.client.rmi;

/**
 * The answer to a remote call: its result and the contexts that travel back with it.
 */
public interface RemoteInvocationResponse {
	Object getResult();

	byte[] getTxContext();

	byte[] getGID();
}
