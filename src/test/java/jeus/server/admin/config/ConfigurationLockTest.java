/*
 * Checks that ConfigurationLock is tied to the subject on top of the LoginService stack. The
 * holder can lock again, another user is refused at once and after 50 ms, and after unlock that
 * user gets the lock.
 */
package jeus.server.admin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jeus.security.base.Subject;
import jeus.security.spi.LoginService;

public class ConfigurationLockTest {
    /**
     * Pops before pushing, so the stack depth stays one and the single pop in the finally still
     * balances the first push.
     */
    private static void as(String user) {
        LoginService.popSubject();
        LoginService.pushSubject(Subject.makeSubject("SYSTEM_DOMAIN", user, "pw"));
    }

    @Test
    void oneUserHoldsTheLockUntilItIsReleased() throws Exception {
        ConfigurationLock lock = new ConfigurationLock();
        LoginService.pushSubject(Subject.makeSubject("SYSTEM_DOMAIN", "alice", "pw"));
        try {
            assertTrue(lock.tryLock());
            assertTrue(lock.tryLock());
            as("bob");
            assertFalse(lock.tryLock());
            assertFalse(lock.tryLock(50));
            assertFalse(lock.currentUserHasLock());
            assertEquals("alice", lock.getLockHolder());
            // unlock is called here while bob is the current subject.
            lock.unlock();
            assertTrue(lock.tryLock(50));
            assertTrue(lock.currentUserHasLock());
        } finally {
            LoginService.popSubject();
        }
    }
}
