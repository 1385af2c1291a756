/*
 * Runs works through a ConnectorWorkManager built over a worker pool, a stats holder, the name
 * "ra" and this test's class loader, and watches the events it reports to a listener. The
 * synchronous doWork runs a work under that loader and reports accepted, started and completed in
 * that order. A resource the work leaves open with auto-close is force-closed, and a throwing work
 * comes back as WorkCompletedException. Once shut down, the manager refuses scheduleWork. Each
 * test gets its own manager, event list and latch, and the manager is shut down after every test.
 */
package jeus.connector.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkAdapter;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;

import jeus.connector.metadata.WorkerPoolMetadata;
import jeus.management.j2ee.statistics.JCAWorkManagerStatsHolder;
import jeus.server.ResourceLeakManager;
import jeus.util.trace.ManagedResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConnectorWorkManagerTest {
	private final ConnectorWorkManager wm = new ConnectorWorkManager(new WorkerPoolMetadata(null),
			new JCAWorkManagerStatsHolder(), "ra", getClass().getClassLoader());
	/**
	 * The listener may be called on a worker thread while the test thread reads, so the list
	 * tolerates concurrent adds and reads.
	 */
	private final List<WorkEvent> events = new CopyOnWriteArrayList<WorkEvent>();
	/**
	 * The count of one is released by the first workCompleted; tests await it before reading
	 * events so that the completed event is surely recorded.
	 */
	private final CountDownLatch completed = new CountDownLatch(1);
	private final WorkAdapter listener = new WorkAdapter() {
		public void workAccepted(WorkEvent e) {
			events.add(e);
		}

		public void workStarted(WorkEvent e) {
			events.add(e);
		}

		public void workCompleted(WorkEvent e) {
			events.add(e);
			completed.countDown();
		}
	};

	@AfterEach
	void shutdown() {
		wm.shutdown();
	}

	/**
	 * Wraps a Runnable as a Work whose release does nothing.
	 */
	private static Work work(final Runnable body) {
		return new Work() {
			public void run() {
				body.run();
			}

			public void release() {
			}
		};
	}

	@Test
	void doWorkRunsTheWorkAndReportsItsEvents() throws Exception {
		final List<ClassLoader> loaders = new CopyOnWriteArrayList<ClassLoader>();
		// The start timeout is 0L and the execution context is null; the body records the context
		// loader it runs under.
		wm.doWork(work(() -> loaders.add(Thread.currentThread().getContextClassLoader())), 0L, null, listener);

		// Read right after doWork without waiting, because doWork returns only after the body has
		// run; the loader must be the one given to the constructor.
		assertEquals(getClass().getClassLoader(), loaders.get(0));
		// Indices 0 to 2 are read only after the completed event has arrived.
		assertTrue(completed.await(5, TimeUnit.SECONDS));
		assertEquals(WorkEvent.WORK_ACCEPTED, events.get(0).getType());
		assertEquals(WorkEvent.WORK_STARTED, events.get(1).getType());
		assertEquals(WorkEvent.WORK_COMPLETED, events.get(2).getType());
	}

	/** A work runs in a leak frame of its own: what it leaves open is handled when it ends. */
	@Test
	void aResourceTheWorkLeavesOpenIsClosedUnderAutoClose() throws Exception {
		final CountDownLatch closed = new CountDownLatch(1);
		// The work registers a resource with a new ResourceLeakManager and returns without closing
		// it; the latch drops only if forceClose is called.
		wm.doWork(work(() -> new ResourceLeakManager().addResource(new ManagedResource() {
			public void forceClose() {
				closed.countDown();
			}

			public int getActionOnLeak() {
				return ResourceLeakManager.AUTO_CLOSE;
			}
		})), 0L, null, listener);

		assertTrue(closed.await(5, TimeUnit.SECONDS));
	}

	@Test
	void aFailingWorkCompletesWithItsException() throws Exception {
		// The exception thrown inside the work reaches the caller of doWork wrapped as
		// WorkCompletedException.
		assertThrows(WorkCompletedException.class, () -> wm.doWork(work(() -> {
			throw new IllegalStateException("broken");
		}), 0L, null, listener));

		assertTrue(completed.await(5, TimeUnit.SECONDS));
		// The last event is the completed one; its WorkException carries the original exception as
		// its cause, so "broken" is found one level down.
		WorkException failure = events.get(events.size() - 1).getException();
		assertNotNull(failure);
		assertEquals("broken", failure.getCause().getMessage());
	}

	@Test
	void aShutDownManagerRefusesWork() throws Exception {
		// scheduleWork returns before the work runs, so the test waits for completion before
		// shutting down.
		wm.scheduleWork(work(() -> { }), 0L, null, listener);
		assertTrue(completed.await(5, TimeUnit.SECONDS));
		wm.shutdown();
		// The overload without a listener is refused as well.
		assertThrows(WorkException.class, () -> wm.scheduleWork(work(() -> { })));
	}
}
