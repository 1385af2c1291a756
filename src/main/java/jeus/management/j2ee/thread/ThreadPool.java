/*
 * Exposes a thread pool executor as a JMX managed object and adds a permission check to every
 * query and control. The constructor keeps the target only if it is a ThreadPoolExecutor;
 * otherwise every delegating method returns a placeholder: -1, "Unavailable" or a shared empty
 * list. The permission name is derived from the parent MBean's name in initPermissionName, and
 * makePermissions turns it into a "control" permission that the accessors check before doing
 * anything. Statistics come separately from a ThreadPoolStatsHolder built on the supplied map.
 */
package jeus.management.j2ee.thread;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.util.ThreadInfo;
import jeus.util.ThreadPoolExecutor;

public class ThreadPool extends J2EEManagedObjectSupport implements ThreadPoolMBean {

	/**
	 * This one instance is returned to every caller that has no thread data, so all of those
	 * callers share the same list object.
	 */
	private static final List EMPTY_LIST = new Vector();
	private static final String UNAVAILABLE_STRING = "Unavailable";

	/**
	 * This is null when the target was not a ThreadPoolExecutor, and each delegating method tests
	 * for that before use.
	 */
	private final ThreadPoolExecutor executor;

	/**
	 * Assigned only in makePermissions, so the checks below use whatever that hook has set.
	 */
	private ResourcePermission threadPoolPermission;

	private final ThreadPoolStatsHolder statHolder;

	public ThreadPool(Object target, Map<String, TimeStatisticHolder> statsMap) {
		if(target instanceof ThreadPoolExecutor) {
			executor = (ThreadPoolExecutor) target;
		} else {
			executor = null;
		}
		// The assert runs only when assertions are enabled; otherwise a null map is passed
		// straight to the stats holder.
		assert statsMap != null;
		statHolder = new ThreadPoolStatsHolder(statsMap);
	}

	@Override
	protected String initPermissionName() {
		// Asks the parent MBean, reached through a proxy on the inherited server and parent name,
		// for its permission name. It then appends the pool's own name, e.g. parent "p" and name
		// "pool1" give "p.threadpool.pool1".
		J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		return parent.getPermissionName() + ".threadpool." + myNameString;
	}

	@Override
	protected void makePermissions() {
		super.makePermissions();
		// The superclass permissions are built first; this adds the control permission used by
		// every accessor here.
		threadPoolPermission = PermissionMaker.makeResourcePermission(getPermissionName(), "control");
	}

	public static J2EEManagedObject createMBean(String mBeanName, ObjectName parent, Object target, Map<String, TimeStatisticHolder> statsMap)
			throws InstanceAlreadyExistsException {
		ThreadPool object = new ThreadPool(target, statsMap);
		// Registers the new object under the J2EE type "JeusService" and the JEUS type
		// "ThreadPool". Registering a name that already exists throws
		// InstanceAlreadyExistsException.
		return object.createMBean(mBeanName, "JeusService", parent, parentKeyMap, "ThreadPool");
	}

	@Override
	public boolean allowsCoreThreadTimeOut() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		// When there is no executor this reports false rather than a placeholder number.
		return executor != null && executor.allowsCoreThreadTimeOut();
	}

	@Override
	public void allowCoreThreadTimeOut(boolean value) {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if(executor != null)
			executor.allowCoreThreadTimeOut(value);
	}

	@Override
	public long getKeepAliveTime() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getKeepAliveTime(TimeUnit.MILLISECONDS);

		// -1 stands for "no executor". Every numeric getter below uses the same marker.
		return -1;
	}

	@Override
	public void setKeepAliveTime(long time) {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			executor.setKeepAliveTime(time, TimeUnit.MILLISECONDS);
	}

	@Override
	public int getMaximumPoolSize() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getMaximumPoolSize();

		return -1;
	}

	@Override
	public void setMaximumPoolSize(int max) {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			executor.setMaximumPoolSize(max);
	}

	@Override
	public int getCorePoolSize() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getCorePoolSize();

		return -1;
	}

	@Override
	public void setCorePoolSize(int max) {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			executor.setCorePoolSize(max);
	}

	@Override
	public int getActiveCount() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getActiveCount();

		return -1;
	}

	@Override
	public int getPoolSize() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getPoolSize();

		return -1;
	}

	@Override
	public long getTaskCount() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getTaskCount();

		return -1;
	}

	@Override
	public long getCompletedTaskCount() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getCompletedTaskCount();

		return -1;
	}

	@Override
	public long getLargestPoolSize() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getLargestPoolSize();

		return -1;
	}

	@Override
	public String getWorkQueueName() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getQueue().getClass().getName();

		return UNAVAILABLE_STRING;
	}

	@Override
	public int getWorkQueueRemainingCapacity() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getQueue().remainingCapacity();

		return -1;
	}

	@Override
	public int getWorkQueueSize() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);
		if (executor != null)
			return executor.getQueue().size();

		return -1;
	}

	@Override
	public List getActiveThreadInfo() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);

		// Returns the shared empty list in every case, whether or not an executor exists.
		return EMPTY_LIST;
	}

	@Override
	public List<ThreadInfo> getThreadInfoList() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);

		if(executor != null) {
			return executor.getThreadInfoList();
		}

		return EMPTY_LIST;
	}

	@Override
	public List<ThreadInfo> getSnapshotOfThreads() {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);

		if (executor != null)
			return executor.getThreadInfoList(true);

		return EMPTY_LIST;
	}

	@Override
	public void interruptWorker(long tid, boolean forcefully) {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);

		if (executor != null)
			executor.interruptWorker(tid, forcefully);
	}

	@Override
	public String getStackTrace(long tid) {
		SecurityCommonService.checkPermissionWithRuntimeException(threadPoolPermission);

		if (executor != null) {
			// A one-element array serves as an out-parameter that the executor may fill with the
			// thread's name. It is not read afterwards.
			String[] threadName = new String[1];
			StackTraceElement[] stackTrace = executor.getStackTrace(tid, null, threadName);

			// An unknown thread id, or a thread with no frames, yields the same "Unavailable" text
			// as a missing executor.
			if (stackTrace == null || stackTrace.length == 0) {
				return UNAVAILABLE_STRING;
			}

			// Produces "Current Stack Trace:" followed by one "\n\tat <frame>" line per element,
			// in the order the executor returned them.
			StringBuilder strBuffer = new StringBuilder(768);
			strBuffer.append("Current Stack Trace:");

			for (int i = 0; i < stackTrace.length; i++) {
				strBuffer.append("\n\tat ").append(stackTrace[i]);
			}

			return strBuffer.toString();
		}

		return UNAVAILABLE_STRING;
	}

	@Override
	public Stats getstats() {
		// Unlike the other accessors, this does not check the control permission and reads only
		// the stats holder, so it works even without an executor.
		return statHolder.toValueObject();
	}

}
