/*
 * Implements a bean context's TimerService by routing every create variant into the private create
 * method. That method takes the container's timeout method, replaces a null TimerConfig with a
 * default one, builds a calendar or interval TimerInformation and hands it to the current
 * EJBTimerExecutor. Duration arguments become dates through after, and dates and intervals are
 * validated by check. getTimers and getAllTimers collect the non-cancelled timers of this bean or
 * of every bean in the module.
 */
package jeus.ejb.timer;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.ScheduleExpression;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import jeus.ejb.BeanContainer;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.container.AbstractContainer;

/**
 * The TimerService of a bean context: it makes timers that call the bean's timeout method and
 * lists the live timers of the bean or of its module.
 */
public class TimerServiceImpl implements TimerService {
	private final EJBContextImpl context;

	public TimerServiceImpl(EJBContextImpl context) {
		this.context = context;
	}

	private AbstractContainer container() {
		return (AbstractContainer) context.getContainer();
	}

	/**
	 * Callers pass interval 0 for single-action timers; for a calendar timer, initial and interval
	 * are not used.
	 */
	private Timer create(TimerConfig config, ScheduleExpressionInterpretor schedule, Date initial, long interval) {
		AbstractContainer container = container();
		Method callback = container.getTimeoutMethod();
		// Checked before any argument, so a bean without a timeout method fails with
		// IllegalStateException however it is called.
		if (callback == null) {
			throw new IllegalStateException(container.getEJBId() + " has no timeout method.");
		}
		if (config == null) {
			config = new TimerConfig();
		}
		// A calendar timer gets a null initial expiration, so TimerInformation computes the
		// schedule's next time when asked. Neither branch passes an entity primary key.
		TimerInformation info = schedule != null ? new TimerInformation(callback, config, schedule, null)
				: new TimerInformation(callback, config, new IntervalDurationInterpretor(interval), initial, null);
		return EJBTimerExecutor.currentTimerExecutor().createTimer(info, container);
	}

	private static Date after(long duration) {
		// Zero is allowed and means now; after(5000) at time T gives T+5000.
		if (duration < 0) {
			throw new IllegalArgumentException("A negative duration: " + duration);
		}
		return new Date(System.currentTimeMillis() + duration);
	}

	private static Date check(Date expiration, long interval) {
		// Rejects a null date, a date before the epoch or a negative interval; an interval of 0
		// passes.
		if (expiration == null || expiration.getTime() < 0 || interval < 0) {
			throw new IllegalArgumentException("An invalid expiration or interval.");
		}
		return expiration;
	}

	public Timer createTimer(long duration, Serializable info) throws EJBException {
		// The variants that take a bare Serializable info always build a persistent TimerConfig.
		return create(new TimerConfig(info, true), null, after(duration), 0);
	}

	public Timer createSingleActionTimer(long duration, TimerConfig config) throws EJBException {
		return create(config, null, after(duration), 0);
	}

	public Timer createTimer(long initialDuration, long intervalDuration, Serializable info) throws EJBException {
		// after validates the initial duration first, so check only ever rejects the interval
		// here.
		return create(new TimerConfig(info, true), null, check(after(initialDuration), intervalDuration), intervalDuration);
	}

	public Timer createIntervalTimer(long initialDuration, long intervalDuration, TimerConfig config) throws EJBException {
		return create(config, null, check(after(initialDuration), intervalDuration), intervalDuration);
	}

	public Timer createTimer(Date expiration, Serializable info) throws EJBException {
		return create(new TimerConfig(info, true), null, check(expiration, 0), 0);
	}

	public Timer createSingleActionTimer(Date expiration, TimerConfig config) throws EJBException {
		return create(config, null, check(expiration, 0), 0);
	}

	public Timer createTimer(Date initialExpiration, long intervalDuration, Serializable info) throws EJBException {
		return create(new TimerConfig(info, true), null, check(initialExpiration, intervalDuration), intervalDuration);
	}

	public Timer createIntervalTimer(Date initialExpiration, long intervalDuration, TimerConfig config) throws EJBException {
		return create(config, null, check(initialExpiration, intervalDuration), intervalDuration);
	}

	public Timer createCalendarTimer(ScheduleExpression schedule) throws EJBException {
		// The null config is replaced by a default TimerConfig inside create.
		return createCalendarTimer(schedule, null);
	}

	public Timer createCalendarTimer(ScheduleExpression schedule, TimerConfig config) throws EJBException {
		// Rejected here, before the expression is wrapped in an interpreter.
		if (schedule == null) {
			throw new IllegalArgumentException("The schedule is null.");
		}
		return create(config, new ScheduleExpressionInterpretor(schedule), null, 0);
	}

	public Collection<Timer> getTimers() throws EJBException {
		Collection<Timer> timers = new ArrayList<Timer>();
		addTimers(container(), timers);
		return timers;
	}

	/**
	 * The live timers of every bean of the module.
	 */
	public Collection<Timer> getAllTimers() throws EJBException {
		Collection<Timer> timers = new ArrayList<Timer>();
		// Walks every bean container of the module, including this bean's own.
		for (BeanContainer c : container().getModuleDeployer().getModule().getBeanContainerList().values()) {
			addTimers(c, timers);
		}
		return timers;
	}

	private static void addTimers(BeanContainer c, Collection<Timer> timers) {
		// Persistent timers are listed first, then non-persistent ones, with cancelled timers
		// skipped in both.
		for (TimerImpl t : c.getAllPersistentTimers()) {
			if (!t.isCancelled()) {
				timers.add(t);
			}
		}
		for (TimerImpl t : c.getAllNonpersistentTimers()) {
			if (!t.isCancelled()) {
				timers.add(t);
			}
		}
	}
}
