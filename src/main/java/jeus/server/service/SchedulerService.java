/*
 * startService reads the server's scheduler descriptor, creates every job class through the root
 * class loader, and registers a wrapper for each with the ScheduledExecutor. The timer only hands
 * the job to the thread pool, where its body runs and any runtime failure is logged with the job
 * name. The futures gathered in jobs let stopService cancel them, and both methods hold the
 * instance lock.
 */
package jeus.server.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.ThreadPoolingDescriptor;
import jeus.descriptor.jeusserver.JobDescriptor;
import jeus.descriptor.jeusserver.SchedulerDescriptor;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.SystemThreadPoolFactory;
import jeus.util.JeusException;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;

/**
 * Runs the jobs of the server's scheduler configuration. A job class is a Runnable with a public
 * no-arg constructor; it runs every interval ms from the service's start, or once at the start when
 * it has no interval, on the scheduler's thread pool (shared with the system pool or dedicated).
 */
public class SchedulerService implements JeusLifeCycleService {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.service.scheduler");
	private static final SchedulerService instance = new SchedulerService();

	private volatile boolean startOnBoot = true;
	private final List<Future<?>> jobs = new ArrayList<Future<?>>();

	public static SchedulerService getInstance() {
		return instance;
	}

	public String getServiceName() {
		return "SchedulerService";
	}

	public synchronized void startService() throws JeusException {
		SchedulerDescriptor desc = JEUSConfigurationRoot.getInstance().getServerDescriptor().getSchedulerDescriptor();
		// A non-empty job list means the jobs are already scheduled, so a repeated start adds
		// none; with no descriptor nothing is scheduled.
		if (desc == null || !jobs.isEmpty()) {
			return;
		}
		ManagedThreadPool pool = threadPool(desc.getThreadPoolingDescriptor());
		ScheduledExecutor timer = ScheduledExecutor.getInstance();
		for (JobDescriptor job : desc.getJobDescriptors()) {
			Runnable body;
			try {
				// The cast fails for a class that is not a Runnable, and the catch below takes
				// that case too.
				body = (Runnable) RootClassLoaderHelper.loader.loadClass(job.getClassName()).newInstance();
			} catch (Exception e) {
				// Cancels the jobs scheduled by earlier iterations, so a failed start leaves none
				// of them running.
				stopService();
				throw new JeusException("The scheduler job " + job.getName() + " cannot be created", e);
			}
			Runnable run = submitter(pool, job.getName(), body);
			// With an interval of 60000 the first run comes 60000 ms after the start and then
			// every 60000 ms; no interval means one run at once.
			jobs.add(job.getInterval() == null ? timer.schedule(run, 0, TimeUnit.MILLISECONDS)
					: timer.scheduleAtFixedRate(run, job.getInterval(), job.getInterval(), TimeUnit.MILLISECONDS));
		}
	}

	private static ManagedThreadPool threadPool(ThreadPoolingDescriptor pooling) {
		if (pooling == null || pooling.isUseShared()) {
			// The shared case reserves threads of the system pool, zero of them when there is no
			// pooling configuration.
			return ManagedThreadPoolFactory.getReservedThreadPool(ManagedThreadPoolFactory.SYSTEM_THREAD_POOL_NAME,
					ManagedThreadPoolFactory.SERVICE_NAME_SCHEDULER, pooling == null ? 0 : pooling.getReservedThreadNum());
		}
		return SystemThreadPoolFactory.createThreadPool(ManagedThreadPoolFactory.SERVICE_NAME_SCHEDULER, pooling);
	}

	private static Runnable submitter(final ManagedThreadPool pool, final String name, final Runnable body) {
		return new Runnable() {
			public void run() {
				pool.execute(new Runnable() {
					public void run() {
						try {
							body.run();
						} catch (RuntimeException e) {
							logger.log(JeusMessage_Server._628_LEVEL, JeusMessage_Server._628, name, e);
						}
					}
				});
			}
		};
	}

	/**
	 * Cancels the jobs; runs in progress finish.
	 */
	public synchronized void stopService() {
		for (Future<?> job : jobs) {
			job.cancel(false);
		}
		jobs.clear();
	}

	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}
}
