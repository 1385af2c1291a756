/*
 * Gives a compiler-made EJB 2.x remote object of a session bean its EJBObject methods, forwarding
 * home lookup and removal to the container. Its RMI and IIOP stubs are made on first request and
 * cached. getHandle builds on the RMI stub, so asking for a handle exports the object over RMI.
 * The session id set by the container feeds handles, identity checks and toString.
 */
package jeus.ejb.baseimpl;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

import jeus.ejb.bean.objectbase.IIOPObject;
import jeus.ejb.bean.objectbase.RMIHandleImpl;
import jeus.ejb.container.ContainerException;
import jeus.ejb.container3.SessionContainer;

/**
 * Base of the EJB 2.x remote component objects of session beans that the EJB compiler makes: the
 * EJBObject methods, answered by the container, and the RMI and IIOP stubs of the object.
 */
public abstract class EJBObjectBase implements EJBObject, EJBSessionIfObject, Remote {
	protected final SessionContainer container;
	protected volatile String sessionID;
	private IIOPObject iiopObject;
	private EJBObject iiopStub;
	private EJBObject rmiStub;

	protected EJBObjectBase(SessionContainer container) {
		this.container = container;
	}

	public EJBIfObjectType _getIfObjectType() {
		return EJBIfObjectType.EJBOBJECT;
	}

	public String _getSessionID() {
		return sessionID;
	}

	public void _setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void setIIOPObjectImpl(IIOPObject iiopObject) {
		this.iiopObject = iiopObject;
	}

	/**
	 * Synchronized so concurrent callers export once. A RemoteException from the container becomes
	 * ContainerException.
	 */
	public synchronized EJBObject getRMIStub() throws ContainerException {
		if (rmiStub == null) {
			try {
				rmiStub = (EJBObject) container.export(this);
			} catch (RemoteException e) {
				throw new ContainerException("Exporting " + this + " failed.", e);
			}
		}
		return rmiStub;
	}

	public synchronized EJBObject getIIOPStub() throws ContainerException {
		// setIIOPObjectImpl must run first. The IIOP object is exported and its stub fetched once;
		// a failure leaves iiopStub null, so the next call tries again.
		if (iiopObject == null)
			throw new ContainerException(container.getEJBId() + " is not exported over IIOP.");
		if (iiopStub == null) {
			try {
				iiopObject.export();
				iiopStub = iiopObject.getIIOPStub();
			} catch (Exception e) {
				throw new ContainerException("Exporting " + this + " over IIOP failed.", e);
			}
		}
		return iiopStub;
	}

	public EJBHome getEJBHome() {
		return container.getEJBHome();
	}

	public Object getPrimaryKey() throws RemoteException {
		throw new RemoteException("A session bean has no primary key.");
	}

	public void remove() throws RemoteException, RemoveException {
		try {
			container.removeObject(this);
		} catch (RemoveException | RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException("Removing the session object failed.", e);
		}
	}

	public Handle getHandle() throws RemoteException {
		try {
			// The handle carries the RMI stub and the session id. Export failures reach the caller
			// as RemoteException with the same message.
			return new RMIHandleImpl(getRMIStub(), sessionID, false);
		} catch (ContainerException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Objects of one stateless home are all identical; stateful ones only within one session.
	 */
	public boolean isIdentical(EJBObject other) {
		// For a stateful bean this needs a non-null session id on this object.
		if (!(other instanceof EJBObjectBase) || ((EJBObjectBase) other).container != container)
			return false;
		return !container.isStateful() || sessionID.equals(((EJBObjectBase) other).sessionID);
	}

	@Override
	public String toString() {
		// Names the object by class, EJB id and session id, as the export error messages above
		// print it.
		return getClass().getName() + "[" + container.getEJBId() + "," + sessionID + "]";
	}
}
