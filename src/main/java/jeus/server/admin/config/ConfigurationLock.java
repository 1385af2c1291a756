package jeus.server.admin.config;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Configuration;

/**
 * The domain's configuration edit lock. It is held by one user at a time, named by the principal
 * of the caller's subject; the holder may take it again. unlock releases it whoever calls, which
 * is what taking the lock over by force needs.
 */
public class ConfigurationLock {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config.admin");

    private String lockHolder;

    public synchronized boolean tryLock() {
        String user = getCurrentUser();
        if (lockHolder != null && !lockHolder.equals(user)) {
            if (logger.isLoggable(JeusMessage_Configuration._100_LEVEL)) {
                logger.log(JeusMessage_Configuration._100_LEVEL, JeusMessage_Configuration._100, lockHolder);
                logger.log(JeusMessage_Configuration._101_LEVEL, JeusMessage_Configuration._101, user);
            }
            return false;
        }
        lockHolder = user;
        if (logger.isLoggable(JeusMessage_Configuration._102_LEVEL)) {
            logger.log(JeusMessage_Configuration._102_LEVEL, JeusMessage_Configuration._102, user);
        }
        return true;
    }

    /**
     * Waits up to timeout milliseconds for the lock to be released.
     */
    public synchronized boolean tryLock(long timeout) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        while (!tryLock()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
            if (logger.isLoggable(JeusMessage_Configuration._104_LEVEL)) {
                logger.log(JeusMessage_Configuration._104_LEVEL, JeusMessage_Configuration._104);
            }
        }
        return true;
    }

    public synchronized void unlock() {
        if (lockHolder != null && logger.isLoggable(JeusMessage_Configuration._106_LEVEL)) {
            logger.log(JeusMessage_Configuration._106_LEVEL, JeusMessage_Configuration._106, lockHolder);
        }
        lockHolder = null;
        notifyAll();
    }

    public synchronized String getLockHolder() {
        return lockHolder;
    }

    public synchronized boolean currentUserHasLock() {
        return lockHolder != null && lockHolder.equals(getCurrentUser());
    }

    private static String getCurrentUser() {
        Subject subject = SecurityCommonService.getCurrentSubject();
        if (subject == null) {
            subject = SecurityCommonService.getAnonymousSubject();
        }
        return subject.getPrincipal().getName();
    }
}
