package jeus.jndi.jns.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;

/**
 * Carries a remote object to the naming server: an exported object travels as its stub, which
 * takes the wrapper's place again when it is read.
 */
public class RMIStubWrapper implements Serializable {
	private static final long serialVersionUID = 2717009513646779563L;

	private final Object stub;

	/**
	 * A stub stays itself; a remote object that is not exported travels by value.
	 */
	public RMIStubWrapper(Object obj) {
		Object remote = obj;
		try {
			remote = RemoteObject.toStub((Remote) obj);
		} catch (NoSuchObjectException notExported) {
			// not exported: sent as it is
		}
		this.stub = remote;
	}

	private Object readResolve() throws ObjectStreamException {
		return stub;
	}
}
