/*
 * Session packet handler for EJB session managers. Each operation checks that the transport is
 * still connected, finds the target DistributedSessionManager in managerMap by the packet's name,
 * and then acts. The reply is the received packet, rewritten either to REPLY plus the opcode or,
 * through setErrorSessionPacket, to an error. A disconnected transport gives error code 4 and an
 * unknown manager gives error code 3.
 */
package jeus.sessionmanager.distributed.network;

import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.distributed.DistributedSessionManager;
import jeus.transport.Transport;
import jeus.util.message.JeusMessage_Session3;

public class DistributedEjbPacketHandler extends DistributedPacketHandler {

    public DistributedEjbPacketHandler(ConcurrentHashMap managerMap) {
        super(managerMap);
    }

    /**
     * Real Session Manager를 찾는다.
     */
    private DistributedSessionManager findManagerFromPacket(SessionPacket receivePacket) {
        // 가장 먼저 로컬에서 manager instance를 찾는다.
        if (receivePacket == null)
            return null;

        return (DistributedSessionManager) managerMap.get(receivePacket.getName());
    }

    /**
     * The flag is a bit set: FROM_BACKUP and FULL_SEARCH are tested separately. The contents are
     * decoded with the platform default charset to get the session id. The reply packet is
     * whatever manager.migrate returns.
     */
    public SessionPacket handleMigrateSession(SessionPacket receivePacket, Transport transport) {
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session3._37018_LEVEL)) {
                // serverName is the peer name set through setServerName, or "UnKnown Server" if
                // none was received.
                logger.log(JeusMessage_Session3._37018_LEVEL, JeusMessage_Session3._37018, new String[]{serverName, Integer.toHexString(MIGRATE), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, MIGRATE, 4);
        }

        DistributedSessionManager manager = findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session3._37019_LEVEL)) {
                logger.log(JeusMessage_Session3._37019_LEVEL, JeusMessage_Session3._37019, new String[]{serverName, Integer.toHexString(MIGRATE), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, MIGRATE, 3);
        }

        boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) != 0;
        boolean isFullSearch = (receivePacket.getFlag() & FULL_SEARCH) != 0;
        String sessionId = new String(receivePacket.getContents());
        if (sessionId == null) {
            return setErrorSessionPacket(receivePacket, MIGRATE, 1);
        }
        return manager.migrate(sessionId, receivePacket, fromBackup, isFullSearch);
    }

    /**
     * Here the flag is read as a session count, not as bits. A count of zero or less is answered
     * with REPLY+BACKUP without touching the manager. For example, flag 3 calls
     * addBackupSession(3, contents, serverName).
     */
    public SessionPacket handleBackupSession(SessionPacket receivePacket, Transport transport) {
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session3._37018_LEVEL)) {
                logger.log(JeusMessage_Session3._37018_LEVEL, JeusMessage_Session3._37018, new String[]{serverName, Integer.toHexString(BACKUP), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, BACKUP, 4);
        }

        DistributedSessionManager manager = findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session3._37019_LEVEL)) {
                logger.log(JeusMessage_Session3._37019_LEVEL, JeusMessage_Session3._37019, new String[]{serverName, Integer.toHexString(BACKUP), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, BACKUP, 3);
        }

        int sessionCount = receivePacket.getFlag();
        if (sessionCount <= 0) {
            receivePacket.setOpcode(REPLY + BACKUP);
            return receivePacket;
        }

        byte[] contents = receivePacket.getContents();

        manager.addBackupSession(sessionCount, contents, serverName);

        receivePacket.setOpcode(REPLY + BACKUP);
        return receivePacket;
    }

    /**
     * A backup copy is removed only when the FROM_BACKUP bit is set and the contents are
     * non-empty. Every other request that reaches the end still gets a REPLY+REMOVE
     * acknowledgement.
     */
    public SessionPacket handleRemoveSession(SessionPacket receivePacket, Transport transport) {
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session3._37018_LEVEL)) {
                logger.log(JeusMessage_Session3._37018_LEVEL, JeusMessage_Session3._37018, new String[]{serverName, Integer.toHexString(REMOVE), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, REMOVE, 4);
        }

        DistributedSessionManager manager = findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session3._37019_LEVEL)) {
                logger.log(JeusMessage_Session3._37019_LEVEL, JeusMessage_Session3._37019, new String[]{serverName, Integer.toHexString(REMOVE), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, REMOVE, 3);
        }

        boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) != 0;

        if (fromBackup && receivePacket.getContents().length > 0) {
            // The contents are decoded with the platform default charset to get the internal
            // session id.
            String internalId = new String(receivePacket.getContents());
            if (logger.isLoggable(JeusMessage_Session3._37089_LEVEL)) {
                logger.log(JeusMessage_Session3._37089_LEVEL, JeusMessage_Session3._37089, new String[]{serverName, internalId});
            }
            manager.removeBackupSession(internalId);
        }

        receivePacket.setOpcode(REPLY + REMOVE);
        return receivePacket;
    }
}
