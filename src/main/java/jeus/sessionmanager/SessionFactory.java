package jeus.sessionmanager;

import jeus.sessionmanager.session.ObjectSession;

/**
 * Makes the session objects of a session manager.
 */
public interface SessionFactory {
    ObjectSession createSession(String internalId, Object object);
}
