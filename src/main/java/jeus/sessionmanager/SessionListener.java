package jeus.sessionmanager;

import jeus.sessionmanager.session.Session;

/**
 * Told when a session manager creates or destroys a session.
 */
public interface SessionListener {
    void notifySessionCreation(Session session);

    void notifySessionDestruction(Session session);
}
