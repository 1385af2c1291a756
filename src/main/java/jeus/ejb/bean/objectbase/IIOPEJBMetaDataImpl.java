package jeus.ejb.bean.objectbase;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

import jeus.ejb.baseimpl.EJBHomeBase;
import jeus.ejb.container.ContainerException;

/**
 * The EJBMetaData of a bean with an EJB 2.x home reached over IIOP; it carries the home's IIOP
 * stub.
 */
public class IIOPEJBMetaDataImpl implements EJBMetaData, Serializable {
	private static final long serialVersionUID = 1L;

	private final EJBHome homeStub;
	private final String exportName;
	private final Class homeClass;
	private final Class remoteClass;
	private final Class primaryKeyClass;
	private final boolean session;
	private final boolean stateless;

	public IIOPEJBMetaDataImpl(EJBHomeBase homeImpl, String exportName, Class homeClass, Class remoteClass,
			Class primaryKeyClass, boolean session, boolean stateless) {
		try {
			this.homeStub = homeImpl.getIIOPStub();
		} catch (ContainerException e) {
			throw new EJBException("The IIOP stub of " + exportName + " is not available.", e);
		}
		this.exportName = exportName;
		this.homeClass = homeClass;
		this.remoteClass = remoteClass;
		this.primaryKeyClass = primaryKeyClass;
		this.session = session;
		this.stateless = stateless;
	}

	public EJBHome getEJBHome() {
		return homeStub;
	}

	public Class getHomeInterfaceClass() {
		return homeClass;
	}

	public Class getRemoteInterfaceClass() {
		return remoteClass;
	}

	public Class getPrimaryKeyClass() {
		if (session)
			throw new RuntimeException("A session bean has no primary key.");
		return primaryKeyClass;
	}

	public boolean isSession() {
		return session;
	}

	public boolean isStatelessSession() {
		return stateless;
	}

	@Override
	public String toString() {
		return "EJBMetaData[" + exportName + " over IIOP]";
	}
}
