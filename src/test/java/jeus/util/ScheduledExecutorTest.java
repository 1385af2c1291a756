/*
 * Checks two ways a repeating task ends in the shared ScheduledExecutor: a ScheduleTask that
 * cancels itself from inside run, and a fixed-rate Runnable that throws. Both wait with generous
 * limits of five seconds, so slow machines do not fail them.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ScheduledExecutorTest {

    @Test
    void repeatingTaskStopsOnCancel() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch cancelled = new CountDownLatch(1);
        ScheduleTask task = new ScheduleTask() {
            public void run() {
                // The third run cancels and signals. The AtomicInteger keeps the count right even
                // if runs land on different pool threads.
                if (runs.incrementAndGet() == 3) {
                    cancel();
                    cancelled.countDown();
                }
            }
        };
        ScheduledFuture<?> future = ScheduledExecutor.getInstance().scheduleWithFixedDelay(task, 0, 10);

        assertTrue(cancelled.await(5, TimeUnit.SECONDS));
        // After the latch, waiting ten 10 ms periods gives any further run time to happen. A count
        // still at 3 shows that cancel stopped the schedule.
        Thread.sleep(100);
        assertEquals(3, runs.get());
        assertTrue(future.isCancelled());
    }

    @Test
    void aFixedRateTaskThatThrowsIsDone() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        ScheduledFuture<?> future = ScheduledExecutor.getInstance().scheduleAtFixedRate(() -> {
            runs.incrementAndGet();
            throw new IllegalStateException("broken");
        }, 0, 10, TimeUnit.MILLISECONDS);

        // Polls every 10 ms, for at most 5 s, until the future is done.
        for (long end = System.currentTimeMillis() + 5000; !future.isDone() && System.currentTimeMillis() < end;)
            Thread.sleep(10);
        assertTrue(future.isDone());
        assertThrows(ExecutionException.class, future::get);
        // Only one run: the exception ends the schedule, and get reports it wrapped in an
        // ExecutionException.
        assertEquals(1, runs.get());
    }
}
