package jeus.sessionmanager.distributed.replication;

import java.util.Iterator;

import jeus.sessionmanager.SessionManager;
import jeus.sessionmanager.distributed.network.SessionPacket;

/**
 * The connections of this server's distributed session managers to the other servers: the
 * backup of this server's sessions, and the servers asked for sessions this server lacks.
 */
public interface DynamicRemoteEngine {
    /**
     * Makes the manager reachable by the packets other servers send under its name.
     */
    void registerSessionManager(SessionManager manager);

    void unRegisterSessionManager(SessionManager manager);

    boolean isAlive(String server);

    boolean isBackupAlive();

    String getBackupServerName();

    /**
     * @return the server that backs up the given one now
     */
    String getBackupServer(String server);

    /**
     * @return the servers that backed up the given one before
     */
    Iterator getPreviousBackupIterator(String server);

    /**
     * Sends a backup packet to this server's backup.
     *
     * @return whether the backup acknowledged it
     */
    boolean backupSession(SessionPacket packet);

    boolean removeSession(String target, SessionPacket packet, String internalId);

    /**
     * @return the reply of the target, or null if none came
     */
    SessionPacket getRemoteSession(String managerName, String target, SessionPacket packet, String internalId);
}
