package jeus.ejb.bean.objectbase;

import java.io.Serializable;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * The handle of a session bean's EJB 2.x object reached over IIOP.
 */
public class IIOPHandleImpl implements Handle, Serializable {
	private static final long serialVersionUID = 1L;

	public final String sessionID;
	private final EJBObject stub;

	public IIOPHandleImpl(EJBObject stub, String sessionID) {
		this.stub = stub;
		this.sessionID = sessionID;
	}

	public EJBObject getEJBObject() {
		return stub;
	}
}
