package jeus.sessionmanager.distributed.replication;

import jeus.gms.JeusGMS;
import jeus.sessionmanager.AbstractSessionManager;
import jeus.sessionmanager.Constants;
import jeus.sessionmanager.distributed.DistributedManagerConfig;
import jeus.sessionmanager.distributed.DistributedSessionManager;
import jeus.sessionmanager.distributed.network.DistributedConnectionListener;
import jeus.sessionmanager.distributed.network.DistributedEjbPacketHandler;
import jeus.sessionmanager.distributed.network.GMS.SessionGMSService;
import jeus.sessionmanager.distributed.network.TransportSessionTransceiver;
import jeus.transport.MessageTransport;
import jeus.transport.Transport;
import jeus.transport.TransportServer;
import jeus.util.message.JeusMessage_Session3;
import jeus.util.properties.JeusSessionManagerProperties;

/**
 * The remote engine of this server's distributed session managers: it listens on the
 * "DistributedSessionServer" virtual listener, answers each connection's packets for the
 * {@link DistributedSessionManager}s registered here, and follows the other servers' session
 * managers through the group's "DistributedSessionCluster" component.
 */
public class EjbDynamicRemoteEngine extends AbstractDynamicRemoteEngine {
    public EjbDynamicRemoteEngine(String serverName, JeusGMS jeusGMS, DistributedManagerConfig config) {
        this.serverName = serverName;
        this.jeusGMS = jeusGMS;
        this.config = config;
        this.basicStrategy = JeusSessionManagerProperties.BACKUP_SELECT_ALGORITHM;
        this.transceiver = new TransportSessionTransceiver(config.getReservedThreadNum(), config.getConnectTimeout(),
                config.getReadTimeout());
    }

    /**
     * The delays of the config are milliseconds, those of the GMS service seconds. The other
     * servers learn of this one from its join message and ask whether it is ready.
     */
    protected void startGMSService(boolean isDomainWide) {
        sessionGMSService = new SessionGMSService(jeusGMS, SessionGMSService.SESSION_CLUSTER_KEY, this,
                config.getFailoverDelay() / 1000, config.getRestartDelay() / 1000);
        jeusGMS.registerListener(sessionGMSService, SessionGMSService.SESSION_CLUSTER_KEY, true);
        sessionGMSService.sendMessage(SessionGMSService.JoinNReadyMessage);
    }

    protected void stopGMSService() {
        if (sessionGMSService != null) {
            jeusGMS.deregisterListener(sessionGMSService, SessionGMSService.SESSION_CLUSTER_KEY);
        }
    }

    public void onAccept(TransportServer transportServer, Transport transport) {
        ((MessageTransport) transport).setTransportListener(
                new DistributedConnectionListener(new DistributedEjbPacketHandler(managerMap)));
        try {
            transport.start();
        } catch (Throwable t) {
            if (Constants.DISTRIBUTED_SESSION_LOGGER.isLoggable(JeusMessage_Session3._37118_LEVEL)) {
                Constants.DISTRIBUTED_SESSION_LOGGER.log(JeusMessage_Session3._37118_LEVEL, JeusMessage_Session3._37118,
                        transport.getRemoteAddress(), t);
            }
        }
    }

    protected void dumpBackup(AbstractSessionManager manager) {
        ((DistributedSessionManager) manager).backupAll();
    }
}
