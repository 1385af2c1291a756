package jeus.sessionmanager.distributed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import jeus.sessionmanager.AbstractSessionManager;
import jeus.sessionmanager.Constants;
import jeus.sessionmanager.Router;
import jeus.sessionmanager.SessionActivationListener;
import jeus.sessionmanager.SessionConfig;
import jeus.sessionmanager.SessionFactory;
import jeus.sessionmanager.distributed.network.SCConstants;
import jeus.sessionmanager.distributed.network.SessionPacket;
import jeus.sessionmanager.distributed.replication.DynamicRemoteEngine;
import jeus.sessionmanager.session.ObjectSession;
import jeus.sessionmanager.session.Session;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session3;
import jeus.util.properties.JeusSessionManagerProperties;

/**
 * Session manager whose sessions are backed up on another server through the remote engine. A
 * session this server lacks is migrated here from the server its id routes to or, when that
 * server is gone, from this server's own backups or from the servers that backed it up. The
 * backups this server keeps for other servers stay serialized until they are migrated, removed
 * or expire.
 */
public class DistributedSessionManager extends AbstractSessionManager implements SCConstants {
    private static final JeusLogger dlogger = Constants.DISTRIBUTED_SESSION_LOGGER;

    private final DynamicRemoteEngine engine;
    private final String serverName;
    private final Map<String, Backup> backups = new ConcurrentHashMap<String, Backup>();

    /**
     * @param engine the remote engine, or null to keep the sessions on this server only
     */
    public DistributedSessionManager(String name, SessionFactory sessionFactory, SessionConfig sessionConfig,
            DistributedManagerConfig managerConfig, DynamicRemoteEngine engine) {
        super(name, sessionFactory, sessionConfig, managerConfig);
        this.engine = engine;
        this.serverName = managerConfig.getServerId();
    }

    protected void doStart(Object[] args) throws Throwable {
        super.doStart(args);
        if (engine != null) {
            engine.registerSessionManager(this);
        }
    }

    protected void doStop(Object[] args) throws Throwable {
        super.doStop(args);
        if (engine != null) {
            engine.unRegisterSessionManager(this);
        }
    }

    /**
     * Sends the session to the backup. A session that could not be backed up stays marked for
     * update, so the next update tries again.
     */
    public void updateSession(final Session session, boolean sync) {
        if (!session.isNeedUpdate()) {
            return;
        }
        session.setNeedUpdate(false);
        if (engine == null) {
            return;
        }
        Runnable task = new Runnable() {
            public void run() {
                if (!backup(Collections.singletonList((ObjectSession) session))) {
                    session.setNeedUpdate(true);
                }
            }
        };
        if (sync) {
            task.run();
        } else {
            ScheduledExecutor.getInstance().schedule(task, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sends every session in memory to the backup, in packets of the backup unit.
     */
    public void backupAll() {
        List<ObjectSession> unit = new ArrayList<ObjectSession>();
        for (ObjectSession session : sessions.values()) {
            unit.add(session);
            if (unit.size() >= JeusSessionManagerProperties.BACKUP_SESSION_UNIT) {
                backup(unit);
                unit.clear();
            }
        }
        if (!unit.isEmpty()) {
            backup(unit);
        }
    }

    private boolean backup(Collection<ObjectSession> list) {
        SessionByteArrayOutputStream bytes = new SessionByteArrayOutputStream(1024);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (ObjectSession session : list) {
                byte[] data = serialize(session);
                out.writeUTF(session.getInternalId());
                out.writeLong(session.getMaxInactiveInterval() > 0
                        ? session.getLastAccessedTime() + session.getMaxInactiveInterval() * 1000L : Long.MAX_VALUE);
                out.writeInt(data.length);
                out.write(data);
            }
            out.flush();
        } catch (IOException e) {
            if (dlogger.isLoggable(JeusMessage_Session3._37006_LEVEL)) {
                dlogger.log(JeusMessage_Session3._37006_LEVEL, JeusMessage_Session3._37006, e);
            }
            return false;
        }
        return engine.backupSession(SessionPacket.makeSessionPacket(name, list.size(), bytes));
    }

    /**
     * Destroys the session and its copy on the backup.
     */
    public void destroy(Session session) {
        if (sessions.get(session.getInternalId()) != session) {
            return;
        }
        super.destroy(session);
        removeFromBackup(session.getInternalId());
    }

    private void removeFromBackup(String internalId) {
        if (engine != null && engine.isBackupAlive()) {
            SessionPacket packet = SessionPacket.makeSessionPacket(REMOVE, name);
            packet.setFlag(FROM_BACKUP);
            setContents(packet, internalId.getBytes());
            engine.removeSession(engine.getBackupServerName(), packet, internalId);
        }
    }

    public void scavenge(long timeStamp) {
        super.scavenge(timeStamp);
        for (Map.Entry<String, Backup> entry : backups.entrySet()) {
            if (entry.getValue().expiry <= timeStamp) {
                backups.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    public Session getSession(String id) {
        Session session = super.getSession(id);
        if (session != null || engine == null) {
            return session;
        }
        return migrateIn(id);
    }

    /**
     * Takes the session from the server that holds it while that one is alive: the server that
     * backs it up here, else the one its id routes to. Otherwise the copy backed up here is taken,
     * or the copy on the servers that back the owner up. The session is then activated here under
     * this server's route and backed up.
     */
    private synchronized ObjectSession migrateIn(String id) {
        Router router = sessionConfig.getRouter();
        String internalId = router.getInternalId(id);
        ObjectSession session = sessions.get(internalId);
        if (session != null) {
            return session;
        }
        Backup backup = backups.get(internalId);
        String owner = backup != null ? backup.owner : router.getRoute(id);
        byte[] data = null;
        if (owner != null && !owner.equals(serverName) && engine.isAlive(owner)) {
            data = fetch(owner, id, 0);
            if (data == null && backup != null) {
                data = backups.remove(internalId, backup) ? backup.data : null;
            }
        } else if (backup != null) {
            data = backups.remove(internalId, backup) ? backup.data : null;
        } else if (owner != null) {
            Set<Object> candidates = new LinkedHashSet<Object>();
            candidates.add(engine.getBackupServer(owner));
            for (Iterator it = engine.getPreviousBackupIterator(owner); it != null && it.hasNext();) {
                candidates.add(it.next());
            }
            for (Object candidate : candidates) {
                if (candidate != null && !candidate.equals(serverName) && engine.isAlive((String) candidate)) {
                    data = fetch((String) candidate, id, FROM_BACKUP);
                    if (data != null) {
                        break;
                    }
                }
            }
        }
        if (data == null) {
            return null;
        }
        try {
            session = deserialize(data);
        } catch (Exception e) {
            if (dlogger.isLoggable(JeusMessage_Session3._37001_LEVEL)) {
                dlogger.log(JeusMessage_Session3._37001_LEVEL, JeusMessage_Session3._37001, e);
            }
            return null;
        }
        putActivated(session);
        session.setNeedUpdate(true);
        updateSession(session, true);
        return session;
    }

    private byte[] fetch(String target, String id, int flag) {
        SessionPacket request = SessionPacket.makeSessionPacket(MIGRATE, name);
        request.setFlag(flag);
        setContents(request, id.getBytes());
        SessionPacket reply = engine.getRemoteSession(name, target, request, sessionConfig.getRouter().getInternalId(id));
        return reply != null && reply.getOpcode() == REPLY + MIGRATE ? reply.getContents() : null;
    }

    /**
     * Answers another server's migrate request: the session leaves this server, passivated, and
     * its copy on this server's backup is removed; or, for a backup search, this server's copy
     * is handed over.
     */
    public SessionPacket migrate(String sessionId, SessionPacket packet, boolean fromBackup, boolean isFullSearch) {
        String internalId = sessionConfig.getRouter().getInternalId(sessionId);
        byte[] data = null;
        if (!fromBackup || isFullSearch) {
            data = migrateOut(internalId);
        }
        if (data == null && (fromBackup || isFullSearch)) {
            Backup backup = backups.remove(internalId);
            data = backup == null ? null : backup.data;
        }
        if (data == null) {
            packet.resetContents();
            packet.setOpcode(ERROR + MIGRATE);
            packet.setErrorCode(NOT_FOUND);
        } else {
            packet.setOpcode(REPLY + MIGRATE);
            setContents(packet, data);
        }
        return packet;
    }

    private byte[] migrateOut(String internalId) {
        ObjectSession session = sessions.get(internalId);
        if (session == null && passivated.containsKey(internalId)) {
            session = activate(internalId);
        }
        if (session == null) {
            return null;
        }
        Lock lock = session.getWriteLock();
        lock.lock();
        try {
            for (SessionActivationListener listener : sessionConfig.getSessionActivationListeners()) {
                listener.notifySessionPassivation(session);
            }
            byte[] data = serialize(session);
            if (!sessions.remove(internalId, session)) {
                return null;
            }
            removeFromBackup(internalId);
            return data;
        } catch (IOException e) {
            if (dlogger.isLoggable(JeusMessage_Session3._39002_LEVEL)) {
                dlogger.log(JeusMessage_Session3._39002_LEVEL, JeusMessage_Session3._39002, session.getId(), e);
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Keeps the sessions of a backup packet from the server named, which holds them.
     */
    public void addBackupSession(int sessionCount, byte[] contents, String serverName) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(contents));
        try {
            for (int i = 0; i < sessionCount; i++) {
                String internalId = in.readUTF();
                long expiry = in.readLong();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                backups.put(internalId, new Backup(serverName, expiry, data));
            }
        } catch (IOException e) {
            if (dlogger.isLoggable(JeusMessage_Session3._37001_LEVEL)) {
                dlogger.log(JeusMessage_Session3._37001_LEVEL, JeusMessage_Session3._37001, e);
            }
        }
    }

    public void removeBackupSession(String internalId) {
        backups.remove(internalId);
    }

    private static void setContents(SessionPacket packet, byte[] contents) {
        packet.setContents(contents);
        packet.setContentsLength(contents.length);
    }

    /**
     * A serialized session another server backs up here.
     */
    private static final class Backup {
        final String owner;
        final long expiry;
        final byte[] data;

        Backup(String owner, long expiry, byte[] data) {
            this.owner = owner;
            this.expiry = expiry;
            this.data = data;
        }
    }
}
