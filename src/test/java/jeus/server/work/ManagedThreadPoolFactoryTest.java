/*
 * Tests pools built by ManagedThreadPoolFactory. It covers the order of listener events, the work
 * name seen by the running thread, how a failing work reaches its listener, and how a full
 * reserved sub-pool passes extra work to its parent. Recorder collects WorkListener events in
 * order and opens a latch on completion. work() turns a lambda into a Work that rethrows checked
 * exceptions as WrappedWorkException.
 */
package jeus.server.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ManagedThreadPoolFactoryTest {

    static class Recorder implements WorkListener {
        /**
         * Events are added by pool threads and read by the test thread, so a copy-on-write list is
         * used.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        final CountDownLatch completed = new CountDownLatch(1);
        /**
         * The field is volatile so the test thread sees the exception set by the pool thread.
         */
        volatile WorkException exception;

        public void workAccepted(WorkEvent event) { events.add("accepted"); }
        public void workRejected(WorkEvent event) { events.add("rejected"); }
        public void workStarted(WorkEvent event) { events.add("started"); }
        public void workCompleted(WorkEvent event) {
            exception = event.getException();
            events.add("completed");
            completed.countDown();
        }
    }

    interface Body {
        void run() throws Exception;
    }

    static Work work(final String name, final Body body) {
        return new Work() {
            public String getName() { return name; }
            public void release() { }
            public void run() {
                try {
                    body.run();
                } catch (Exception e) {
                    // Wrapping keeps the original exception as the cause, so the test can compare
                    // it by identity.
                    throw new WrappedWorkException(e);
                }
            }
        };
    }

    @Test
    void runsWorksWithListenerEvents() throws Exception {
        ManagedThreadPool pool = ManagedThreadPoolFactory.createManagedThreadPool("test.events", 1, 2, 1000, 10, true);
        Recorder ok = new Recorder();
        String[] threadName = new String[1];
        // getResult waits up to five seconds; the thread's name equals the work's name while it
        // runs.
        pool.schedule(work("named", () -> threadName[0] = Thread.currentThread().getName()), ok).getResult(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("accepted", "started", "completed"), ok.events);
        assertEquals("named", threadName[0]);
        assertNull(ok.exception);

        Recorder failed = new Recorder();
        Exception cause = new IllegalStateException();
        pool.schedule(work("failing", () -> { throw cause; }), failed).getResult(5, TimeUnit.SECONDS);
        // The listener receives a wrapper whose cause is the very exception the body threw.
        assertSame(cause, failed.exception.getCause());
    }

    @Test
    void fullReservedPoolHandsWorkToParent() throws Exception {
        ManagedThreadPoolFactory.createManagedThreadPool("test.parent", 1, 1, 1000, 1, true);
        ManagedThreadPool reserved = ManagedThreadPoolFactory.getReservedThreadPool("test.parent", "sub", 1);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The blocker holds the reserved pool's worker until release opens, and queued then waits
        // behind it.
        reserved.schedule(work("blocker", () -> { started.countDown(); release.await(); }));
        // Waiting on started makes sure the blocker is running before queued is scheduled.
        started.await();
        reserved.schedule(work("queued", () -> { }));

        Recorder overflow = new Recorder();
        reserved.schedule(work("overflow", () -> { }), overflow);
        assertTrue(overflow.completed.await(5, TimeUnit.SECONDS));
        // The reserved pool first accepts then rejects overflow, after which the parent accepts,
        // starts and completes it.
        assertEquals(Arrays.asList("accepted", "rejected", "accepted", "started", "completed"), overflow.events);
        // Releasing the blocker lets it and queued finish; the test does not wait for them.
        release.countDown();
    }
}
