/*
 * Gives a compiler-made EJB 2.x remote home its EJBHome methods by forwarding them to the
 * container. The home is exported over RMI on first demand, and over IIOP through an IIOPHome set
 * from outside. _setContainer must run before any other method, since each one uses the container.
 */
package jeus.ejb.baseimpl;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import jeus.ejb.bean.objectbase.IIOPHome;
import jeus.ejb.container.ContainerException;
import jeus.ejb.container3.SessionEntityContainer;

/**
 * Base of the EJB 2.x remote homes the EJB compiler makes: the EJBHome methods, answered by the
 * container, and the home's export over RMI and IIOP. With dynamic proxies it is the home object
 * itself.
 */
public class EJBHomeBase implements EJBHome, Remote {
	protected SessionEntityContainer container;
	private EJBHome rmiStub;
	private IIOPHome iiopHome;

	public void _setContainer(SessionEntityContainer container) {
		this.container = container;
	}

	public synchronized void export() throws RemoteException {
		// Exports at most once; the cached stub is reused until _unexport clears it.
		if (rmiStub == null)
			rmiStub = (EJBHome) container.export(this);
	}

	public synchronized EJBHome getRMIStub() throws RemoteException {
		export();
		return rmiStub;
	}

	public void setIIOPHomeImpl(IIOPHome iiopHome) {
		this.iiopHome = iiopHome;
	}

	public EJBHome getIIOPStub() throws ContainerException {
		// setIIOPHomeImpl must run first. Any failure of the IIOP home is rewrapped with the EJB
		// id.
		if (iiopHome == null)
			throw new ContainerException(container.getEJBId() + " is not exported over IIOP.");
		try {
			return iiopHome.getIIOPStub();
		} catch (Exception e) {
			throw new ContainerException("The IIOP stub of " + container.getEJBId() + " is not available.", e);
		}
	}

	/**
	 * Withdraws the home from RMI and IIOP.
	 */
	public synchronized void _unexport() throws Exception {
		// RMI is withdrawn only if it was exported, and clearing the stub lets a later export run
		// again. The IIOP home stays set and is asked to unexport whenever present.
		if (rmiStub != null) {
			container.unexport(this, true);
			rmiStub = null;
		}
		if (iiopHome != null)
			iiopHome.unexport();
	}

	public void remove(Handle handle) throws RemoteException, RemoveException {
		try {
			container.removeObjectWithHandle(handle);
		} catch (RemoveException | RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException("Removing the session object failed.", e);
		}
	}

	public void remove(Object primaryKey) throws RemoveException {
		throw new RemoveException("A session bean has no primary key.");
	}

	public EJBMetaData getEJBMetaData() {
		return container.getEJBMetaData();
	}

	public HomeHandle getHomeHandle() {
		return container.getHomeHandle();
	}
}
