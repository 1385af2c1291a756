/*
 * Holds the metadata of an EJB 2.x bean reached over RMI for a client: the home stub, its home,
 * remote and primary key classes, and whether the bean is a session bean and whether it is
 * stateless. All values are fixed at construction and handed back unchanged. Only the primary key
 * getter checks the bean kind first.
 */
package jeus.ejb.bean.objectbase;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

/**
 * The EJBMetaData of a bean with an EJB 2.x home reached over RMI.
 */
public class RMIEJBMetaDataImpl implements EJBMetaData, Serializable {
	private static final long serialVersionUID = 1L;

	private final EJBHome home;
	private final Class homeClass;
	private final Class remoteClass;
	private final Class primaryKeyClass;
	/**
	 * The export name and the JNDI URL feed only toString here. The export name is protected so
	 * that subclasses can read it.
	 */
	protected final String exportName;
	private final String jndiUrl;
	private final boolean session;
	private final boolean stateless;

	public RMIEJBMetaDataImpl(EJBHome home, Class homeClass, Class remoteClass, Class primaryKeyClass,
			String exportName, String jndiUrl, boolean session, boolean stateless) {
		this.home = home;
		this.homeClass = homeClass;
		this.remoteClass = remoteClass;
		this.primaryKeyClass = primaryKeyClass;
		this.exportName = exportName;
		this.jndiUrl = jndiUrl;
		this.session = session;
		this.stateless = stateless;
	}

	public EJBHome getEJBHome() {
		return home;
	}

	public Class getHomeInterfaceClass() {
		return homeClass;
	}

	public Class getRemoteInterfaceClass() {
		return remoteClass;
	}

	public Class getPrimaryKeyClass() {
		// For a session bean the stored class is never returned; an unchecked RuntimeException is
		// thrown instead.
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
		// With export name "acct" and a null JNDI URL, this gives EJBMetaData[acct@null].
		return "EJBMetaData[" + exportName + "@" + jndiUrl + "]";
	}
}
