package jeus.ejb.baseimpl;

/**
 * A view object of a session bean, bound to one session (the empty id for beans without
 * conversational state).
 */
public interface EJBSessionIfObject extends EJBIfObject {
	String _getSessionID();

	void _setSessionID(String sessionID);
}
