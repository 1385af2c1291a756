package jeus.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;

import jeus.management.JMXManager;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.management.j2ee.thread.ThreadPool;
import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;

/**
 * This class extends ThreadPoolExecutor to support statistic functions. 
 * The following methods are overridden to record timestamps:
 * <ul>
 *      <li>wrapCommandBeforeExecution(Runnable): getting the time of the Runnable before execution.</li>
 *      <li> beforeGettingTask(Thread): getting the time when Thread getTask is started.</li>
 *      <li> beforeExecute(Thread, Runnable): getting the time when Thread executes Runnable.</li>
 *      <li> afterExecute(Runnable, Throwable): getting the time when Runnable execution is finished.</li>
 *  </ul>
 * Based on the above timestamps, the elapsed time of some statistic number could be calculated.
 */
public class StatisticThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Pools built while JMXManager is not ready are only queued here. Otherwise the MBean is created
     * in the constructor.
     */
    private static final List<StatisticThreadPoolExecutor> MBEAN_CREATION_LIST = new Vector<>();   // holding item to create mbean.
    private final TimeStatisticHolder runningTime = new TimeStatisticHolder("ThreadExecutionTime", "millisecond", "work execution time by thread"); // time span when running the Runnable.
    private final TimeStatisticHolder waitingTime = new TimeStatisticHolder("QueueWaitingTime", "millisecond", "queue waiting time"); // time span when Runnable is on the holding Queue.
    private final String poolName;
    private J2EEManagedObject mbean;

    public StatisticThreadPoolExecutor(String threadNamePrefix, int corePoolSize, int maximumPoolSize, long keepAliveTime, boolean isDaemon,
                                       BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue,
                new StatisticThreadPoolThreadFactory(threadNamePrefix, isDaemon), handler);
        this.poolName = threadNamePrefix;
        if (!JMXManager.isReady()) {
            MBEAN_CREATION_LIST.add(this);
        } else {
            createThreadPoolMBean();
        }
    }

    private void createThreadPoolMBean() {
        ServerContext context = JeusEnvironment.currentServerContext();
        Map<String, TimeStatisticHolder> statsMap = new HashMap<>();
        statsMap.put(runningTime.getStatisticName(), runningTime);
        statsMap.put(waitingTime.getStatisticName(), waitingTime);
        try {
            mbean = ThreadPool.createMBean(poolName, context.getRuntimeObjectName(), this, statsMap);
        } catch (InstanceAlreadyExistsException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The MBean is removed before stopping. Any failure is ignored so the shutdown still happens.
     * Plain shutdown does not remove it.
     */
    public List<Runnable> shutdownNow() {
        if (mbean != null) {
            try {
                mbean.destroyMBean();
            } catch (Throwable t) {
            	// ignore
            }
        }
        return super.shutdownNow();
    }

    /**
     * Queued entries are StatisticRunnable wrappers, so a plain task is wrapped first. Wrapper
     * equality follows the wrapped task, so a fresh wrapper matches the queued one.
     */
    public boolean remove(Runnable task) {
        if (task == null)
            return false;

        Runnable runnable = null;
        if (task instanceof StatisticRunnable == false) {
            runnable = new StatisticRunnable(task);
        } else {
            runnable = task;
        }
        return super.remove(runnable);
    }

    /**
     * When the task is passed into the pool, it is wrapped into a StatisticRunnable.
     * Therefore, the total statistic time of the task can be calculated.
     */
    protected Runnable wrapCommandBeforeExecution(Runnable command) {
        StatisticRunnable runnable = new StatisticRunnable(command);
        runnable.beforeExecution(System.currentTimeMillis());
        return runnable;
    }
    
    /**
     * When the thread starts to get the task from the queue, get the time.
     */
    protected void beforeGettingTask(Thread t) {
        if (t instanceof StatisticThreadPoolThreadFactory.StatisticThread) {
            StatisticThreadPoolThreadFactory.StatisticThread statisticThread = (StatisticThreadPoolThreadFactory.StatisticThread) t;
            // Clears the previous task's running start, so an idle thread reports no running task.
            statisticThread.resetTime();
            statisticThread.beforeGettingTask(System.currentTimeMillis());
        }
    }

    /**
     * When one of the Thread begins running the Runnable, get the time.
     */
    protected void beforeExecute(Thread t, Runnable r) {
        // One timestamp serves both, so the task's start time and the thread's start time match.
        long currentTime = System.currentTimeMillis();
        if (r instanceof StatisticRunnable) {
            ((StatisticRunnable) r).beforeRunningTask(currentTime);
        }
        if (t instanceof StatisticThreadPoolThreadFactory.StatisticThread) {
            StatisticThreadPoolThreadFactory.StatisticThread statisticThread = (StatisticThreadPoolThreadFactory.StatisticThread)t;
            statisticThread.beforeRunningTask(currentTime);
        }
    }

    /**
     * When the Runnable execution is finished, get the time.
     */
    protected void afterExecute(Runnable r, Throwable t) {
        if (r instanceof StatisticRunnable) {
            ((StatisticRunnable) r).afterRunningTask(System.currentTimeMillis());
        }
    }

    /**
     * A Runnable class with Statistic supported. Just forwarding the 'run' method to the holding runnable.
     * Recording the time at 3 points: before execution, before running and after running.
     * The Stats of the pool can be calculated based on this statistic information.
     */
    private class StatisticRunnable implements Runnable {
        private Runnable runnable;
        private long beginTime;
        private long startTime;
        private long endTime;

        StatisticRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        public void run() {
            if (runnable != null) {
                runnable.run();
            }
        }

        public void beforeExecution(long currentTime) {
            beginTime = currentTime;
        }

        public void beforeRunningTask(long currentTime) {
            startTime = currentTime;
            waitingTime.addData(startTime - beginTime);
        }

        public void afterRunningTask(long currentTime) {
            endTime = currentTime;
            runningTime.addData(endTime - startTime);
        }

        public long getBeginTime() {
            return beginTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (object instanceof StatisticRunnable) {
                StatisticRunnable other = (StatisticRunnable) object;
                return (runnable == other.runnable) || (runnable != null && runnable.equals(other.runnable));
            }

            return false;
        }

        public int hashCode() {
            if (runnable != null)
                return runnable.hashCode();
            // Two wrappers of null are equal, so they share one hash.
            return -1;
        }
    }

}
