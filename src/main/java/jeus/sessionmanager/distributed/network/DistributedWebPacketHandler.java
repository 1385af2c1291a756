/*
 * Answers incoming distributed-session requests for web session managers. Each handler first
 * checks that the transport is still connected, then looks up the target manager by the packet's
 * name in the shared manager map, and only then acts. Migrate requests go to the manager's migrate
 * call with two option bits taken from the packet flag, backup requests pass the session count and
 * raw contents to addBackupSession, and remove requests drop a backup session by its id. On
 * success the received packet is reused as the reply by setting its opcode to REPLY plus the
 * request opcode; failures return through setErrorSessionPacket with a code per failure case.
 */
package jeus.sessionmanager.distributed.network;

import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.distributed.DistributedWebSessionManager;
import jeus.transport.Transport;
import jeus.util.message.JeusMessage_Session3;

public class DistributedWebPacketHandler extends DistributedPacketHandler
{
    /**
     * The map is handed to the parent handler; findManagerFromPacket reads it by manager name and
     * casts each hit to DistributedWebSessionManager, so any other value type in it would raise a
     * ClassCastException there.
     */
    public DistributedWebPacketHandler(ConcurrentHashMap managerMap)
    {
        super(managerMap);
    }

    /**
     * Returns null both for a null packet and for a name with no entry, so callers handle both
     * cases the same way.
     */
    private DistributedWebSessionManager findManagerFromPacket(SessionPacket receivePacket)
    {
        if(receivePacket == null)
        {
            return null;
        }
        return (DistributedWebSessionManager)managerMap.get(receivePacket.getName());
    }

    @Override
    public SessionPacket handleMigrateSession(SessionPacket receivePacket, Transport transport)
    {
        // Checked before the manager lookup, so a request on a dropped connection is answered with
        // error code 4 without touching any manager.
        if(!transport.isConnected()){
            if(logger.isLoggable(JeusMessage_Session3._37018_LEVEL)){
                logger.log(JeusMessage_Session3._37018_LEVEL, JeusMessage_Session3._37018, new String[]{serverName, Integer.toHexString(MIGRATE), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, MIGRATE, 4);
        }

        DistributedWebSessionManager manager = findManagerFromPacket(receivePacket);
        if(manager == null)
        {
            if(logger.isLoggable(JeusMessage_Session3._37019_LEVEL))
            {
                logger.log(JeusMessage_Session3._37019_LEVEL, JeusMessage_Session3._37019,
                        new String[]{serverName, Integer.toHexString(MIGRATE), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, MIGRATE, 3);
        }

        // The flag is read as a bit set here: for example, a flag with only the FROM_BACKUP bit
        // set gives fromBackup true and isFullSearch false.
        boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) == 0 ? false : true;
        boolean isFullSearch = (receivePacket.getFlag() & FULL_SEARCH) == 0 ? false : true;

        String sessionId = new String(receivePacket.getContents());
        if(sessionId == null)
        {
            return setErrorSessionPacket(receivePacket, MIGRATE, 1);
        }

        // The manager builds the reply from the original packet, so this handler sets no reply
        // opcode on this path.
        return manager.migrate(sessionId, receivePacket, fromBackup, isFullSearch);
    }

    @Override
    public SessionPacket handleBackupSession(SessionPacket receivePacket, Transport transport)
    {
        if(!transport.isConnected()){
            if(logger.isLoggable(JeusMessage_Session3._37018_LEVEL)){
                logger.log(JeusMessage_Session3._37018_LEVEL, JeusMessage_Session3._37018, new String[]{serverName, Integer.toHexString(BACKUP), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, BACKUP, 4);
        }

        DistributedWebSessionManager manager = findManagerFromPacket(receivePacket);
        if(manager == null)
        {
            if(logger.isLoggable(JeusMessage_Session3._37019_LEVEL))
            {
                logger.log(JeusMessage_Session3._37019_LEVEL, JeusMessage_Session3._37019,
                        new String[]{serverName, Integer.toHexString(BACKUP), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, BACKUP, 3);
        }

        // For backup packets the flag holds the number of sessions in the contents rather than
        // option bits, matching the packet built by the BACKUP factory in SessionPacket.
        int sessionCount = receivePacket.getFlag();

        // A zero or negative count is acknowledged with the normal reply opcode without calling
        // the manager, so the contents are not read in that case.
        if(sessionCount <= 0) {
            receivePacket.setOpcode(REPLY + BACKUP);
            return receivePacket;
        }

        byte[] backupContents = receivePacket.getContents();
        manager.addBackupSession(sessionCount, backupContents, serverName);
        receivePacket.setOpcode(REPLY + BACKUP);
        return receivePacket;
    }


    @Override
    public SessionPacket handleRemoveSession(SessionPacket receivePacket, Transport transport)
    {
        if(!transport.isConnected()){
            if(logger.isLoggable(JeusMessage_Session3._37018_LEVEL)){
                logger.log(JeusMessage_Session3._37018_LEVEL, JeusMessage_Session3._37018, new String[]{serverName, Integer.toHexString(REMOVE), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, REMOVE, 4);
        }

        DistributedWebSessionManager manager = findManagerFromPacket(receivePacket);
        if(manager == null)
        {
            if(logger.isLoggable(JeusMessage_Session3._37019_LEVEL))
            {
                logger.log(JeusMessage_Session3._37019_LEVEL, JeusMessage_Session3._37019,
                        new String[]{serverName, Integer.toHexString(REMOVE), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, REMOVE, 3);
        }

        // Only the FROM_BACKUP bit is looked at here; any other bits in the flag are ignored.
        boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) > 0;

        // A session is removed only for a backup request with a non-empty id; every other request
        // that got past the manager check still receives the plain reply opcode, whether or not
        // anything was removed.
        if(fromBackup && receivePacket.getContents().length > 0)
        {
            String internalId = new String(receivePacket.getContents());
            if(logger.isLoggable(JeusMessage_Session3._37089_LEVEL)){
                logger.log(JeusMessage_Session3._37089_LEVEL, JeusMessage_Session3._37089, new String[]{serverName, internalId});
            }
            manager.removeBackupSession(internalId);
        }

        receivePacket.setOpcode(REPLY + REMOVE);

        return receivePacket;
    }
}
