package jeus.ejb.baseimpl;

/**
 * A server-side object behind a client view of a bean.
 */
public interface EJBIfObject {
	EJBIfObjectType _getIfObjectType();
}
