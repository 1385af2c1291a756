/*
 * Base dispatcher for session packets that arrive on a transport. handleSessionRequest decodes the
 * request bytes into a SessionPacket and passes it to handleSessionPacket. That method switches on
 * the opcode to the ping handler or to the subclass's migrate, remove or backup handler. A decode
 * failure, or an exception escaping dispatch, stops the transport and returns null. Replies reuse
 * the received packet, with its opcode set to REPLY plus the opcode or ERROR plus the opcode.
 * destroy runs once and releases managerMap.
 */
package jeus.sessionmanager.distributed.network;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.sessionmanager.Constants;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session3;

public abstract class DistributedPacketHandler implements SCConstants {
    protected static final JeusLogger logger = Constants.DISTRIBUTED_SESSION_LOGGER;

    protected ConcurrentHashMap managerMap = null;
    protected String serverName;

    private AtomicBoolean destroyed = new AtomicBoolean();

    public DistributedPacketHandler(ConcurrentHashMap managerMap) {
        this.managerMap = managerMap;
        // Placeholder name used in logs until the listener supplies the peer's name.
        this.serverName = "UnKnown Server";
        destroyed.set(false);
    }

    /**
     * compareAndSet lets only the first caller proceed, even across threads.
     */
    public void destroy() {
        if (!destroyed.compareAndSet(false, true))
            return;

        managerMap = null;
    }

    public Object handleSessionRequest(Transport transport, Request request) {
        SessionPacket receivePacket = null;

        try {
            // A packet that cannot be decoded is logged with a fixed message. The transport is
            // stopped and there is no reply.
            receivePacket = SessionPacket.recv(request.getMessage());
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session3._37110_LEVEL))
                logger.log(JeusMessage_Session3._37110_LEVEL, JeusMessage_Session3._37110, serverName, new IOException("<distributed-session> The message is null or has an invalid header length."));

            try {
                transport.stop();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return null;
        }

        try {
            // Exceptions from the handlers are already turned into error packets inside
            // handleSessionPacket. Only exceptions escaping that method reach this catch, which
            // stops the transport.
            return handleSessionPacket(receivePacket, transport);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session3._37110_LEVEL))
                logger.log(JeusMessage_Session3._37110_LEVEL, JeusMessage_Session3._37110, serverName, e);

            try {
                transport.stop();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return null;
        }
    }

    protected SessionPacket handleSessionPacket(SessionPacket receivePacket, Transport transport) {
        // A disconnected transport gets no reply and no log entry.
        if (!transport.isConnected()) {
            return null;
        }

        SessionPacket replyPacket = null;
        int opcode = receivePacket.getOpcode();

        try {
            switch (opcode) {
                case PING:
                    replyPacket = handlePingSession(receivePacket, transport);
                    break;
                case MIGRATE:
                    replyPacket = handleMigrateSession(receivePacket, transport);
                    break;
                case REMOVE:
                    replyPacket = handleRemoveSession(receivePacket, transport);
                    break;
                case BACKUP:
                    replyPacket = handleBackupSession(receivePacket, transport);
                    break;
                default:
                    if (logger.isLoggable(JeusMessage_Session3._37011_LEVEL))
                        logger.log(JeusMessage_Session3._37011_LEVEL, JeusMessage_Session3._37011, new String[]{serverName, Integer.toHexString(opcode), receivePacket.getName()});

                    // An unknown opcode is answered with error code 1 under ERROR plus that
                    // opcode.
                    replyPacket = setErrorSessionPacket(receivePacket, opcode, 1);
                    break;
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session3._37017_LEVEL))
                logger.log(JeusMessage_Session3._37017_LEVEL, JeusMessage_Session3._37017, new String[]{serverName, Integer.toHexString(opcode), receivePacket.getName()}, e);

            // An exception thrown by any handler becomes error code 5.
            replyPacket = setErrorSessionPacket(receivePacket, opcode, 5);
        }

        return replyPacket;
    }

    /**
     * Mutates and returns the received packet instead of building a new one. The opcode becomes
     * the sum of ERROR and the original opcode, the same additive scheme REPLY uses.
     */
    protected SessionPacket setErrorSessionPacket(SessionPacket receivePacket, int opcode, int errorCode) {
        receivePacket.setOpcode(ERROR + opcode);
        receivePacket.setErrorCode(errorCode);
        return receivePacket;
    }

    /**
     * A ping is answered by echoing the packet back as REPLY+PING.
     */
    private SessionPacket handlePingSession(SessionPacket receivePacket, Transport transport) {
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session3._37018_LEVEL)) {
                logger.log(JeusMessage_Session3._37018_LEVEL, JeusMessage_Session3._37018, new String[]{serverName, Integer.toHexString(PING), receivePacket.getName()});
            }
            return setErrorSessionPacket(receivePacket, PING, 4);
        }

        receivePacket.setOpcode(REPLY + PING);
        return receivePacket;
    }

    public abstract SessionPacket handleMigrateSession(SessionPacket receivePacket, Transport transport);

    public abstract SessionPacket handleBackupSession(SessionPacket receivePacket, Transport transport);

    public abstract SessionPacket handleRemoveSession(SessionPacket receivePacket, Transport transport);

    /**
     * Called by DistributedConnectionListener when the peer sends its name.
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
