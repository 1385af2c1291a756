/*
 * Manages the peer connections that a distributed session manager uses to replicate sessions. It
 * picks a backup server from the current GMS core members through a selector shared by every
 * instance, keeps one transport to that backup, and opens and caches transports to other servers
 * on demand. GMS events about session managers becoming ready or reconnecting rebuild the backup
 * table and reconnect, and a new backup connection passes each registered manager to dumpBackup.
 * All packets go through the transceiver, which doStart starts before the GMS service.
 */
package jeus.sessionmanager.distributed.replication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import jeus.gms.JeusGMS;
import jeus.net.impl.NodeInfo;
import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;
import jeus.sessionmanager.AbstractSessionManager;
import jeus.sessionmanager.Constants;
import jeus.sessionmanager.LifeCycleSupport;
import jeus.sessionmanager.SessionManager;
import jeus.sessionmanager.distributed.DistributedManagerConfig;
import jeus.sessionmanager.distributed.DynamicBackupSelector;
import jeus.sessionmanager.distributed.network.GMS.SessionGMSActiveEventListener;
import jeus.sessionmanager.distributed.network.GMS.SessionGMSService;
import jeus.sessionmanager.distributed.network.SCConstants;
import jeus.sessionmanager.distributed.network.ServerLocationInfo;
import jeus.sessionmanager.distributed.network.SessionPacket;
import jeus.sessionmanager.distributed.network.TransportSessionTransceiver;
import jeus.transport.TransportAcceptListener;
import jeus.transport.jeus.JEUSClientTransport;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session3;
import jeus.util.properties.JeusSessionManagerProperties;

public abstract class AbstractDynamicRemoteEngine extends LifeCycleSupport implements SCConstants, TransportAcceptListener, SessionGMSActiveEventListener, DynamicRemoteEngine {
    private final static JeusLogger logger = Constants.DISTRIBUTED_SESSION_LOGGER;
    protected TransportSessionTransceiver transceiver;
    protected SessionGMSService sessionGMSService;
    /**
     * Written only inside the backup server's per-server lock, but read without it, so readers
     * copy it to a local before checking and using it.
     */
    private volatile JEUSClientTransport backupTransport;
    /**
     * Static, so one backup table is shared by every engine instance in the JVM; getBackupServer
     * and getPreviousBackupIterator read whatever the latest makeBackupTable built.
     */
    private final static DynamicBackupSelector backupSelector = new DynamicBackupSelector();

    /**
     * Maps manager names to registered managers; registering a second manager under an existing
     * name replaces the first.
     */
    protected final ConcurrentHashMap managerMap = new ConcurrentHashMap();
    /**
     * Transports to servers reached through sendPacket, keyed by server name; cacheTransport
     * replaces entries and stops the transport it displaces.
     */
    protected final ConcurrentHashMap<String , JEUSClientTransport> transportMap = new ConcurrentHashMap();
    /**
     * Holds two kinds of entries: a lock object per server name, from getConnectionLockPerServer,
     * and a "<target>Leader" key whose value is the name of the thread currently connecting to
     * that target.
     */
    protected final ConcurrentHashMap<String, Object> transportLockMap = new ConcurrentHashMap();

    protected JeusGMS jeusGMS;
    protected String serverName;
    /**
     * Strategy 0 builds the table from host locations; any other value makes the selector use
     * strategy 1 on bare names.
     */
    protected int basicStrategy;
    /**
     * Null until makeBackupTable finds a backup; it is set by makeBackupTable and read by the send
     * paths without a lock.
     */
    protected volatile String backupServerName;
    protected DistributedManagerConfig config;

    /**
     * Returns null, not an empty list, when no GMS is set.
     */
    public List<String> getAllCurrentServers() {
        if (jeusGMS != null) {
            return jeusGMS.getCurrentCoreMembers();
        } else {
            return null;
        }
    }

    public Iterator getPreviousBackupIterator(String targetName) {
        return backupSelector.getBackupServerIterator(targetName);
    }

    protected void doStart(Object[] param) throws Throwable {
        // Passes this engine, which is also the TransportAcceptListener, as the transceiver's only
        // start parameter.
        transceiver.start(new Object[]{this});
        Boolean isDomainWide;
        // An empty parameter array means a non-domain-wide GMS service; otherwise the first
        // element must be a Boolean or the cast fails.
        if (param.length == 0) {
            isDomainWide = false;
        } else {
            isDomainWide = (Boolean)param[0];
        }
        startGMSService(isDomainWide);
        // The admin server is then excluded here from the GMS service and, in makeBackupTable,
        // from the backup candidates.
        if(JeusSessionManagerProperties.EXCLUDE_DAS_IN_CLUSTER){
            sessionGMSService.setExcludeName(getAdminServerName());
        }
    }

    protected void doStop(Object[] param) throws Throwable {
        stopGMSService();
        transportMap.clear();
        transportLockMap.clear();
    }

    public String getBackupServerName() {
        if(backupServerName == null && jeusGMS != null && jeusGMS.getCurrentCoreMembers().size()>1) {
            makeBackupTable();
            if(backupServerName != null){
                sessionGMSService.sendMessage("I'm Ready");
            }
        }
        return backupServerName;
    }

    /**
     * Returns true only when the backup is alive, a connected transport to it exists, and the
     * reply is neither missing nor ERROR+BACKUP.
     */
    public boolean backupSession(SessionPacket sendingPacket) {
        if (isAlive(backupServerName)) {
            // A packet named after this server is renamed to the backup's name, e.g. from s1 to s2
            // when s2 is the backup; packets carrying any other name go out unchanged.
            if (sendingPacket.getName().equals(serverName)) {
                sendingPacket.setName(backupServerName);
            }

            // Reconnects when the transport is missing, closed, or points at an address other than
            // the current backup's, as after the table picks a new server.
            if(!isAlreadyConnected(backupTransport,backupServerName)){
                connectToBackup();
            }
            // Reading the volatile field once makes the null check, the connection check and the
            // send all use the same transport, even if connectToBackup swaps it meanwhile.
            JEUSClientTransport transport = backupTransport;
            if (transport != null && transport.isConnected()) {
                SessionPacket receivePacket = transceiver.sendPacket(transport, sendingPacket);
                if (receivePacket == null) {
                    return false;
                } else if (receivePacket.getOpcode() == ERROR + BACKUP) {
                    if (logger.isLoggable(JeusMessage_Session3._39200_LEVEL)) {
                        logger.log(JeusMessage_Session3._39200_LEVEL, JeusMessage_Session3._39200,
                                new String[]{serverName, backupServerName});
                    }
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Comparing the remote address with the target's resolved address makes a transport count only
     * for the server it was opened to. An unresolvable target or a null transport gives false.
     */
    private boolean isAlreadyConnected(JEUSClientTransport targetTransport, String targetServer){
        final InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(targetServer);
        if(targetAddress != null && targetTransport != null && targetTransport.isConnected() && targetTransport.getRemoteSocketAddress().equals(targetAddress)){
            return true;
        } else {
            return false;
        }
    }

    public boolean isBackupAlive() {
        return (transceiver != null && isAlive(backupServerName));
    }

    /**
     * A dead target, an IOException, no reply or an ERROR+REMOVE reply all give false.
     */
    public boolean removeSession(String target, SessionPacket sendPacket, String internalId) {
        if (isAlive(target)) {
            try {
                if (logger.isLoggable(JeusMessage_Session3._37091_LEVEL)) {
                    logger.log(JeusMessage_Session3._37091_LEVEL, JeusMessage_Session3._37091, new Object[]{
                            sendPacket.toString(), internalId});
                }
                SessionPacket receivePacket = sendPacket(target, sendPacket);
                if (logger.isLoggable(JeusMessage_Session3._37088_LEVEL)) {
                    logger.log(JeusMessage_Session3._37088_LEVEL, JeusMessage_Session3._37088, new Object[]{
                            sendPacket.toString(), internalId});
                }
                if (receivePacket == null) {
                    return false;
                } else if (receivePacket.getOpcode() == ERROR + REMOVE) {
                    if (logger.isLoggable(JeusMessage_Session3._39200_LEVEL)) {
                        logger.log(JeusMessage_Session3._39200_LEVEL, JeusMessage_Session3._39200,
                                new String[]{serverName, backupServerName});
                    }
                    return false;
                } else {
                    return true;
                }
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session3._37043_LEVEL)) {
                    logger.log(JeusMessage_Session3._37043_LEVEL,
                            JeusMessage_Session3._37043, new String[]{target, internalId}, ioe);
                }
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Returns the reply packet as is, leaving its opcode to the caller. It returns null for a dead
     * target, no reply or an IOException; the last two are logged.
     */
    public SessionPacket getRemoteSession(String  managerName, String targetServer, SessionPacket sendPacket,
                                          String internalId) {
        if (isAlive(targetServer)) {
            try {
                SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                if (receivePacket != null) {
                    return receivePacket;
                } else {
                    if (logger.isLoggable(JeusMessage_Session3._37040_LEVEL)) {
                        logger.log(JeusMessage_Session3._37040_LEVEL, JeusMessage_Session3._37040,
                                new String[]{managerName, sendPacket.toString(), internalId});
                    }
                    return null;
                }
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session3._37040_LEVEL)) {
                    logger.log(JeusMessage_Session3._37040_LEVEL, JeusMessage_Session3._37040, new String[]{managerName,
                            targetServer, internalId}, ioe);
                }
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Resolves through the server context's host info. When the lookup throws
     * IllegalStateException, it falls back to the GMS node info map with the node's base port.
     * Returns null when neither source knows the server.
     */
    public SocketAddress getSocketAddress(String target) {
        try {
            HostInfo hostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(target);
            if(hostInfo == null) {
                return null;
            }
            return new InetSocketAddress(hostInfo.getHostname(),hostInfo.getPort());
        }catch (IllegalStateException e){
            final NodeInfo nodeInfo = SessionGMSService.NODE_INFO_MAP.get(target);
            if(nodeInfo != null){
                return new InetSocketAddress(nodeInfo.getHost(), nodeInfo.getBasePort());
            }else{
                return null;
            }
        }
    }


    /**
     * This server always counts as alive, even without GMS; any other name is alive only while it
     * is a current GMS core member.
     */
    public boolean isAlive(String target) {


        if (target == null || target.isEmpty()) {
            return false;
        } else if (target.equals(serverName)) {
            return true;
        } else {
            if (jeusGMS == null) {
                return false;
            }else{
                return jeusGMS.getCurrentCoreMembers().contains(target);
            }
        }
    }

    public void onSessionManagerReady(String serverName) {
        makeBackupTable();
        connectToBackup();
    }

    public void onSessionManagerReconnect(String serverName) {
        makeBackupTable();
        connectToBackup();
    }

    /**
     * Only rebuilds the table. If the backup changed, the next backupSession call reconnects,
     * because isAlreadyConnected fails for the old transport's address.
     */
    public void onSessionManagerDown(String serverName) {
        makeBackupTable();
    }

    public Hashtable getConnectionStatus() {
        return transceiver.getConnectionStatus();
    }

    public long getConnectionCount() {
        return transceiver.getConnectionCount();
    }

    /**
     * Looks the server up in the shared table; returns null when no GMS is set.
     */
    public String getBackupServer(String serverName) {
        if (jeusGMS == null) {
            return null;
        } else {
            return backupSelector.getBackupServer(serverName);
        }
    }

    public void makeBackupTable() {
        makeBackupTable(this.basicStrategy);
    }

    public void makeBackupTable(int strategy) {
        if(jeusGMS == null) {
            return;
        }

        final List servers = jeusGMS.getCurrentCoreMembers();

        if (servers == null) {
            return;
        }

        if(JeusSessionManagerProperties.EXCLUDE_DAS_IN_CLUSTER) {
            servers.remove(getAdminServerName());
        }

        String result = null;
        // Strategy 0 pairs each member with its host name, so the selector receives host
        // locations. Every other strategy value is passed as 1 with the bare member names.
        if (strategy == 0) {
            ServerContext context = JeusEnvironment.currentServerContext();
            List<ServerLocationInfo> serverRoutingInfoList = new ArrayList<ServerLocationInfo>();
            // A server whose host cannot be resolved is left out of the table; the loop goes on
            // with the remaining servers.
            for (Iterator iter = servers.iterator(); iter.hasNext();) {
                String serverName = (String) iter.next();
                try {
                    HostInfo hostInfo = context.getServerHostInfo(serverName, 5);
                    serverRoutingInfoList.add(new ServerLocationInfo(serverName, hostInfo.getHostname()));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            result = backupSelector.makeBackupTable(strategy, serverRoutingInfoList);
        } else {
            result = backupSelector.makeBackupTable(1, servers);
        }

        // This server's own backup is read back from the new table. It can become null, and
        // connectToBackup then stops the current backup transport.
        backupServerName = backupSelector.getBackupServer(serverName);
        if (result != null && logger.isLoggable(Level.INFO)) {
            logger.info(result);
        }
    }

    private void connectToBackup() {
        // With no backup chosen, any existing backup transport is stopped, but the field still
        // refers to it.
        if (backupServerName == null) {
            try {
                if (backupTransport != null) {
                    backupTransport.stop();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return;
        }

        if ((backupServerName != null) && !backupServerName.isEmpty()) {
            // Checked first without the lock to skip locking when nothing has changed, and again
            // inside the lock because another thread may have connected meanwhile.
            if (isAlreadyConnected(backupTransport, backupServerName)) {
                return;
            }

            final InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(backupServerName);
            if (targetAddress == null) {
                if (logger.isLoggable(JeusMessage_Session3._37117_LEVEL)) {
                    logger.log(JeusMessage_Session3._37117_LEVEL, JeusMessage_Session3._37117, backupServerName);
                }
                return;
            }

            // Backup connects are serialized on the backup server's lock entry in
            // transportLockMap.
            Object connectionLockPerServer = getConnectionLockPerServer(backupServerName);

            synchronized (connectionLockPerServer){
                if (isAlreadyConnected(backupTransport, backupServerName)) {
                    return;
                }
                JEUSClientTransport oldTransport = backupTransport;
                // The transceiver may return null or an unconnected transport. The previous
                // transport is stopped only when a different object replaced it.
                backupTransport = transceiver.connectToTarget(serverName, targetAddress, backupServerName);
                if (oldTransport != null && oldTransport != backupTransport) {
                    try {
                        oldTransport.stop();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }



            // Reached only after this call attempted a new connection, so each fresh backup
            // connection triggers one dumpBackup per registered manager.
            if (backupTransport != null && backupTransport.isConnected()) {
                Enumeration managers = managerMap.elements();
                while (managers.hasMoreElements()) {
                    AbstractSessionManager manager = (AbstractSessionManager) managers.nextElement();
                    dumpBackup(manager);
                }
            }
        }
    }

    /**
     * Subclasses define what is sent for a manager when a new backup connection has been made.
     */
    protected abstract void dumpBackup(AbstractSessionManager manager);

    public void registerSessionManager(SessionManager manager) {
        if (manager == null) {
            return;
        } else {
            managerMap.put(manager.getName(), manager);
        }
    }

    public void unRegisterSessionManager(SessionManager manager) {
        if ((manager == null) || (manager.getName() == null) || (manager.getName().isEmpty())) {
            return;
        } else {
            managerMap.remove(manager.getName());
        }
    }

    /**
     * Tries, in order: the backup transport when the target is the current backup, then the cached
     * transport in transportMap, then a new connection through connectToTarget. A null result
     * means no address or no connection; an IOException means the target or the transceiver is
     * null.
     */
    private SessionPacket sendPacket(String target, SessionPacket sendingPacket) throws IOException {
        if ((target == null) || (transceiver == null)) {
            throw new IOException("RemoteEngine is already destroyed");
        }

        if(target.equals(backupServerName) && isAlreadyConnected(backupTransport, target)){
            return transceiver.sendPacket(backupTransport, sendingPacket);
        }

        JEUSClientTransport remoteTransport = transportMap.get(target);

        if(isAlreadyConnected(remoteTransport,target)){
            return transceiver.sendPacket(remoteTransport, sendingPacket);
        }else {
            final InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(target);
            if (targetAddress == null) {
                if (logger.isLoggable(JeusMessage_Session3._37117_LEVEL)) {
                    logger.log(JeusMessage_Session3._37117_LEVEL, JeusMessage_Session3._37117, target);
                }
                return null;
            } else {
                // May return a transport that another thread opened while this one only waited, or
                // null when that attempt failed.
                remoteTransport = connectToTarget(remoteTransport,target);

                if (remoteTransport != null && remoteTransport.isConnected()) {
                    // When connectToTarget has already cached this transport, the put finds the
                    // same object and stops nothing.
                    cacheTransport(target, remoteTransport);
                    return transceiver.sendPacket(remoteTransport, sendingPacket);
                } else {
                    if (logger.isLoggable(JeusMessage_Session3._37117_LEVEL)) {
                        logger.log(JeusMessage_Session3._37117_LEVEL, JeusMessage_Session3._37117, targetAddress);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Caches the connected transport for the target and stops the one it replaces.
     */
    private void cacheTransport(String target, JEUSClientTransport transport) {
        JEUSClientTransport previousTransport = transportMap.put(target, transport);
        if (previousTransport != null && previousTransport != transport) {
            try {
                previousTransport.stop();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    // Only one thread per target connects; the others wait on the per-server lock until it finishes.
    protected JEUSClientTransport connectToTarget(JEUSClientTransport targetTransport, String target){
        // For target s2 the key is "s2Leader"; it shares the map with the per-server lock objects.
        final String leaderKey = target +"Leader";
        Object connectionLockPerServer = getConnectionLockPerServer(target);
        // The leader is the thread whose name putIfAbsent stored. It caches a new connected
        // transport before it wakes the waiting threads, and they return what is cached then.
        while(true) {

            // putIfAbsent is atomic, so exactly one thread at a time gets null and becomes leader;
            // the others get the current leader's thread name.
            Object previousLeader = transportLockMap.putIfAbsent(leaderKey, Thread.currentThread().getName());

            if(previousLeader == null) {
                try {
                    final InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(target);
                    if (targetAddress == null) {
                        if (logger.isLoggable(JeusMessage_Session3._37117_LEVEL)) {
                            logger.log(JeusMessage_Session3._37117_LEVEL, JeusMessage_Session3._37117, target);
                        }
                        return null;
                    }else {
                        // A passed-in transport that is already connected to this target is
                        // returned without reconnecting.
                        if (isAlreadyConnected(targetTransport, target)) {
                            return targetTransport;
                        }
                        JEUSClientTransport connected = transceiver.connectToTarget(serverName, targetAddress, target);
                        if (connected != null && connected.isConnected()) {
                            cacheTransport(target, connected);
                        }
                        return connected;
                    }
                }finally {
                    // The key is removed before notifying. The notify and the waiters'
                    // check-then-wait use the same lock, so a waiter either sees the key gone and
                    // retries, or is already waiting when notifyAll runs.
                    transportLockMap.remove(leaderKey);
                    synchronized (connectionLockPerServer) {
                        connectionLockPerServer.notifyAll();
                    }
                }
            }else{
                synchronized (connectionLockPerServer){
                    // The leader finished between putIfAbsent and taking the lock, so the loop
                    // retries and either becomes leader or waits on a newer one.
                    if(transportLockMap.get(leaderKey)== null){
                        continue;
                    }
                    try {
                        connectionLockPerServer.wait();
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Returns whatever is cached once the leader ends: the new transport, an older
                // one, or null if nothing was cached. Interrupted waiters also return here, with
                // the interrupt flag restored.
                return transportMap.get(target);
            }
        }
    }

    /**
     * Gives one lock object per name until the map is cleared; putIfAbsent makes racing callers
     * all use the first object stored. doStop clears the map, so later calls create fresh locks.
     */
    private Object getConnectionLockPerServer(String serverName) {
        Object connectionLockPerServer = transportLockMap.get(serverName);
        if(connectionLockPerServer == null){
            connectionLockPerServer = new Object();
            Object previousValue = transportLockMap.putIfAbsent(serverName, connectionLockPerServer);
            if(previousValue != null){
                connectionLockPerServer = previousValue;
            }
        }
        return connectionLockPerServer;
    }

    protected String getAdminServerName() {
        return JeusEnvironment.currentServerContext().getDomainAdminServerName();
    }

    /**
     * Called by doStart after the transceiver starts. When the admin server is excluded,
     * sessionGMSService must be set by the time this returns, because doStart uses it next.
     */
    protected abstract void startGMSService(boolean isDomainWide);

    protected abstract void stopGMSService();
}
