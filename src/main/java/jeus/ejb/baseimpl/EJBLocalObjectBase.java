/*
 * Gives a compiler-made EJB 2.x local object of a session bean its EJBLocalObject methods. Home
 * lookup and removal are forwarded to the container, and the object holds the session id the
 * container assigns.
 */
package jeus.ejb.baseimpl;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

import jeus.ejb.container3.SessionContainer;

/**
 * Base of the EJB 2.x local component objects of session beans that the EJB compiler makes: the
 * EJBLocalObject methods, answered by the container.
 */
public abstract class EJBLocalObjectBase implements EJBLocalObject, EJBSessionIfObject {
	protected final SessionContainer container;
	protected volatile String sessionID;

	protected EJBLocalObjectBase(SessionContainer container) {
		this.container = container;
	}

	public EJBIfObjectType _getIfObjectType() {
		return EJBIfObjectType.EJBLOCALOBJECT;
	}

	public String _getSessionID() {
		return sessionID;
	}

	public void _setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public EJBLocalHome getEJBLocalHome() {
		return container.getEJBLocalHome();
	}

	public Object getPrimaryKey() {
		throw new EJBException("A session bean has no primary key.");
	}

	public void remove() throws RemoveException {
		try {
			container.removeObject(this);
		} catch (RemoveException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new EJBException("Removing the session object failed.", e);
		}
	}

	public boolean isIdentical(EJBLocalObject other) {
		// Identity needs the same container. For stateless beans that is enough; stateful ones
		// must also share the session id, which must then be set on this object.
		if (!(other instanceof EJBLocalObjectBase) || ((EJBLocalObjectBase) other).container != container)
			return false;
		return !container.isStateful() || sessionID.equals(((EJBLocalObjectBase) other).sessionID);
	}
}
