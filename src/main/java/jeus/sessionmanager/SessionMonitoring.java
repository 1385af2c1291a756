package jeus.sessionmanager;

/**
 * Session counts of a session manager.
 */
public interface SessionMonitoring {
    int getAllSessionsSize();

    int getPassivateSessionsSize();
}
