/*
 * Drives the subclasses' readings. startService schedules sample on the ScheduledExecutor with no
 * initial delay and then every interval ms, and stopService cancels that schedule. The future
 * field is the only running state and is guarded by the instance lock, so start and stop are
 * serialized and a repeated start is ignored while a schedule exists.
 */
package jeus.server.service;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jeus.util.JeusException;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;

/**
 * Base of the services that read a system value at a fixed interval while they run. Each starts
 * on boot only when its jeus.server.*monitor.enabled property is set.
 */
public abstract class MonitorService implements JeusLifeCycleService {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.monitoring.systeminfo");

	private final long interval;
	private volatile boolean startOnBoot;
	private ScheduledFuture<?> future;

	protected MonitorService(boolean enabled, long interval) {
		this.startOnBoot = enabled;
		this.interval = interval;
	}

	/**
	 * Takes one reading.
	 */
	protected abstract void sample();

	public String getServiceName() {
		return getClass().getSimpleName();
	}

	public synchronized void startService() throws JeusException {
		if (future != null) {
			return;
		}
		future = ScheduledExecutor.getInstance().scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					sample();
				} catch (RuntimeException e) {
					// A runtime failure of one reading is logged with the service name and not
					// rethrown.
					logger.log(JeusMessage_Server._627_LEVEL, JeusMessage_Server._627, getServiceName(), e);
				}
			}
		}, 0, interval, TimeUnit.MILLISECONDS);
	}

	public synchronized void stopService() throws JeusException {
		if (future != null) {
			// cancel(false) lets a reading in progress finish, and clearing the field allows a
			// later start.
			future.cancel(false);
			future = null;
		}
	}

	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}
}
