package jeus.ejb.baseimpl;

/**
 * The kinds of client view object a container hands out.
 */
public enum EJBIfObjectType {
	EJBOBJECT, EJBLOCALOBJECT, EJBOBJECTHANDLER, EJBLOCALOBJECTHANDLER, BUSINESSOBJECT
}
