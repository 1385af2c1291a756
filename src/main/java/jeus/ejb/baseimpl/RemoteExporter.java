package jeus.ejb.baseimpl;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Makes server objects reachable remotely and withdraws them.
 */
public interface RemoteExporter {
	Remote export(Remote obj) throws RemoteException;

	void unexport(Remote obj, boolean force) throws NoSuchObjectException;
}
