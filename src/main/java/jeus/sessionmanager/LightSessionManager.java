package jeus.sessionmanager;

import jeus.sessionmanager.session.Session;

/**
 * Session manager whose sessions live on this server only.
 */
public class LightSessionManager extends AbstractSessionManager {
    public LightSessionManager(String name, SessionFactory sessionFactory, SessionConfig sessionConfig,
            ManagerConfig managerConfig) {
        super(name, sessionFactory, sessionConfig, managerConfig);
    }

    /**
     * The session in memory is the only copy, so the update is done once it is marked done.
     */
    public void updateSession(Session session, boolean sync) {
        session.setNeedUpdate(false);
    }
}
