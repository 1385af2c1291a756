package jeus.ejb.baseimpl;

import javax.ejb.EJBLocalHome;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;

import jeus.ejb.container3.SessionEntityContainer;

/**
 * Base of the EJB 2.x local homes the EJB compiler makes. Once the container withdraws it, the
 * home answers no more calls.
 */
public abstract class EJBLocalHomeBase implements EJBLocalHome {
	protected volatile SessionEntityContainer container;

	public void _setContainer(SessionEntityContainer container) {
		this.container = container;
	}

	public void _unexport() {
		container = null;
	}

	protected SessionEntityContainer container() {
		SessionEntityContainer c = container;
		if (c == null)
			throw new NoSuchObjectLocalException("The local home is no longer available.");
		return c;
	}

	public void remove(Object primaryKey) throws RemoveException {
		container();
		throw new RemoveException("A session bean has no primary key.");
	}
}
