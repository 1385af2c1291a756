package jeus.sessionmanager;

import jeus.sessionmanager.session.Session;

/**
 * Creates, finds, updates and destroys the sessions of one component, and passivates or drops
 * the idle ones when scavenged.
 */
public interface SessionManager {
    String getName();

    Session createSession(Object object);

    /**
     * @return the session, activated if it was passivated, or null if this manager cannot find it
     */
    Session getSession(String id);

    void destroy(Session session);

    /**
     * Makes the changes of a session marked for update durable; sync waits until that is done.
     */
    void updateSession(Session session, boolean sync);

    /**
     * Destroys the sessions idle past their maximum inactive interval and passivates those idle
     * past their passivation timeout, as of the time given.
     */
    void scavenge(long timeStamp);
}
