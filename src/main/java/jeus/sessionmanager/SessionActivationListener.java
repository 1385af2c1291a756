package jeus.sessionmanager;

import jeus.sessionmanager.session.Session;

/**
 * Told before a session is stored away from memory and after it is back in memory.
 */
public interface SessionActivationListener {
    void notifySessionActivation(Session session);

    void notifySessionPassivation(Session session);
}
