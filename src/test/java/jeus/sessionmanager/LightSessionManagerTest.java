/*
 * Tests a light session manager that passivates idle sessions to files under a temporary
 * directory. Before each test, start() builds the manager and registers the test object as its
 * session and activation listener, so each lifecycle notification appends a word to events. The
 * tests drive scavenge with a time set in the future, then check the live and passivated counts,
 * the files left on disk and the order of those words.
 */
package jeus.sessionmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.descriptor.sessionmanager.LightSessionManagerDescriptor;
import jeus.sessionmanager.distributed.DistributedJkRouter;
import jeus.sessionmanager.session.ObjectSession;
import jeus.sessionmanager.session.Session;

/**
 * The test is its own listener: the four notify methods at the end record each callback in events,
 * in the order the manager calls them.
 */
class LightSessionManagerTest implements SessionListener, SessionActivationListener {
    @TempDir
    File dir;
    private final List<String> events = new ArrayList<String>();
    private SessionManager manager;

    @BeforeEach
    void start() throws Throwable {
        // Built with "s1", this router gives session ids that end in ".s1", as the first test
        // asserts.
        SessionConfig config = new SessionConfig(new DistributedJkRouter("s1", "s1"));
        config.addSessionListener(this);
        config.addSessionActivationListener(this);
        // The manager is registered under "mod/bean", the same name destroy() uses to remove it.
        // The descriptor places passivated sessions under dir, in the "mod_bean" folder that the
        // second test lists.
        manager = SessionManagerFactory.createSessionManager("mod/bean", ObjectSession::new, config,
                LightSessionManagerDescriptor.getJeusDefaultManagerConfig("mod/bean", dir.getPath(), 1000),
                Constants.LIGHT_SESSION_MANAGER);
        ((LifeCycle) manager).start();
    }

    @AfterEach
    void destroy() throws Throwable {
        // Destroying by name after each test lets the next start() create a fresh manager under
        // the same name.
        SessionManagerFactory.destroySessionManager("mod/bean");
    }

    @Test
    void sessionIsCreatedFoundPassivatedActivatedAndRemoved() {
        Session session = manager.createSession("state");
        String id = session.getId();
        assertTrue(id.endsWith(".s1"));
        assertSame(session, manager.getSession(id));

        // Scavenging as if 2000 ms had passed makes the new session idle, so it is passivated: 0
        // live sessions and 1 passivated.
        manager.scavenge(System.currentTimeMillis() + 2000);
        SessionMonitoring counts = (SessionMonitoring) manager;
        assertEquals(0, counts.getAllSessionsSize());
        assertEquals(1, counts.getPassivateSessionsSize());

        // Looking up a passivated id reads the session back as a new object, which is why
        // assertNotSame holds, while its object "state" survives and the passivated count drops to
        // 0.
        ObjectSession activated = (ObjectSession) manager.getSession(id);
        assertNotSame(session, activated);
        assertEquals("state", activated.getObject());
        assertEquals(0, counts.getPassivateSessionsSize());

        manager.destroy(activated);
        assertNull(manager.getSession(id));
        assertFalse(activated.validate());
        // One session gives one event of each kind, in lifecycle order.
        assertEquals("[created, passivated, activated, destroyed]", events.toString());
    }

    @Test
    void scavengeSkipsSessionsInUseAndDestroysExpiredOnesEvenWhenPassivated() {
        ObjectSession inUse = (ObjectSession) manager.createSession("a");
        ObjectSession idle = (ObjectSession) manager.createSession("b");
        // With an interval of 5, a scavenge 2000 ms ahead only passivates idle, but one 6000 ms
        // ahead destroys it even in the passivated store.
        idle.setMaxInactiveInterval(5);
        // access() marks inUse as in use, so the first scavenge leaves it in memory as the same
        // object.
        inUse.access();
        manager.scavenge(System.currentTimeMillis() + 2000);
        assertSame(inUse, manager.getSession(inUse.getId()));
        assertEquals(1, ((SessionMonitoring) manager).getPassivateSessionsSize());

        manager.scavenge(System.currentTimeMillis() + 6000);
        assertEquals(0, ((SessionMonitoring) manager).getPassivateSessionsSize());
        assertNull(manager.getSession(idle.getId()));
        // Destroying the passivated session also deletes its file, so the folder is empty.
        assertEquals(0, new File(dir, "mod_bean").list().length);
        // inUse produces no events beyond its creation, and idle produces exactly one passivation
        // and one destruction.
        assertEquals("[created, created, passivated, destroyed]", events.toString());
    }

    public void notifySessionCreation(Session session) {
        events.add("created");
    }

    public void notifySessionDestruction(Session session) {
        events.add("destroyed");
    }

    public void notifySessionActivation(Session session) {
        events.add("activated");
    }

    public void notifySessionPassivation(Session session) {
        events.add("passivated");
    }
}
