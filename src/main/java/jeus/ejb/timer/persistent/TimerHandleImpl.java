/*
 * Holds a timer's stored identity, owner, callback and schedule or interval, plus a mutable next
 * expiration. The transient persisted flag records whether a database row exists: the database
 * manager sets it on commit or load and clears it on delete. As a TimerHandle, it resolves back to
 * the live timer through the current executor's persistent-timer lookup by id. Equality and
 * hashing use only the id.
 */
package jeus.ejb.timer.persistent;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ScheduleExpression;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;

import jeus.ejb.timer.EJBTimerExecutor;
import jeus.ejb.timer.TimerImpl;

/**
 * What is stored of a timer: its id, owner bean, callback, schedule or interval, next expiration
 * (0 once expired) and serialized data. As a TimerHandle it finds the live timer of its id.
 */
public class TimerHandleImpl implements TimerHandle {
	private final long timerId;
	private final String moduleId;
	private final String beanName;
	private final String fullMethodName;
	private final ScheduleExpression scheduleExpression;
	private final long intervalDuration;
	/**
	 * Volatile, so a next expiration set after a firing is seen by getTimeRemaining on other
	 * threads; updateNextExpiration writes this value to the table.
	 */
	private volatile long nextExpirationTime;
	private final BunchOfSerializableData serializableData;
	/**
	 * Both flags are transient, so a deserialized handle reads false for each until they are set
	 * again.
	 */
	private transient volatile boolean persisted;
	private transient boolean persistent;

	public TimerHandleImpl(long timerId, String moduleId, String beanName, String fullMethodName,
			ScheduleExpression scheduleExpression, long intervalDuration, long nextExpirationTime,
			BunchOfSerializableData serializableData) {
		this.timerId = timerId;
		this.moduleId = moduleId;
		this.beanName = beanName;
		this.fullMethodName = fullMethodName;
		this.scheduleExpression = scheduleExpression;
		this.intervalDuration = intervalDuration;
		this.nextExpirationTime = nextExpirationTime;
		this.serializableData = serializableData;
	}

	public long getTimerId() {
		return timerId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getBeanName() {
		return beanName;
	}

	public String getFullMethodName() {
		return fullMethodName;
	}

	/**
	 * Null for an interval or single-action timer.
	 */
	public ScheduleExpression getScheduleExpression() {
		return scheduleExpression;
	}

	public long getIntervalDuration() {
		return intervalDuration;
	}

	public long getNextExpirationTime() {
		return nextExpirationTime;
	}

	public void setNextExpirationTime(long nextExpirationTime) {
		this.nextExpirationTime = nextExpirationTime;
	}

	public BunchOfSerializableData getSerializableData() {
		return serializableData;
	}

	public boolean isPersistedToDatabase() {
		return persisted;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public Timer getTimer() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
		EJBTimerExecutor executor = EJBTimerExecutor.currentTimerExecutor();
		// With no current executor, or no persistent timer for the id, the same
		// NoSuchObjectLocalException follows; non-persistent timers are never looked up.
		TimerImpl timer = executor == null ? null : executor.getPersistentTimer(timerId);
		// A cancelled timer still held by the executor is treated as missing.
		if (timer == null || timer.isCancelled()) {
			throw new NoSuchObjectLocalException("The timer " + timerId + " does not exist.");
		}
		return timer;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts, so handles with the same id but different next expirations are
		// equal.
		return o instanceof TimerHandleImpl && ((TimerHandleImpl) o).timerId == timerId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int: for id (1L<<32)|5 the high word 1 XOR 5 gives 4.
		return (int) (timerId ^ (timerId >>> 32));
	}
}
