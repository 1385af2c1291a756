package jeus.sessionmanager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import jeus.sessionmanager.session.ObjectSession;
import jeus.sessionmanager.session.Session;
import jeus.util.ErrorMsgManager;
import jeus.util.ObjectInputStreamWithLoader;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session3;

/**
 * Base of the session managers. It keeps the sessions of one component in memory under new
 * random internal ids, routes their ids through the session config's router and tells the
 * config's listeners of each creation, destruction, passivation and activation. When the manager
 * config uses files, idle sessions are passivated to one file each in a directory named after the
 * manager, and activated again when they are asked for.
 */
public abstract class AbstractSessionManager extends LifeCycleSupport implements SessionManager, SessionMonitoring {
    protected static final JeusLogger logger = Constants.SESSION_LOGGER;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SUFFIX = ".ses";

    protected final String name;
    protected final SessionFactory sessionFactory;
    protected final SessionConfig sessionConfig;
    protected final ManagerConfig managerConfig;
    protected final Map<String, ObjectSession> sessions = new ConcurrentHashMap<String, ObjectSession>();
    /**
     * Internal ids of the passivated sessions, each with the time it expires at.
     */
    protected final Map<String, Long> passivated = new ConcurrentHashMap<String, Long>();
    /**
     * Resolves the classes of the sessions read back.
     */
    protected final ClassLoader loader;
    private File storeDir;

    protected AbstractSessionManager(String name, SessionFactory sessionFactory, SessionConfig sessionConfig,
            ManagerConfig managerConfig) {
        this.name = name;
        this.sessionFactory = sessionFactory;
        this.sessionConfig = sessionConfig;
        this.managerConfig = managerConfig;
        this.loader = Thread.currentThread().getContextClassLoader();
    }

    public String getName() {
        return name;
    }

    public int getAllSessionsSize() {
        return sessions.size();
    }

    public int getPassivateSessionsSize() {
        return passivated.size();
    }

    protected void doStart(Object[] args) throws Throwable {
        if (managerConfig.useFile()) {
            File dir = new File(managerConfig.getFilePath(), name.replaceAll("[^A-Za-z0-9_]", "_"));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException(ErrorMsgManager.getLocalizedString(JeusMessage_Session3._37000, dir));
            }
            storeDir = dir;
        }
    }

    /**
     * The sessions in memory are passivated when the config says so and files are used; the
     * others are destroyed.
     */
    protected void doStop(Object[] args) throws Throwable {
        boolean keep = storeDir != null && managerConfig.isStopWithPassivation();
        for (ObjectSession session : sessions.values()) {
            if (!keep || !passivate(session, true)) {
                destroy(session);
            }
        }
    }

    /**
     * Stops the manager and deletes its passivated sessions.
     */
    public void destroyManager() throws Throwable {
        stop();
        for (String internalId : passivated.keySet()) {
            removePassivated(internalId);
        }
        if (storeDir != null) {
            storeDir.delete();
        }
    }

    public Session createSession(Object object) {
        if (!isRunning()) {
            throw new IllegalStateException(name + " is not running");
        }
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder internalId = new StringBuilder(32);
        for (byte b : bytes) {
            internalId.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        ObjectSession session = sessionFactory.createSession(internalId.toString(), object);
        session.setId(sessionConfig.getRouter().makeId(session.getInternalId()));
        sessions.put(session.getInternalId(), session);
        for (SessionListener listener : sessionConfig.getSessionListeners()) {
            listener.notifySessionCreation(session);
        }
        return session;
    }

    public Session getSession(String id) {
        String internalId = sessionConfig.getRouter().getInternalId(id);
        ObjectSession session = sessions.get(internalId);
        if (session == null && passivated.containsKey(internalId)) {
            session = activate(internalId);
        }
        return session;
    }

    public void destroy(Session session) {
        if (!sessions.remove(session.getInternalId(), session)) {
            return;
        }
        session.invalidate();
        for (SessionListener listener : sessionConfig.getSessionListeners()) {
            listener.notifySessionDestruction(session);
        }
    }

    public void scavenge(long timeStamp) {
        for (ObjectSession session : sessions.values()) {
            if (session.getConcurrentAccessCount() > 0) {
                continue;
            }
            if (session.isExpired(timeStamp)) {
                destroy(session);
            } else if (storeDir != null) {
                long timeout = session.getPassivateTO() == 0 ? managerConfig.getPassivationTimeout()
                        : session.getPassivateTO();
                if (session.checkPassivation(timeStamp, timeout)) {
                    passivate(session, false);
                }
            }
        }
        // Passivated sessions past their time are read back only to tell the listeners.
        for (Map.Entry<String, Long> entry : passivated.entrySet()) {
            if (entry.getValue() <= timeStamp && passivated.remove(entry.getKey(), entry.getValue())) {
                ObjectSession session = readPassivated(entry.getKey());
                if (session != null) {
                    session.invalidate();
                    for (SessionListener listener : sessionConfig.getSessionListeners()) {
                        listener.notifySessionDestruction(session);
                    }
                }
            }
        }
    }

    /**
     * Stores the session in its file and drops it from memory, unless another caller holds its
     * write lock or it is in use (when not forced) or a listener destroyed it meanwhile.
     *
     * @return whether the session was passivated
     */
    protected boolean passivate(ObjectSession session, boolean force) {
        Lock lock = session.getWriteLock();
        if (!lock.tryLock()) {
            return false;
        }
        try {
            if (!force && session.getConcurrentAccessCount() > 0) {
                return false;
            }
            for (SessionActivationListener listener : sessionConfig.getSessionActivationListeners()) {
                listener.notifySessionPassivation(session);
            }
            String internalId = session.getInternalId();
            if (sessions.get(internalId) != session) {
                return false;
            }
            try {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file(internalId)));
                try {
                    out.write(serialize(session));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_Session3._39002_LEVEL)) {
                    logger.log(JeusMessage_Session3._39002_LEVEL, JeusMessage_Session3._39002, session.getId(), e);
                }
                file(internalId).delete();
                destroy(session);
                return false;
            }
            passivated.put(internalId, session.getMaxInactiveInterval() > 0
                    ? session.getLastAccessedTime() + session.getMaxInactiveInterval() * 1000L : Long.MAX_VALUE);
            sessions.remove(internalId, session);
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads a passivated session back into memory and tells the listeners.
     */
    protected synchronized ObjectSession activate(String internalId) {
        ObjectSession session = sessions.get(internalId);
        if (session != null || passivated.remove(internalId) == null) {
            return session;
        }
        session = readPassivated(internalId);
        if (session != null) {
            putActivated(session);
        }
        return session;
    }

    /**
     * Takes a session read back from a file or from another server into memory under this
     * manager's route, and tells the activation listeners.
     */
    protected void putActivated(ObjectSession session) {
        session.setId(sessionConfig.getRouter().makeId(session.getInternalId()));
        sessions.put(session.getInternalId(), session);
        for (SessionActivationListener listener : sessionConfig.getSessionActivationListeners()) {
            listener.notifySessionActivation(session);
        }
    }

    private ObjectSession readPassivated(String internalId) {
        File file = file(internalId);
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                return deserialize(in);
            } finally {
                in.close();
                file.delete();
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session3._37001_LEVEL)) {
                logger.log(JeusMessage_Session3._37001_LEVEL, JeusMessage_Session3._37001, e);
            }
            return null;
        }
    }

    protected void removePassivated(String internalId) {
        if (passivated.remove(internalId) != null) {
            file(internalId).delete();
        }
    }

    private File file(String internalId) {
        return new File(storeDir, internalId + SUFFIX);
    }

    protected byte[] serialize(ObjectSession session) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(session);
        out.close();
        return bytes.toByteArray();
    }

    protected ObjectSession deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        return deserialize(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads with this manager's loader also as the thread's context loader, through which the
     * objects a session carries (an EJB session's bean) read their classes, whatever thread asks.
     */
    private ObjectSession deserialize(InputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream objectIn = new ObjectInputStreamWithLoader(in, loader);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return (ObjectSession) objectIn.readObject();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
