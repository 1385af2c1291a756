package jeus.ejb.bean.objectbase;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The handle of an EJB 2.x home reached over RMI. A handle whose home could not travel with it
 * looks the home up again under its export name.
 */
public class RMIHomeHandleImpl implements HomeHandle, Serializable {
	private static final long serialVersionUID = 1L;

	private final EJBHome home;
	private final String exportName;

	public RMIHomeHandleImpl(EJBHome home, String exportName) {
		this.home = home;
		this.exportName = exportName;
	}

	public EJBHome getEJBHome() throws RemoteException {
		if (home != null)
			return home;
		try {
			InitialContext ctx = new InitialContext();
			try {
				return (EJBHome) ctx.lookup(exportName);
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			throw new RemoteException("Looking up the home " + exportName + " failed.", e);
		}
	}
}
