package jeus.servlet.session;

import jeus.descriptor.sessionmanager.DistributedSessionManagerDescriptor;
import jeus.gms.JeusGMS;
import jeus.server.JeusEnvironment;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.sessionmanager.SessionManagerFactory;
import jeus.sessionmanager.distributed.replication.EjbDynamicRemoteEngine;
import jeus.util.JeusException;

/**
 * Service that starts the remote engine of this server's distributed session managers: the
 * "DistributedSessionServer" virtual listener and the session managers' membership on the
 * server's cluster group, or on the domain group for a server in no cluster. Distributed session
 * managers created while it runs back their sessions up through it.
 */
public class DistributedSessionServerServiceInternal implements JeusLifeCycleService {
    private static final DistributedSessionServerServiceInternal instance = new DistributedSessionServerServiceInternal();

    private boolean startOnBoot = true;
    private EjbDynamicRemoteEngine engine;

    public static DistributedSessionServerServiceInternal getInstance() {
        return instance;
    }

    public String getServiceName() {
        return DistributedSessionServerServiceInternal.class.getName();
    }

    public synchronized void startService() throws JeusException {
        if (engine != null) {
            return;
        }
        JeusGMS gms = JEUSGroupManagementService.getJeusClusterGMS();
        boolean domainWide = gms == null;
        if (domainWide) {
            gms = JEUSGroupManagementService.getJeusDomainGMS();
        }
        String serverName = JeusEnvironment.getCurrentServerName();
        try {
            EjbDynamicRemoteEngine newEngine = new EjbDynamicRemoteEngine(serverName, gms,
                    DistributedSessionManagerDescriptor.getJeusManagerConfig(serverName));
            newEngine.start(Boolean.valueOf(domainWide));
            engine = newEngine;
        } catch (Throwable t) {
            throw new JeusException(t);
        }
        SessionManagerFactory.setRemoteEngine(engine);
    }

    public synchronized void stopService() {
        if (engine == null) {
            return;
        }
        SessionManagerFactory.setRemoteEngine(null);
        try {
            engine.stop();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            engine = null;
        }
    }

    public boolean isStartOnBoot() {
        return startOnBoot;
    }

    public void setStartOnBoot(boolean start) {
        startOnBoot = start;
    }
}
