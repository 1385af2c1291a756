/*
 * Connects two DistributedSessionManager instances in one JVM through a hand-written
 * DynamicRemoteEngine that calls the peer manager directly, the way the receiving server's packet
 * handler would. start() builds each manager, and each manager's start() registers it in servers
 * and alive. The tests then remove names from alive to simulate a server leaving the cluster. Both
 * managers must be started before a session is backed up or fetched, because the engines find
 * their peer in servers.
 */
package jeus.sessionmanager.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import jeus.descriptor.sessionmanager.LightSessionManagerDescriptor;
import jeus.sessionmanager.SessionConfig;
import jeus.sessionmanager.SessionManager;
import jeus.sessionmanager.distributed.network.SCConstants;
import jeus.sessionmanager.distributed.network.SessionPacket;
import jeus.sessionmanager.distributed.replication.DynamicRemoteEngine;
import jeus.sessionmanager.session.ObjectSession;
import jeus.sessionmanager.session.Session;

/**
 * Two managers whose engine hands each packet to the other manager, as the packet handler of the
 * receiving server does.
 */
class DistributedSessionManagerTest {
    /**
     * Filled by registerSessionManager during start(). backupSession, removeSession and
     * getRemoteSession look up the target manager here.
     */
    private final Map<String, DistributedSessionManager> servers = new HashMap<String, DistributedSessionManager>();
    /**
     * Only this set tells whether a server is up. A server removed from it stays in servers, so
     * its manager object remains reachable.
     */
    private final Set<String> alive = new HashSet<String>();

    @Test
    void sessionBackedUpByOwnerIsFoundOnBackupAfterOwnerLeaves() throws Throwable {
        DistributedSessionManager a = start("a", "b");
        DistributedSessionManager b = start("b", "a");
        Session session = a.createSession("cart");
        session.setNeedUpdate(true);
        // With needUpdate set, updateSession sends the session through backupSession into b's
        // backup store.
        a.updateSession(session, true);

        // Marks a as gone, so b answers the lookup from its backup copy instead of asking a.
        alive.remove("a");
        ObjectSession found = (ObjectSession) b.getSession(session.getId());
        assertEquals("cart", found.getObject());
        // The recovered session takes b's suffix: the same internal id followed by ".b".
        assertEquals(session.getInternalId() + ".b", found.getId());
        assertEquals(1, b.getAllSessionsSize());
    }

    @Test
    void sessionOfLiveOwnerMigratesAndLeavesIt() throws Throwable {
        DistributedSessionManager a = start("a", "b");
        DistributedSessionManager b = start("b", "a");
        // No backup is made here; b obtains the session by migrating it from the still-live a.
        Session session = a.createSession("cart");

        assertEquals("cart", ((ObjectSession) b.getSession(session.getId())).getObject());
        // Migration moves the session: after b fetches it, a holds none, and fetching it back from
        // a empties b.
        assertEquals(0, a.getAllSessionsSize());
        assertEquals("cart", ((ObjectSession) a.getSession(session.getId())).getObject());
        assertEquals(0, b.getAllSessionsSize());
        // An id with a live owner's suffix that the owner does not know returns null.
        assertNull(b.getSession("unknown.a"));
    }

    private DistributedSessionManager start(final String server, final String backup) throws Throwable {
        LightSessionManagerDescriptor light = new LightSessionManagerDescriptor();
        // The proxy answers getServerId with this server's name and passes every other call to a
        // default LightSessionManagerDescriptor, so the two managers differ only in server id.
        DistributedManagerConfig config = (DistributedManagerConfig) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{DistributedManagerConfig.class},
                (proxy, method, args) -> method.getName().equals("getServerId") ? server
                        : method.invoke(light, args));
        DynamicRemoteEngine engine = new DynamicRemoteEngine() {
            public void registerSessionManager(SessionManager manager) {
                servers.put(server, (DistributedSessionManager) manager);
                alive.add(server);
            }

            public void unRegisterSessionManager(SessionManager manager) {
                servers.remove(server);
            }

            public boolean isAlive(String s) {
                return alive.contains(s);
            }

            public boolean isBackupAlive() {
                return alive.contains(backup);
            }

            public String getBackupServerName() {
                return backup;
            }

            // With two servers, each one is the backup of the other.
            public String getBackupServer(String s) {
                return s.equals(server) ? backup : server;
            }

            // No earlier backup servers are reported, so lookups rely on the current backup alone.
            public Iterator getPreviousBackupIterator(String s) {
                return Collections.emptyIterator();
            }

            public boolean backupSession(SessionPacket packet) {
                // The packet's flag and contents go straight into the backup manager, with this
                // server named as the sender.
                servers.get(backup).addBackupSession(packet.getFlag(), packet.getContents(), server);
                return true;
            }

            public boolean removeSession(String target, SessionPacket packet, String internalId) {
                servers.get(target).removeBackupSession(internalId);
                return true;
            }

            public SessionPacket getRemoteSession(String name, String target, SessionPacket packet, String id) {
                // The FROM_BACKUP bit tells the target whether to take the session from its backup
                // store. The packet contents are the session id as a string.
                boolean fromBackup = (packet.getFlag() & SCConstants.FROM_BACKUP) != 0;
                return servers.get(target).migrate(new String(packet.getContents()), packet, fromBackup, false);
            }
        };
        // Built with the server's own name, this router ends ids in ".a" or ".b", which the tests
        // rely on.
        DistributedSessionManager manager = new DistributedSessionManager("m", ObjectSession::new,
                new SessionConfig(new DistributedJkRouter(server, server)), config, engine);
        manager.start();
        return manager;
    }
}
