package jeus.ejb.bean.objectbase;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.rmi.PortableRemoteObject;

/**
 * The handle of an EJB 2.x home reached over IIOP: its stub, narrowed to the home interface when
 * asked for.
 */
public class IIOPHomeHandleImpl implements HomeHandle, Serializable {
	private static final long serialVersionUID = 1L;

	private final EJBHome stub;
	private final String homeClassName;
	private final String exportName;

	public IIOPHomeHandleImpl(EJBHome stub, String homeClassName, String exportName) {
		this.stub = stub;
		this.homeClassName = homeClassName;
		this.exportName = exportName;
	}

	public EJBHome getEJBHome() throws RemoteException {
		try {
			Class homeClass = Class.forName(homeClassName, false, Thread.currentThread().getContextClassLoader());
			return (EJBHome) PortableRemoteObject.narrow(stub, homeClass);
		} catch (ClassNotFoundException e) {
			throw new RemoteException("The home interface of " + exportName + " is not found.", e);
		}
	}
}
