package jeus.ejb.client;

import java.util.Map;

import jeus.ejb.client.rmi.RemoteInvoker;

/**
 * The invocation handler of a session bean's EJB 2.x remote component proxy (dynamic proxy
 * mode); calls travel as for a business interface.
 */
public class RemoteEJBObjectClientHandler extends RemoteBusinessObjectClientHandler {
	private static final long serialVersionUID = 1L;

	private static final Map<String, LocalTarget> sameJVM = newRegistry();

	public RemoteEJBObjectClientHandler(RemoteInvoker stub, String ejbId, String sessionID, String interfaceName) {
		super(stub, ejbId, sessionID, interfaceName);
	}

	public static void putEJBInfoInSameJVM(String ejbId, String sessionID, RemoteInvokerHandler handler, ClassLoader loader) {
		put(sameJVM, key(ejbId, sessionID), handler, loader);
	}

	public static void removeEJBInfoInSameJVM(String ejbId, String internalSessionId) {
		removeSession(sameJVM, key(ejbId, internalSessionId));
	}

	@Override
	protected Map<String, LocalTarget> registry() {
		return sameJVM;
	}
}
