package jeus.util;

/**
 * This class extends ThreadPoolThreadFactory to support statistic time information of the thread.
 */
public class StatisticThreadPoolThreadFactory extends ThreadPoolThreadFactory {

    public StatisticThreadPoolThreadFactory(String namePrefix, boolean isDaemon) {
        super(namePrefix, isDaemon);
    }

    /**
     * Create a new StatisticThread instead of Thread to the pool.
     */
    protected Thread createThread(Runnable r, String name) {
        return new StatisticThread(r, name);
    }

    /**
     * A Thread that records statistic timestamps.
     */
    public class StatisticThread extends Thread {
        public static final long UNSPECIFIED_TIME = -1;
        private long recentWaitingStartTime;
        private long recentRunningStartTime;  // Runnable running time could be tracked.

        public StatisticThread(Runnable r, String name) {
            super(r, name);
            recentWaitingStartTime = UNSPECIFIED_TIME;
            recentRunningStartTime = UNSPECIFIED_TIME;
        }

        /**
         * saving the Time when the Thread is trying to get a task.
         */
        public void beforeGettingTask(long currentTime) {
            this.recentWaitingStartTime = currentTime;
        }

        /**
         * saving the Time when the Thread is running the Runnable execution.
         */
        public void beforeRunningTask(long currentTime) {
            this.recentRunningStartTime = currentTime;
        }

        public long getRecentWaitingStartTime() {
            return recentWaitingStartTime;
        }

        public long getRecentRunningStartTime() {
            return recentRunningStartTime;
        }

        /**
         * Called before each new task fetch, so values from the previous task never mix with the
         * next.
         */
        public void resetTime() {
            recentWaitingStartTime = UNSPECIFIED_TIME;
            recentRunningStartTime = UNSPECIFIED_TIME;
        }
    }
}
