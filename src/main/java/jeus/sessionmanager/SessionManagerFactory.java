package jeus.sessionmanager;

import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.distributed.DistributedManagerConfig;
import jeus.sessionmanager.distributed.DistributedSessionManager;
import jeus.sessionmanager.distributed.replication.DynamicRemoteEngine;

/**
 * Creates the session managers of this server by id and destroys them. Distributed managers back
 * their sessions up through the remote engine set here, if one runs.
 */
public final class SessionManagerFactory {
    private static final ConcurrentHashMap<String, AbstractSessionManager> managers =
            new ConcurrentHashMap<String, AbstractSessionManager>();
    private static volatile DynamicRemoteEngine remoteEngine;

    private SessionManagerFactory() {
    }

    public static void setRemoteEngine(DynamicRemoteEngine engine) {
        remoteEngine = engine;
    }

    /**
     * @param type {@link Constants#LIGHT_SESSION_MANAGER} or
     *             {@link Constants#DISTRIBUTED_SESSION_MANAGER}
     */
    public static SessionManager createSessionManager(String id, SessionFactory sessionFactory,
            SessionConfig sessionConfig, ManagerConfig managerConfig, int type) {
        AbstractSessionManager manager;
        if (type == Constants.LIGHT_SESSION_MANAGER) {
            manager = new LightSessionManager(id, sessionFactory, sessionConfig, managerConfig);
        } else if (type == Constants.DISTRIBUTED_SESSION_MANAGER) {
            manager = new DistributedSessionManager(id, sessionFactory, sessionConfig,
                    (DistributedManagerConfig) managerConfig, remoteEngine);
        } else {
            throw new IllegalArgumentException("unknown session manager type " + type);
        }
        if (managers.putIfAbsent(id, manager) != null) {
            throw new IllegalStateException("session manager " + id + " already exists");
        }
        return manager;
    }

    /**
     * Stops the manager and deletes its passivated sessions.
     */
    public static void destroySessionManager(String id) throws Throwable {
        AbstractSessionManager manager = managers.remove(id);
        if (manager != null) {
            manager.destroyManager();
        }
    }
}
