package jeus.ejb.bean.objectbase;

import java.io.Serializable;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * The handle of a session bean's EJB 2.x object reached over RMI: the client object and the
 * session it belongs to.
 */
public class RMIHandleImpl implements Handle, Serializable {
	private static final long serialVersionUID = 1L;

	public final String sessionID;
	private final EJBObject ejbObject;
	private final boolean useDynamicProxy;

	public RMIHandleImpl(EJBObject ejbObject, String sessionID, boolean useDynamicProxy) {
		this.ejbObject = ejbObject;
		this.sessionID = sessionID;
		this.useDynamicProxy = useDynamicProxy;
	}

	public EJBObject getEJBObject() {
		return ejbObject;
	}

	public boolean isUseDynamicProxy() {
		return useDynamicProxy;
	}
}
