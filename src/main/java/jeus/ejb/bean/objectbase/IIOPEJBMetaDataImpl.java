package jeus.ejb.bean.objectbase;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;

import jeus.ejb.baseimpl.EJBHomeBase;
import jeus.ejb.container.ContainerException;

/**
 * The EJBMetaData of a bean with an EJB 2.x home reached over IIOP; it carries the home's IIOP
 * stub.
 */
public class IIOPEJBMetaDataImpl extends RMIEJBMetaDataImpl {
	private static final long serialVersionUID = 1L;

	public IIOPEJBMetaDataImpl(EJBHomeBase homeImpl, String exportName, Class homeClass, Class remoteClass,
			Class primaryKeyClass, boolean session, boolean stateless) {
		super(iiopStub(homeImpl, exportName), homeClass, remoteClass, primaryKeyClass, exportName, null, session, stateless);
	}

	private static EJBHome iiopStub(EJBHomeBase homeImpl, String exportName) {
		try {
			return homeImpl.getIIOPStub();
		} catch (ContainerException e) {
			throw new EJBException("The IIOP stub of " + exportName + " is not available.", e);
		}
	}

	@Override
	public String toString() {
		return "EJBMetaData[" + exportName + " over IIOP]";
	}
}
