package jeus.ejb.client;

/**
 * A server-side object that serves remote calls given by interface name and method signature.
 */
public interface RemoteInvokerHandler {
	Object invoke(String interfaceName, String signature, Object[] args) throws Exception;
}
