package jeus.ejb.timer;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;

import javax.ejb.TimerConfig;

import jeus.ejb.util.MethodUtils;

/**
 * What a timer is made from: its callback method, its TimerConfig (info, persistent), its
 * schedule or interval, its first expiration and, for an entity bean, the primary key.
 */
public class TimerInformation {
	private final Method callbackMethod;
	private final TimerConfig timerConfig;
	private final ScheduleExpressionInterpretor schedule;
	private final IntervalDurationInterpretor interval;
	private final Date initialExpiration;
	private final Serializable entityPrimaryKey;

	/**
	 * A calendar timer; a null initial expiration is the schedule's next time at each start.
	 */
	public TimerInformation(Method callbackMethod, TimerConfig timerConfig, ScheduleExpressionInterpretor schedule,
			Date initialExpiration) {
		this(callbackMethod, timerConfig, schedule, null, initialExpiration, null);
	}

	public TimerInformation(Method callbackMethod, TimerConfig timerConfig, IntervalDurationInterpretor interval,
			Date initialExpiration, Serializable entityPrimaryKey) {
		this(callbackMethod, timerConfig, null, interval, initialExpiration, entityPrimaryKey);
	}

	private TimerInformation(Method callbackMethod, TimerConfig timerConfig, ScheduleExpressionInterpretor schedule,
			IntervalDurationInterpretor interval, Date initialExpiration, Serializable entityPrimaryKey) {
		this.callbackMethod = callbackMethod;
		this.timerConfig = timerConfig;
		this.schedule = schedule;
		this.interval = interval;
		this.initialExpiration = initialExpiration;
		this.entityPrimaryKey = entityPrimaryKey;
	}

	/**
	 * Declaring class, then the method's signature: the name stored timers use for the callback.
	 */
	public static String getFullMethodName(Method m) {
		return m.getDeclaringClass().getName() + "." + MethodUtils.getSignature(m);
	}

	public Method getCallbackMethod() {
		return callbackMethod;
	}

	public String getFullMethodName() {
		return getFullMethodName(callbackMethod);
	}

	public TimerConfig getTimerConfig() {
		return timerConfig;
	}

	public boolean isPersistent() {
		return timerConfig.isPersistent();
	}

	public boolean isCalendarTimer() {
		return schedule != null;
	}

	public ScheduleExpressionInterpretor getSchedule() {
		return schedule;
	}

	public IntervalDurationInterpretor getInterval() {
		return interval;
	}

	public Serializable getEntityPrimaryKey() {
		return entityPrimaryKey;
	}

	public Date getInitialExpirationTime() {
		return initialExpiration != null || schedule == null ? initialExpiration : schedule.getNextTimeout(new Date());
	}

	/**
	 * The firing after the given one, or null when the timer expires.
	 */
	public Date getNextTimeout(Date lastTimeout) {
		return schedule != null ? schedule.getNextTimeout(lastTimeout) : interval.getNextTimeout(lastTimeout);
	}
}
