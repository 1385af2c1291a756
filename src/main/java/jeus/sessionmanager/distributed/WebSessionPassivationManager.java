/*
 * Moves distributed web sessions into a local file store and reads them back. storeSessions calls
 * serializeNstoreSessions repeatedly; that method takes each session's write lock, appends the
 * session's byte form to one shared buffer, records a FileDBEntry with its offset and length,
 * removes handled sessions from the map, and passes all entries with the buffer to the store in a
 * single call. Reads go through getLocalStorageSession, and scavenge asks the manager to
 * invalidate stored sessions the store reports as expired. If the FileDB cannot be built,
 * localStorage stays null and each instance method does nothing or returns null, zero or an empty
 * set.
 */
package jeus.sessionmanager.distributed;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.sessionmanager.Constants;
import jeus.sessionmanager.distributed.network.SCConstants;
import jeus.sessionmanager.session.ByteArraySession;
import jeus.sessionmanager.session.ByteArraySessionImpl;
import jeus.sessionmanager.session.DistributableSession;
import jeus.sessionmanager.session.Session;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session3;

public class WebSessionPassivationManager implements SCConstants {
    private static final JeusLogger logger = Constants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Batch size limit of 1 MiB (1048576 bytes). It is checked only after a session has been
     * appended, so a batch can exceed it by up to one session's bytes.
     */
    public static final int MAX_BACKUP_BODY_SIZE = 1024 * 1024;

    /**
     * How long serialize waits for a session's write lock before skipping the session for this
     * pass.
     */
    public static final long WRITE_LOCK_TIMEOUT = 500; // 0.5 sec
    /**
     * Maximum number of passes storeSessions makes, so a session held by another thread can wait
     * up to about 10 × 0.5 s in total.
     */
    public static final int WRITE_LOCK_CRITICAL_COUNT = 10; // 0.5 sec * 10 = 5 sec

    private AtomicBoolean running = new AtomicBoolean();
    private DistributedManagerConfig desc = null;
    private FileDB localStorage = null;

    /**
     * Opens the store at once; a failure is only logged and leaves localStorage null.
     */
    public WebSessionPassivationManager(DistributedManagerConfig desc) {
        running.set(false);

        this.desc = desc;
        initStorage();
    }

    private void initStorage() {
        String ename = desc.getSessionManagerName();

        try {
            // The store is keyed by the session manager name, and the failure log names the path
            // as getFilePath plus that name.
            localStorage = new FileDB(ename, desc);
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_Session3._37000_LEVEL))
                logger.log(JeusMessage_Session3._37000_LEVEL, JeusMessage_Session3._37000, desc.getFilePath() + ename, e);
        }
    }

    /**
     * Empties the whole local store, when one exists.
     */
    public void recover() {
        if (localStorage != null)
            localStorage.clear();
    }

    /**
     * Asks the store for expired keys and hands each one to the manager, which performs the
     * invalidation.
     */
    public void scavenge(DistributedWebSessionManager manager) {
        if (localStorage == null)
            return;

        List list = localStorage.getExpiredSessions();

        Iterator it = list.iterator();
        String key = null;

        while (it.hasNext()) {
            key = (String) it.next();
            manager.invalidatePassviatedSession(key);
        }
    }

    public String getFileDBPath(DistributedManagerConfig desc) {
        if (localStorage == null)
            return null;

        return localStorage.getFileDbPath();
    }

    public void destroy() {
        if (localStorage != null) {
            localStorage.destroy();
        }
    }

    /**
     * The migrate flag is passed straight to FileDB.load. An IOException is logged and turned into
     * a null result, so null covers both "no store" and "read failed".
     */
    public ByteArraySession getLocalStorageSession(String id, boolean migrate) {
        ByteArraySession fileDBSession = null;

        if (localStorage != null) {
            try {
                fileDBSession = localStorage.load(id, migrate);
            } catch (IOException ioe) {
                fileDBSession = null;
                if (logger.isLoggable(JeusMessage_Session3._37001_LEVEL))
                    logger.log(JeusMessage_Session3._37001_LEVEL, JeusMessage_Session3._37001, ioe);
            }
        }

        return fileDBSession;
    }

    /**
     * Without a store, a new empty set is returned, so callers can iterate without a null check.
     */
    public Set getLocalStorageSessionKeys() {
        if (localStorage != null)
            return localStorage.getSessionKeys();
        else
            return new HashSet();
    }

    public void removeSession(String internalId) {
        if (localStorage != null)
            try {
                localStorage.purge(internalId);
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_Session3._39001_LEVEL))
                    logger.log(JeusMessage_Session3._39001_LEVEL, JeusMessage_Session3._39001
                            , new String[]{desc.getServerId(), internalId}, e);
            }
    }

    /**
     * Sessions that are stored, expired or failed are removed from the map on each pass, and
     * sessions whose lock could not be taken stay in it. The loop repeats until the map is empty
     * or 10 passes are done. For example, with 3 sessions and one of them locked elsewhere, pass 1
     * removes two and passes 2 to 10 retry the third.
     */
    public void storeSessions(HashMap passivations) {
        if (passivations == null || localStorage == null)
            return;

        int criticalCnt = 0;
        while (passivations.size() > 0 && criticalCnt < WRITE_LOCK_CRITICAL_COUNT) {
            serializeNstoreSessions(passivations, null, localStorage);
            criticalCnt++;
        }

        // After the pass limit, each session still in the map is logged with its concurrent access
        // count. These sessions are not stored.
        if (criticalCnt >= WRITE_LOCK_CRITICAL_COUNT && logger.isLoggable(JeusMessage_Session3._39305_LEVEL)) {
            Iterator iter = passivations.values().iterator();

            while (iter.hasNext()) {
                Session notResolvedSession = (Session) iter.next();
                logger.log(JeusMessage_Session3._39305_LEVEL, JeusMessage_Session3._39305,
                        new Object[]{desc.getServerId(), notResolvedSession.getId(), Integer.valueOf(notResolvedSession.getConcurrentAccessCount())});
            }
        }
    }

    /**
     * Returns how many sessions were written in this batch. When no stream is given, the stream
     * from Constants.BACKUP_OUTPUT_STREAM is reset and used. When storage is null, no entries are
     * collected and the bytes stay in the stream for the caller. Values that are not
     * DistributableSession are skipped and left in the map.
     */
    public static int serializeNstoreSessions(HashMap sessions, SessionByteArrayOutputStream sbaos, FileDB storage)
    {
        DistributableSession session = null;
        Iterator it = null;
        Object obj = null;
        int sessionCount = 0;
        FileDBEntry fileEntry = null;
        List fdbEntries = null;

        if (storage != null) {
            fdbEntries = new CopyOnWriteArrayList();
        }

        if(sbaos == null){
            sbaos = (SessionByteArrayOutputStream)Constants.BACKUP_OUTPUT_STREAM.get();
            sbaos.reset();
        }

        it = sessions.values().iterator();

        while (it.hasNext()) {
            obj = it.next();
            if (!(obj instanceof DistributableSession)) {
                continue;
            }

            session = (DistributableSession) obj;

            // An expired session is dropped from the map without being written.
            if (session.isExpired()) {
                if (logger.isLoggable(JeusMessage_Session3._39004_LEVEL))
                    logger.log(JeusMessage_Session3._39004_LEVEL, JeusMessage_Session3._39004, session.getId());
                it.remove();
                continue;
            }

            fileEntry = null;
            // Buffer length before this session, used to cut off any partial bytes if the write
            // fails.
            int batchEnd = sbaos.getCount();
            try {
                fileEntry = serialize(session, sbaos);
                // A null entry means the write lock was not acquired. The session stays in the map
                // for the next pass.
                if (fileEntry == null) {
                    continue;
                }

                if (fdbEntries != null) {
                    fdbEntries.add(fileEntry);
                }
            } catch (IllegalStateException ise) {
                if (logger.isLoggable(JeusMessage_Session3._39004_LEVEL)) {
                    logger.log(JeusMessage_Session3._39004_LEVEL, JeusMessage_Session3._39004, session.getId(), ise);
                }
                it.remove();
                continue;
            } catch (Exception e) {
                // A failed write may have left partial bytes in the buffer, so the buffer is cut
                // back to where this session began. The earlier sessions of the batch, already
                // removed from the map, stay in it and are stored.
                if (logger.isLoggable(JeusMessage_Session3._39002_LEVEL)) {
                    logger.log(JeusMessage_Session3._39002_LEVEL, JeusMessage_Session3._39002, session.getId(), e);
                }
                // A session that fails to serialize is destroyed and dropped, so it is not
                // retried.
                session.destroy();
                it.remove();

                // For example, if the buffer held 300 bytes before this session and the failure
                // came after 50 more, the first 300 bytes are copied out and written back.
                byte[] batch = Arrays.copyOf(sbaos.getByteArray(), batchEnd);
                sbaos.reset();
                sbaos.write(batch, 0, batchEnd);

                continue;
            }

            it.remove();
            sessionCount++;

            // For example, with sessions of about 600 KB each, the count passes 1 MiB after the
            // second session, so the loop stops. The rest stay in the map for the next
            // storeSessions pass.
            if (sbaos.getCount() > MAX_BACKUP_BODY_SIZE) {
                if (logger.isLoggable(JeusMessage_Session3._37123_LEVEL)) {
                    logger.log(JeusMessage_Session3._37123_LEVEL, JeusMessage_Session3._37123,
                            new Object[]{String.valueOf(MAX_BACKUP_BODY_SIZE), String.valueOf(sbaos.getCount()), String.valueOf(sessionCount)});
                }
                break;
            }
        }

        if (storage != null) {
            try {
                // All entries and the buffer go to the store together. On IOException, the
                // sessions already removed from the map are not put back; the failure is only
                // logged.
                storage.storeEntries(fdbEntries, sbaos.getByteArray(), sbaos.getCount());
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session3._37006_LEVEL))
                    logger.log(JeusMessage_Session3._37006_LEVEL, JeusMessage_Session3._37006, ioe);
            }

            fdbEntries.clear();
        }

        return sessionCount;
    }

    /**
     * Returns null without writing anything if the lock is not acquired within WRITE_LOCK_TIMEOUT.
     * When the session has no cached byte form, one is built from the id, the times, the timeout
     * and the content bytes. A failure while writing the content leaves the data null instead of
     * failing the session.
     */
    private static FileDBEntry serialize(DistributableSession session, SessionByteArrayOutputStream sbaos) throws Exception {

        if (session.getWriteLock().tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
            try {
                ByteArraySession byteSession = session.getByteSession();
                int start;
                int end;

                if (byteSession == null) {
                    byteSession = new ByteArraySessionImpl();
                    byteSession.initialize(session.getInternalId());
                    byteSession.initialize(session.getCreationTime(), session.getLastAccessedTime(), session.getThisAccessedTime(), session.getMaxInactiveInterval());

                    SessionByteArrayOutputStream sbaosTmp = (SessionByteArrayOutputStream) Constants.SESSION_OUTPUT_STREAM.get();
                    try {
                        sbaosTmp.reset();
                        // Only the range written by writeContent is copied out into byteData.
                        start = sbaosTmp.getCount();
                        session.writeContent(sbaosTmp);
                        end = sbaosTmp.getCount();

                        byte[] byteData = new byte[end - start];
                        System.arraycopy(sbaosTmp.getByteArray(), start, byteData, 0, end - start);

                        byteSession.setBytesData(byteData);
                    } catch (Exception e) {
                        // Failed to serialize session content
                        byteSession.setBytesData(null);
                    } finally {
                        // Runs whether or not the content write succeeded.
                        sbaosTmp.clear();
                    }
                }

                // start and end bracket this session's bytes inside the shared batch buffer and
                // become the entry's offset and length.
                start = sbaos.getCount();
                try {
                    byteSession.writeSession(sbaos);
                } catch (Exception e) {
                    throw e;
                }
                end = sbaos.getCount();

                // Expiry is checked again after writing. For example, start 1000 and end 1400 give
                // length 400, but a session that expired meanwhile gets length -1.
                boolean valid = !session.isExpired();

                if (logger.isLoggable(JeusMessage_Session3._39003_LEVEL)) {
                    logger.log(JeusMessage_Session3._39003_LEVEL, JeusMessage_Session3._39003,
                            new Object[]{session.getInternalId(), String.valueOf(valid), String.valueOf(start), String.valueOf(end), String.valueOf(end - start)});
                }

                FileDBEntry entry = new FileDBEntry(session.getInternalId(), start, (valid == true ? (end - start) : -1L));
                entry.setTimeout(session.getMaxInactiveInterval());
                // The entry's last-access time comes from getThisAccessedTime, not from
                // getLastAccessedTime.
                entry.setLastAccessedTime(session.getThisAccessedTime());

                return entry;
            } finally {
                // Unlocks only on the path where tryLock succeeded.
                session.getWriteLock().unlock();
            }
        } else {
            if (logger.isLoggable(JeusMessage_Session3._39005_LEVEL)) {
                logger.log(JeusMessage_Session3._39005_LEVEL, JeusMessage_Session3._39005, session.getInternalId(), session.getWriteLock().toString());
            }
        }

        return null;
    }

    public int getPassivatedSessionsCount() {
        if (localStorage == null)
            return 0;
        else
            return localStorage.size();
    }

    public long getPassivatedSessionsFileSize() {
        if (localStorage == null)
            return 0;
        else
            return localStorage.fileSize();
    }

}
