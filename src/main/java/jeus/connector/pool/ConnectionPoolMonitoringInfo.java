/*
 * Carries a pool's state as plain serializable fields filled through setters. A client gets values
 * fixed at the moment they were copied; nothing here reads a pool itself.
 */
package jeus.connector.pool;

import java.io.Serializable;

/**
 * A snapshot of a pool for management clients: its sizes, connection counts and state.
 */
public class ConnectionPoolMonitoringInfo implements Serializable {
	/**
	 * Kept fixed so both ends agree on the serialized form.
	 */
	private static final long serialVersionUID = -5321890264110743182L;

	private String poolId;
	private String jndiExportName;
	private int min;
	private int max;
	private int step;
	private int active;
	private int idle;
	private int disposable;
	private long resizingPeriod;
	private boolean waiting;
	private long waitingTime;
	private boolean working;
	private boolean initialized;

	public String getPoolId() {
		return poolId;
	}

	public void setPoolId(String poolId) {
		this.poolId = poolId;
	}

	public String getJndiExportName() {
		return jndiExportName;
	}

	public void setJndiExportName(String jndiExportName) {
		this.jndiExportName = jndiExportName;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getIdle() {
		return idle;
	}

	public void setIdle(int idle) {
		this.idle = idle;
	}

	public int getDisposable() {
		return disposable;
	}

	public void setDisposable(int disposable) {
		this.disposable = disposable;
	}

	public long getResizingPeriod() {
		return resizingPeriod;
	}

	public void setResizingPeriod(long resizingPeriod) {
		this.resizingPeriod = resizingPeriod;
	}

	public boolean isWaiting() {
		return waiting;
	}

	public void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}

	public long getWaitingTime() {
		return waitingTime;
	}

	public void setWaitingTime(long waitingTime) {
		this.waitingTime = waitingTime;
	}

	public boolean isWorking() {
		return working;
	}

	public void setWorking(boolean working) {
		this.working = working;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	@Override
	public String toString() {
		// Leaves out resizingPeriod, waiting, waitingTime and initialized. For pool p1 at jdbc/x
		// with min 2, max 30, step 1, 5 active, 3 idle, none disposable and working, it gives
		// "p1(jdbc/x) min=2 max=30 step=1 active=5 idle=3 disposable=0 working=true". A null name
		// prints as "null".
		return poolId + "(" + jndiExportName + ") min=" + min + " max=" + max + " step=" + step + " active="
				+ active + " idle=" + idle + " disposable=" + disposable + " working=" + working;
	}
}
