package jeus.ejb.client.rmi;

import java.rmi.Remote;

/**
 * The remote face of a server-side EJB object: one method that carries any call.
 */
public interface RemoteInvoker extends Remote {
	RemoteInvocationResponse invoke(RemoteInvocation invocation) throws Exception;
}
