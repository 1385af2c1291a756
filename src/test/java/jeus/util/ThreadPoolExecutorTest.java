/*
 * Tests the stuck-thread handling of ThreadPoolExecutor with a one-thread pool whose tasks count
 * as stuck after 100 ms, checked every 20 ms. With ACTION_IGNORE_AND_REPLACE a replacement thread
 * serves new work beyond the maximum while the stuck task runs, and the pool drops back to one
 * thread once that task ends. With ACTION_INTERRUPT the stuck thread is interrupted instead.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadPoolExecutorTest {

    /** One thread; a task is stuck after 100 ms, checked every 20 ms. */
    private static ThreadPoolExecutor onePool(StuckThreadHandlingActionType action) {
        return new ThreadPoolExecutor(1, 1, 60000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10),
                new ThreadPoolThreadFactory("stuck", true), new ThreadPoolExecutor.AbortPolicy(), 100, action, 20);
    }

    @Test
    void stuckThreadIsReplacedUntilItsTaskEnds() throws Exception {
        ThreadPoolExecutor pool = onePool(StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the only thread until release is counted down, so the task outlives the 100 ms
        // threshold.
        pool.submit(() -> { release.await(); return null; });

        // The only thread is blocked, so this runs only on a replacement thread.
        pool.submit(() -> { }).get(5, TimeUnit.SECONDS);
        // The thread list marks the blocked thread "(stuck)", while the configured maximum still
        // reads 1 even though a second thread ran the task above.
        assertTrue(pool.getThreadInfoList().toString().contains("(stuck)"));
        assertEquals(1, pool.getMaximumPoolSize());

        release.countDown();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s for the extra thread to go once the stuck task has finished.
        while (pool.getPoolSize() > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, pool.getPoolSize());
        pool.shutdown();
    }

    @Test
    void stuckThreadIsInterrupted() {
        ThreadPoolExecutor pool = onePool(StuckThreadHandlingActionType.ACTION_INTERRUPT);
        // The 10 s sleep is far past the 100 ms threshold. The interrupt cuts it short, and the
        // future reports an InterruptedException as the cause.
        Future<?> sleeper = pool.submit(() -> { Thread.sleep(10000); return null; });

        ExecutionException e = assertThrows(ExecutionException.class, () -> sleeper.get(5, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof InterruptedException);
        pool.shutdown();
    }
}
