/*
 * Wraps one timer's stored handle, its creation data and its owning container behind the
 * javax.ejb.Timer interface. Two volatile flags, cancelled and expired, guard every public Timer
 * accessor through checkValid. Cancelling sets the flag, stops the scheduled future, drops the
 * timer from its container and, for a handle with a stored row, deletes that row through the
 * current timer executor. Equality and hashing come from the handle, so timers with the same id
 * compare equal.
 */
package jeus.ejb.timer;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.Future;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ScheduleExpression;
import javax.ejb.TimerHandle;

import jeus.ejb.container.AbstractContainer;
import jeus.ejb.timer.persistent.TimerHandleImpl;

/**
 * A live timer of a bean: its handle (id, schedule, next expiration), what it was made from and
 * its container. Once cancelled or expired every Timer method throws
 * NoSuchObjectLocalException.
 */
public class TimerImpl implements javax.ejb.Timer {
	private final TimerHandleImpl handle;
	private final TimerInformation timerInfo;
	private final AbstractContainer container;
	/**
	 * Volatile, so a flag set by expire or cancelInternally on one thread is seen by checkValid on
	 * any other without locking.
	 */
	private volatile boolean cancelled;
	private volatile boolean expired;
	/**
	 * Stays null until setFuture runs; while it is null, cancelInternally has no scheduled run to
	 * stop.
	 */
	private volatile Future<?> future;

	public TimerImpl(TimerHandleImpl handle, TimerInformation timerInfo, AbstractContainer container) {
		this.handle = handle;
		this.timerInfo = timerInfo;
		this.container = container;
	}

	public Long getTimerId() {
		return handle.getTimerId();
	}

	public String getModuleId() {
		return handle.getModuleId();
	}

	public String getBeanName() {
		return handle.getBeanName();
	}

	public String getFullMethodName() {
		return handle.getFullMethodName();
	}

	public Serializable getEntityPrimaryKey() {
		return timerInfo.getEntityPrimaryKey();
	}

	public TimerHandleImpl getTimerHandleImpl() {
		return handle;
	}

	public TimerInformation getTimerInfo() {
		return timerInfo;
	}

	public AbstractContainer getContainer() {
		return container;
	}

	/**
	 * Skips checkValid, so it still answers after cancel or expiry; addTimers relies on it to
	 * leave cancelled timers out.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	void setFuture(Future<?> future) {
		this.future = future;
	}

	/**
	 * Marks the timer expired after its last firing and drops it from its container.
	 */
	void expire() {
		expired = true;
		container.removeTimerInstance(this);
	}

	/**
	 * Stops the timer without touching the database: the container is stopping or the stored
	 * handle is removed apart.
	 */
	public void cancelInternally() {
		cancelled = true;
		// The volatile field is read once, so the null check and the cancel use the same future
		// even if setFuture runs in between.
		Future<?> f = future;
		if (f != null) {
			// False leaves a firing that is already running uninterrupted and only stops later
			// runs.
			f.cancel(false);
		}
		container.removeTimerInstance(this);
	}

	private void checkValid() {
		if (cancelled || expired) {
			throw new NoSuchObjectLocalException("The timer " + handle.getTimerId() + " was cancelled or has expired.");
		}
	}

	public void cancel() throws EJBException {
		// Runs first, so a second cancel throws NoSuchObjectLocalException instead of deleting the
		// row twice.
		checkValid();
		cancelInternally();
		// Tests whether a row was stored, not whether the timer is persistent; a persistent timer
		// with no timer data source has no row to delete.
		if (handle.isPersistedToDatabase()) {
			EJBTimerExecutor.currentTimerExecutor().getTimerDatabaseManager().removeTimerHandleFromDatabase(handle);
		}
	}

	public long getTimeRemaining() throws EJBException {
		checkValid();
		// Clamps a past expiration to zero: a next expiration 1000 ms ago gives 0, not -1000.
		return Math.max(0, handle.getNextExpirationTime() - System.currentTimeMillis());
	}

	public Date getNextTimeout() throws EJBException {
		checkValid();
		return new Date(handle.getNextExpirationTime());
	}

	public ScheduleExpression getSchedule() throws EJBException {
		checkValid();
		if (handle.getScheduleExpression() == null) {
			throw new IllegalStateException("The timer is not a calendar timer.");
		}
		return handle.getScheduleExpression();
	}

	public boolean isPersistent() throws EJBException {
		checkValid();
		return timerInfo.isPersistent();
	}

	public boolean isCalendarTimer() throws EJBException {
		checkValid();
		return handle.getScheduleExpression() != null;
	}

	public Serializable getInfo() throws EJBException {
		checkValid();
		return timerInfo.getTimerConfig().getInfo();
	}

	public TimerHandle getHandle() throws EJBException {
		checkValid();
		// Decided by the TimerConfig's persistent flag, not by whether a row exists.
		if (!timerInfo.isPersistent()) {
			throw new IllegalStateException("A non-persistent timer has no handle.");
		}
		return handle;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TimerImpl && ((TimerImpl) o).handle.equals(handle);
	}

	@Override
	public int hashCode() {
		return handle.hashCode();
	}
}
