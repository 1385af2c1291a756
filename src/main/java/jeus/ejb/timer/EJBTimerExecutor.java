package jeus.ejb.timer;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.ejb.EJBException;
import javax.ejb.ScheduleExpression;

import jeus.ejb.EJBEngine;
import jeus.ejb.EJBLoggers;
import jeus.ejb.container.AbstractContainer;
import jeus.ejb.timer.persistent.BunchOfSerializableData;
import jeus.ejb.timer.persistent.EJBTimerDatabaseManager;
import jeus.ejb.timer.persistent.TimerHandleImpl;
import jeus.util.Serializer;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.PoolingType;
import jeus.xml.binding.jeusDD.TimerServiceType;

/**
 * The EJB engine's timer service: it keeps the live timers by id, fires them on a scheduled
 * pool, moves each to its next expiration or lets it expire, and keeps persistent timers in the
 * database when the configuration names a data source.
 */
public class EJBTimerExecutor {
	private static final JeusLogger logger = EJBLoggers.getLogger("jeus.ejb.timer");

	private ScheduledThreadPoolExecutor scheduler;
	private EJBTimerDatabaseManager databaseManager;
	private boolean persistentService;
	private final Map<Long, TimerImpl> persistentTimers = new ConcurrentHashMap<Long, TimerImpl>();
	private final Map<Long, TimerImpl> nonpersistentTimers = new ConcurrentHashMap<Long, TimerImpl>();
	/** Ids start from the clock, so the ids of a restarted server do not meet stored ones. */
	private final AtomicLong timerIds = new AtomicLong(System.currentTimeMillis() << 10);

	/**
	 * The timer service of the running engine, or null.
	 */
	public static EJBTimerExecutor currentTimerExecutor() {
		EJBEngine engine = EJBEngine.getDefaultEngine();
		return engine == null ? null : engine.getTimerExecutor();
	}

	/**
	 * Whether persistent timers are kept in a database.
	 */
	public static boolean supportPersistentService() {
		EJBTimerExecutor executor = currentTimerExecutor();
		return executor != null && executor.persistentService;
	}

	public void init(TimerServiceType config) {
		PoolingType pool = config == null ? null : config.getThreadPool();
		int size = pool != null && pool.getMax() != null ? pool.getMax() : 1;
		scheduler = new ScheduledThreadPoolExecutor(Math.max(size, 1), new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "jeus.ejb.timer-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		scheduler.setRemoveOnCancelPolicy(true);
		persistentService = config != null && config.isSetDataSource();
		databaseManager = new EJBTimerDatabaseManager(persistentService ? config.getDataSource() : null);
	}

	public void shutdown() {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		persistentTimers.clear();
		nonpersistentTimers.clear();
	}

	public EJBTimerDatabaseManager getTimerDatabaseManager() {
		return databaseManager;
	}

	public void addTimerInstance(TimerImpl timer) {
		(timer.getTimerInfo().isPersistent() ? persistentTimers : nonpersistentTimers).put(timer.getTimerId(), timer);
	}

	public void removeTimerInstance(TimerImpl timer) {
		(timer.getTimerInfo().isPersistent() ? persistentTimers : nonpersistentTimers).remove(timer.getTimerId());
	}

	public TimerImpl getPersistentTimer(Long timerId) {
		return persistentTimers.get(timerId);
	}

	public TimerImpl getNonpersistentTimer(Long timerId) {
		return nonpersistentTimers.get(timerId);
	}

	/**
	 * A handle for a new timer of the container, with its first expiration and serialized data;
	 * nothing is stored or scheduled yet. A timer that would never fire is an EJBException.
	 */
	public TimerHandleImpl createTimerHandleImpl(TimerInformation info, AbstractContainer container) throws EJBException {
		Date first = info.getInitialExpirationTime();
		if (first == null) {
			throw new EJBException("The timer of " + container.getEJBId() + " would never expire.");
		}
		ScheduleExpression schedule = info.isCalendarTimer() ? info.getSchedule().getScheduleExpression() : null;
		long interval = info.isCalendarTimer() ? 0 : info.getInterval().getIntervalDuration();
		try {
			BunchOfSerializableData data = new BunchOfSerializableData(serialize(info.getTimerConfig().getInfo()),
					serialize(info.getEntityPrimaryKey()));
			TimerHandleImpl handle = new TimerHandleImpl(timerIds.incrementAndGet(), container.getModuleId(),
					container.getBeanName(), info.getFullMethodName(), schedule, interval, first.getTime(), data);
			handle.setPersistent(info.isPersistent());
			return handle;
		} catch (IOException e) {
			throw new EJBException("The timer info of " + container.getEJBId() + " cannot be serialized.", e);
		}
	}

	private static byte[] serialize(Object o) throws IOException {
		return o == null ? null : Serializer.serializeStatic(o);
	}

	/**
	 * The live timer of a handle, registered with its container but not scheduled.
	 */
	public TimerImpl createTimerInstanceOnly(TimerHandleImpl handle, TimerInformation info, AbstractContainer container)
			throws EJBException {
		TimerImpl timer = new TimerImpl(handle, info, container);
		container.addTimerInstance(timer);
		return timer;
	}

	/**
	 * Makes, stores when persistent, registers and schedules a timer.
	 */
	public TimerImpl createTimer(TimerInformation info, AbstractContainer container) throws EJBException {
		TimerHandleImpl handle = createTimerHandleImpl(info, container);
		if (info.isPersistent() && persistentService) {
			databaseManager.persistTimerHandle(handle);
		}
		TimerImpl timer = createTimerInstanceOnly(handle, info, container);
		scheduleTimerWorker(timer, new Date(handle.getNextExpirationTime()));
		return timer;
	}

	public void scheduleTimerWorker(final TimerImpl timer, final Date expiration) {
		long delay = Math.max(0, expiration.getTime() - System.currentTimeMillis());
		timer.setFuture(scheduler.schedule(new Runnable() {
			public void run() {
				fire(timer, expiration);
			}
		}, delay, TimeUnit.MILLISECONDS));
	}

	/**
	 * The next expiration is set before the callback runs, so the callback sees it; afterwards the
	 * timer is scheduled for it, or expires and leaves the database.
	 */
	private void fire(TimerImpl timer, Date expiration) {
		if (timer.isCancelled()) {
			return;
		}
		TimerHandleImpl handle = timer.getTimerHandleImpl();
		Date next = timer.getTimerInfo().getNextTimeout(expiration);
		handle.setNextExpirationTime(next == null ? 0 : next.getTime());
		try {
			timer.getContainer().invokeTimeoutCallbackMethod(timer);
		} catch (Throwable t) {
			logger.log(java.util.logging.Level.WARNING, "The timeout callback of " + handle.getFullMethodName() + " failed.", t);
		}
		if (timer.isCancelled()) {
			return;
		}
		if (next == null) {
			timer.expire();
			if (handle.isPersistedToDatabase()) {
				databaseManager.removeTimerHandleFromDatabase(handle);
			}
			return;
		}
		if (handle.isPersistedToDatabase()) {
			databaseManager.updateNextExpiration(handle);
		}
		scheduleTimerWorker(timer, next);
	}
}
