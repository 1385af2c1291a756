/*
 * Base for EJB bean containers, holding a bean's identity, security settings, lifecycle status,
 * timer bookkeeping, remote export plumbing and statistics. The constructor moves status to
 * DEPLOYING, and subclasses fill in the postConstruct, preStartService, startService and
 * stopService hooks. Persistent timers are handled in two phases: preparePersistentTimers reads
 * stored timer handles during deployment and caches them, and startPersistentTimers later
 * schedules them, or persists and schedules the bean's calendar timers when nothing was cached.
 * Shutdown runs stop, which sets UNDEPLOYING and calls stopService, then destroy, which waits out
 * in-flight remote invocations and their transactions, runs undeploy and ends in UNDEPLOYED. A
 * static per-thread stack tracks the EJB context of the call in progress across all containers.
 */
package jeus.ejb.container;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.ejb.EJBException;
import javax.ejb.TimerConfig;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.TransactionManager;

import jeus.application.RequestCountInfo;
import jeus.corba.ClassLoaderServantManager;
import jeus.corba.ServerORBManager;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.ejb.BeanContainer;
import jeus.ejb.EJBDeploymentException;
import jeus.ejb.EJBEngine;
import jeus.ejb.EJBLoggers;
import jeus.ejb.EJBStatus;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.baseimpl.RemoteExporter;
import jeus.ejb.baseimpl.RemoteInvocationManager;
import jeus.ejb.bean.rmi.EJBServerInterceptor;
import jeus.ejb.client.LocalOptimizedObjectFactory;
import jeus.ejb.client.RemoteEJBHomeClientHandler;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.timer.EJBTimerExecutor;
import jeus.ejb.timer.IntervalDurationInterpretor;
import jeus.ejb.timer.ScheduleExpressionInterpretor;
import jeus.ejb.timer.TimerImpl;
import jeus.ejb.timer.TimerInformation;
import jeus.ejb.timer.persistent.BunchOfSerializableData;
import jeus.ejb.timer.persistent.EJBTimerDatabaseManager;
import jeus.ejb.timer.persistent.TimerHandleImpl;
import jeus.ejb.util.InstanceId;
import jeus.ejb.util.IsolatedStubWrapper;
import jeus.ejb.util.ThreadLocalStack;
import jeus.jndi.objectfactory.SerializableRefAddr;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.EJB;
import jeus.management.j2ee.EJBDelegate;
import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.RangeStatisticHolder;
import jeus.management.j2ee.statistics.StatisticListener;
import jeus.security.base.Subject;
import jeus.security.spi.SecurityInstaller;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.service.archive.ArchiveClassLoader;
import jeus.transaction.TxHelper;
import jeus.util.LeftTime;
import jeus.util.RemoteClassLoaderRepository;
import jeus.util.Serializer;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB3;
import jeus.util.message.JeusMessage_EJB4;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public abstract class AbstractContainer implements BeanContainer, StatisticListener {
	protected static final JeusLogger logger = EJBLoggers.logger;

	/**
	 * Timer-specific logger, used when stored timer data cannot be deserialized.
	 */
	protected static final JeusLogger timerLogger = (JeusLogger) JeusLogger.getLogger("jeus.ejb.timer");

	public static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

	/**
	 * Shared by every container and kept per thread; pushEJBContext and popEJBContext must be
	 * paired so getCurrentEJBContext sees the innermost call's context.
	 */
	protected static ThreadLocalStack<EJBContextImpl> contexts = new ThreadLocalStack<EJBContextImpl>();

	/**
	 * Counts remote invocations in flight; destroy and waitUntilEjbRequestDone wait for it to
	 * drain, and getActiveThreadRatio divides its active count by the pool maximum.
	 */
	protected final RemoteInvocationManagerImpl remoteInvocationManager;

	/**
	 * Transactions tied to this container's calls; during shutdown they are waited on only after
	 * remote invocations have drained.
	 */
	protected final TransactionAssociationManager associatedTransactionManager = new TransactionAssociationManager();

	private EJBServerInterceptor ejbServerInterceptor;

	/**
	 * Moved only by startAccess/endAccess (via inc/decActiveThreadCount), independent of the
	 * remote invocation manager's own count.
	 */
	private final AtomicInteger activeThreadCounter = new AtomicInteger();

	public static final TransactionManager txManager = TxHelper.getTransactionManager();
	
	protected EJBEngine engine = EJBEngine.getDefaultEngine();
	protected final BeanInfo beanInfo;
	protected final String applicationName;

	protected final String moduleName;
	protected final String moduleId;

	protected final String beanName;
	protected final String ejbId;

	protected final ArchiveClassLoader loader;

	protected Class<?> beanClass;

	protected boolean isLocalInvocationOptimized;
	protected boolean isWebserviceConsumer;
	protected final boolean isUseAccessControl;
	protected final String securityPolicyID;
	protected final String securityDomainName;
	protected Subject runAsSubject;

	/**
	 * Left for subclasses to set; a non-null value is what makes isTimedObject true and
	 * getTimeoutMethod return it.
	 */
	protected Method ejbTimeoutMethod;
	protected EJBTimerExecutor timerExecutor = EJBTimerExecutor.currentTimerExecutor();
	/**
	 * Ids of the timers this container registered with the shared executor, split by persistence
	 * so they can be looked up with the matching executor getter; concurrent sets allow iteration
	 * while timers are added or removed.
	 */
	private Set<Long> persistentTimerIdSet = new ConcurrentSkipListSet<Long>();
	private Set<Long> nonpersistentTimerIdSet = new ConcurrentSkipListSet<Long>();
	/**
	 * Timers restored from the database by preparePersistentTimers and held here until
	 * startPersistentTimers schedules them and clears the map.
	 */
	private Map<TimerHandleImpl, TimerInformation> persistedTimerInfoList = new HashMap<TimerHandleImpl, TimerInformation>();

	protected boolean isClustered;
	public boolean exportIIOP;
	public org.omg.CORBA.Object ejbPOA;
	protected Class ejbObjectImplIIOPClass;
	protected boolean isHttpInvocation;

	protected String httpContext;
	protected int httpPort;
	protected int exportPort;
	protected String exportName;

	protected String localExportName;

	protected RMIExporter rmiExporter;

	/**
	 * Lifecycle state: PREDEPLOYMENT, then DEPLOYING in the constructor, UNDEPLOYING in stop and
	 * UNDEPLOYED in destroy; suspend and resume switch between SUSPENDED and RUNNING.
	 */
	protected final AtomicReference<EJBStatus> status = new AtomicReference<EJBStatus>(EJBStatus.PREDEPLOYMENT);
	protected final boolean forcedShutdown = false;

	protected Object statSync = new Object();
	protected long numRequest = 0;

	/**
	 * IIOP remote objects keyed by instance id, filled and read through addRemoteObject,
	 * removeRemoteObject and getRemoteObject.
	 */
	private Map<InstanceId, Remote> iiopRemoteObjects = new HashMap<InstanceId, Remote>();

	/**
	 * Statistic holders; setBeanModel attaches only create, remove, request, committed,
	 * rolled-back and timeout-rolled-back counts to the MBean.
	 */
	protected CountStatisticHolder createCount =
			new CountStatisticHolder("create", "CreateCount", "times", "the number of times the bean's create method was called"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected CountStatisticHolder removeCount =
			new CountStatisticHolder("remove", "RemoveCount", "times", "the number of times the bean's remove method was called"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected RangeStatisticHolder passivatedBeanCount =
			new RangeStatisticHolder("passivated-bean", "PassiveCount", "bean", "the number of beans that are in the passivated state"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected RangeStatisticHolder totalEJBBeanCount =
			new RangeStatisticHolder("total-bean", "TotalEJBBeanCount", "bean", "the number of bean instances made by object pool"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected RangeStatisticHolder activeEJBBeanCount =
			new RangeStatisticHolder("active-bean", "ActiveEJBBeanCount", "bean", "the number of bean instances is active, not in the object pool"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected CountStatisticHolder autoRemovedEJBObjectCount =
			new CountStatisticHolder("timed-obj", "AutoRemovedEJBObjectCount", "object", "the number of EJB object instances removed by disconnect timeout"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected RangeStatisticHolder totalEJBObjectCount =
			new RangeStatisticHolder("total-obj", "TotalEJBObjectCount", "object", "the number of EJB object instances made by object pool"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected RangeStatisticHolder activeEJBObjectCount =
			new RangeStatisticHolder("active-obj", "ActiveEJBObjectCount", "object", "the number of EJB object instances activated, not in the object pool"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected RangeStatisticHolder totalThreadCount =
			new RangeStatisticHolder("total-remote-thread", "TotalThreadCount", "thread", "the number of remote thread can be allowed for the ejb bean in the setting"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected RangeStatisticHolder activeThreadCount =
			new RangeStatisticHolder("active-thread", "ActiveThreadCount", "thread", "the number of thread processing requests"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected CountStatisticHolder requestCount =
			new CountStatisticHolder("request", "RequestCount", "request", "the number of request arrived"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected CountStatisticHolder committedCount =
			new CountStatisticHolder("comitted", "CommittedCount", "transaction", "the number of committed transactions"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected CountStatisticHolder rolledbackCount =
			new CountStatisticHolder("rolledback", "RolledbackCount", "transaction", "the number of rolled-back transactions"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	protected CountStatisticHolder timeoutRolledbackCount =
			new CountStatisticHolder("timed-rb", "TimeoutRolledbackCount", "transaction", "the number of rolled-back transactions"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	protected EJBDelegate representativeMBean = null;
	protected EJB realMBean = null;
	private boolean isCreated = false;

	protected RequestCountInfo requestCountInfo;

	/**
	 * Derives every identifier from beanInfo; for moduleId "m1" and bean "Cart" the EJB id becomes
	 * "m1/Cart", and a null securityDomain falls back to the installer's default domain.
	 */
	protected AbstractContainer(BeanInfo beanInfo, ArchiveClassLoader loader, String securityDomain) {
		assert beanInfo != null;
		assert loader != null;
		// Status is marked DEPLOYING before any field is read from beanInfo, so a failure during
		// construction leaves the container in that state.
		status.set(EJBStatus.DEPLOYING);

		this.beanInfo = beanInfo;
		this.loader = loader;

		ModuleDeployer module = beanInfo.getModuleInfo().getEjbModuleDeployer();
		// Only modules packaged in an EAR get an application name; a standalone module keeps null.
		if(module.isBelongToEAR()) {
			this.applicationName = module.getEARDeployer().getApplicationName();
		} else {
			this.applicationName = null;
		}
		
		this.moduleName   = beanInfo.getModuleInfo().getEjbModuleDeployer().getModuleName();
		this.moduleId = beanInfo.getModuleInfo().getModuleId();
		this.beanName     = beanInfo.getBeanName();
		this.ejbId        = createEJBId(moduleId, beanName);

		this.isLocalInvocationOptimized = beanInfo.isLocalInvocationOptimized();

		securityPolicyID = beanInfo.getSecurityPolicyID();
		isUseAccessControl = beanInfo.isUseAccessControl();
		if (securityDomain == null){
			securityDomainName = SecurityInstaller.getDefaultDomainName();
		} else {
			securityDomainName = securityDomain;
		}
		
		// The invocation manager is sized by the bean's thread pool maximum, the same figure used
		// as the denominator in getActiveThreadRatio.
		this.remoteInvocationManager = new RemoteInvocationManagerImpl(this, beanInfo.getThreadPoolMax());
	}

	/**
	 * No-op default so subclasses override only the lifecycle steps they need; startService here
	 * only logs that the bean started.
	 */
	protected void postConstruct() throws EJBDeploymentException {
	}

	protected void preStartService() throws ContainerException {
	}

	protected void startService() throws ContainerException {
		logger.log(JeusMessage_EJB4._3006_LEVEL, JeusMessage_EJB4._3006, moduleId, beanName);
	}

	public final EJBEngine getEngine() {
		return engine;
	}
	
	@Override
	public final String getModuleId() {
		return moduleId;
	}

	@Override
	public final String getBeanName() {
		return beanName;
	}

	@Override
	public final String getEJBId() {
		return ejbId;
	}

	@Override
	public final BeanInfo getBeanInfo() {
		return beanInfo;
	}

	public final boolean isLocalInvocationOptimized() {
		return isLocalInvocationOptimized;
	}

	@Override
	public final String getSecurityDomain(){
		return securityDomainName;
	}

	@Override
	public final Subject getRunAsSubject() {
		return runAsSubject;
	}

	@Override
	public final String getSecurityPolicyID(){
		return securityPolicyID;
	}

	@Override
	public final boolean isWebserviceConsumer(){
		return isWebserviceConsumer;
	}

	public final void setIsWebserviceConsumer(boolean flag) {
		this.isWebserviceConsumer = flag;
	}

	public final ClassLoader getClassLoader() {
		return loader;
	}

	@Override
	public boolean isTimedObject() {
		return ejbTimeoutMethod != null;
	}

	@Override
	public boolean hasScheduledMethods() {
		// True when the bean metadata lists at least one scheduled (calendar) method, which
		// together with isTimedObject decides whether persistent timers are handled.
		return !beanInfo.getAllScheduledMethods().isEmpty();
	}

	@Override
	public final EJBStatus getStatus() {
		return status.get();
	}

	@Override
	public final boolean isRunning() {
		return getStatus() == EJBStatus.RUNNING;
	}

	public final boolean isSuspended() {
		return getStatus() == EJBStatus.SUSPENDED;
	}

	public final boolean isUndeployed() {
		return getStatus() == EJBStatus.UNDEPLOYED;
	}

	/**
	 * Must be paired with endAccess, for example in a finally block, or the active thread counter
	 * drifts upward.
	 */
	public void startAccess() {
		incActiveThreadCount();
	}

	public void endAccess() {
		decActiveThreadCount();
	}

	@Override
	public void addTimerInstance(TimerImpl timerImpl) {
		timerExecutor.addTimerInstance(timerImpl);
		if (timerImpl.getTimerInfo().isPersistent()) {
			persistentTimerIdSet.add(timerImpl.getTimerId());
		} else {
			nonpersistentTimerIdSet.add(timerImpl.getTimerId());
		}
	}

	@Override
	public void removeTimerInstance(TimerImpl timerImpl) {
		timerExecutor.removeTimerInstance(timerImpl);
		if (timerImpl.getTimerInfo().isPersistent()) {
			persistentTimerIdSet.remove(timerImpl.getTimerId());
		} else {
			nonpersistentTimerIdSet.remove(timerImpl.getTimerId());
		}
	}

	/**
	 * Cancels every in-memory timer of this container, skipping ids the executor no longer knows
	 * and timers already cancelled, then empties both id sets; database rows are left for undeploy
	 * to decide on.
	 */
	protected void stopAllActiveTimers() {
		for (Long timerId : persistentTimerIdSet) {
			TimerImpl timerImpl = timerExecutor.getPersistentTimer(timerId);
			if (timerImpl != null && !timerImpl.isCancelled()) {
				timerImpl.cancelInternally();
			}
		}
		persistentTimerIdSet.clear();

		for (Long timerId : nonpersistentTimerIdSet) {
			TimerImpl timerImpl = timerExecutor.getNonpersistentTimer(timerId);
			if (timerImpl != null && !timerImpl.isCancelled()) {
				timerImpl.cancelInternally();
			}
		}
		nonpersistentTimerIdSet.clear();
	}

	/**
	 * Cancels the persistent timers bound to one entity primary key and deletes a timer's database
	 * row only if its handle was already persisted; a null key matches nothing and returns at
	 * once, and non-persistent timers are not examined.
	 */
	protected void removeActiveTimersOf(Object entityPrimaryKey) {
		if (entityPrimaryKey == null)
			return;

		EJBTimerDatabaseManager timerDBManager = timerExecutor.getTimerDatabaseManager();
		for (Long timerId : persistentTimerIdSet) {
			TimerImpl timerImpl = timerExecutor.getPersistentTimer(timerId);
			if (timerImpl != null && timerImpl.getEntityPrimaryKey() != null &&
					entityPrimaryKey.equals(timerImpl.getEntityPrimaryKey())) {
				timerImpl.cancelInternally();
				if (timerImpl.getTimerHandleImpl().isPersistedToDatabase()) {
					timerDBManager.removeTimerHandleFromDatabase(timerImpl.getTimerHandleImpl());
				}
			}
		}
	}

	/**
	 * Deletes every stored handle the database manager lists for this module and bean, continuing
	 * past individual failures, then logs and throws a single EJBException if any deletion failed.
	 */
	private void removePersistentTimers() throws EJBException {
		EJBTimerDatabaseManager timerDBManager = timerExecutor.getTimerDatabaseManager();
		boolean failed = false;

		// The rows are looked up by module id and bean name, so timers created under another bean
		// in the same module are not touched.
		List<TimerHandleImpl> toBeRemoved =
				timerDBManager.getOwnedTimerHandleListByBean(getModuleId(), getBeanName());
		for (TimerHandleImpl timerHandle : toBeRemoved) {
			if (!timerDBManager.removeTimerHandleFromDatabase(timerHandle)) {
				failed = true;
			}
		}
		if (failed) {
			logger.log(JeusMessage_EJB4._3007_LEVEL, JeusMessage_EJB4._3007, moduleId, beanName);
			throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB4._3007,
					moduleId, beanName));
		}
	}

	/**
	 * Resolves each recorded id through the executor and drops ids it no longer holds, returning a
	 * fresh set the caller may change.
	 */
	@Override
	public Collection<TimerImpl> getAllPersistentTimers() {
		HashSet<TimerImpl> timers = new HashSet<TimerImpl>();
		for (Long timerId : persistentTimerIdSet) {
			TimerImpl timerImpl = timerExecutor.getPersistentTimer(timerId);
			if (timerImpl != null)
				timers.add(timerImpl);
		}
		return timers;
	}

	@Override
	public Collection<TimerImpl> getAllNonpersistentTimers() {
		HashSet<TimerImpl> timers = new HashSet<TimerImpl>();
		for (Long timerId : nonpersistentTimerIdSet) {
			TimerImpl timerImpl = timerExecutor.getNonpersistentTimer(timerId);
			if (timerImpl != null)
				timers.add(timerImpl);
		}
		return timers;
	}

	@Override
	public Method getTimeoutMethod() {
		if (isTimedObject())
			return ejbTimeoutMethod;
		return null;
	}

	/**
	 * Deployment-time restore: does nothing without persistent timer support or when the bean has
	 * neither a timeout method nor scheduled methods. When the deployment context reports a
	 * changed application, all stored timers are deleted instead of restored. Any exception is
	 * wrapped in EJBDeploymentException.
	 */
	protected void preparePersistentTimers() throws EJBDeploymentException {
		if (!EJBTimerExecutor.supportPersistentService()) {
			return;
		}

		if (!isTimedObject() && !hasScheduledMethods())
			return;

		try {
			EJBTimerDatabaseManager timerDBManager = timerExecutor.getTimerDatabaseManager();
			List<TimerHandleImpl> timerHandleList = timerDBManager.getOwnedTimerHandleListByBean(
					beanInfo.getModuleId(), beanInfo.getBeanName());

			if (timerHandleList == null || timerHandleList.isEmpty()) {
				return;
			}

			DeploymentContext dc = DeploymentContext.currentContext();
			if (dc != null && dc.isApplicationChanged()) {
				removePersistentTimers();
				return;
			}

			List<TimerHandleImpl> toBeRemoved = new ArrayList<TimerHandleImpl>();

			// TimerInformation 객체를 만들어서 메모리에 캐시한다
			for (TimerHandleImpl timerHandle : timerHandleList) {
				TimerInformation timerInfo = getTimerInformationFrom(timerHandle);

				// A handle that cannot be rebuilt into timer information is deleted after the loop
				// instead of being cached.
				if (timerInfo == null) {
					toBeRemoved.add(timerHandle);
					continue;
				}

				// Marks the handle as stored and persistent, matching the database row it was read
				// from.
				timerHandle.setPersisted(true);
				timerHandle.setPersistent(true);

				// 부팅중 start 메소드까지 실행되어야 하므로 여기서 schedule까지 하지 않고
				// 그 정보만 가지고 있다가 start 메소드 실행되면 진행한다
				persistedTimerInfoList.put(timerHandle, timerInfo);
			}

			// Stale handles are deleted in a second pass, after every usable handle has been
			// cached.
			for (TimerHandleImpl timerHandle : toBeRemoved) {
				timerDBManager.removeTimerHandleFromDatabase(timerHandle);
			}
		} catch (Exception e) {
			throw new EJBDeploymentException(JeusMessageBundles.getMessage(JeusMessage_EJB4._3011,
					moduleId, beanName), e);
		}
	}

	/**
	 * Two paths. With nothing cached from the database, a handle is created for each persistent
	 * calendar timer in the bean metadata, all are persisted in one batch and committed, and the
	 * timers are scheduled. Otherwise the cached handles are scheduled and the cache is cleared.
	 */
	protected void startPersistentTimers() throws ContainerException {
		if (!isTimedObject() && !hasScheduledMethods())
			return;

		if (persistedTimerInfoList.isEmpty()) {
			EJBTimerDatabaseManager timerDatabaseManager = timerExecutor.getTimerDatabaseManager();
			EJBTimerDatabaseManager.BatchPersistContext context = timerDatabaseManager.getBatchPersistContext();
			Map<TimerInformation, TimerHandleImpl> toBeStartedList =
					new HashMap<TimerInformation, TimerHandleImpl>();
			// Set only after every handle was persisted; a failure inside commit itself therefore
			// skips the rollback.
			boolean readyToCallCommit = false;
			try {
				for (TimerInformation timerInfo : beanInfo.getAllCalendarTimerInformations()) {
					if (!timerInfo.isPersistent()) {
						continue;
					}

					try {
						TimerHandleImpl timerHandleImpl = timerExecutor.createTimerHandleImpl(timerInfo, this);
						context.persistTimerHandle(timerHandleImpl);
						toBeStartedList.put(timerInfo, timerHandleImpl);
					} catch (EJBException e) {
						throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_EJB4._3012, moduleId, beanName), e);
					}
				}
				readyToCallCommit = true;
				context.commit();							
			} catch (Throwable th) {
				// A ContainerException from rollback is swallowed so the original failure is the
				// one reported.
				try {
					if (!readyToCallCommit) {
						context.rollback();
					}
				} catch (ContainerException e) {
				}

				// Container failures propagate unchanged; any other Throwable is wrapped with the
				// same message used for per-timer failures.
				if (th instanceof ContainerException) {
					throw (ContainerException)th;
				}

				throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_EJB4._3012, moduleId, beanName), th);
			} finally {
				// The batch context is closed on every path, after commit or rollback.
				context.close();
			}
			
			// Scheduling happens only after the batch committed, so no timer runs for a row that
			// was not stored.
			for (TimerInformation timerInfo : toBeStartedList.keySet()) {
				TimerImpl timerImpl =
					timerExecutor.createTimerInstanceOnly(toBeStartedList.get(timerInfo), timerInfo, this);
				timerExecutor.scheduleTimerWorker(timerImpl, timerImpl.getTimerInfo().getInitialExpirationTime());
			}
		} else {
			for (TimerHandleImpl timerHandle : persistedTimerInfoList.keySet()) {
				TimerInformation timerInfo = persistedTimerInfoList.get(timerHandle);
				TimerImpl timerImpl;

				try {
					timerImpl = timerExecutor.createTimerInstanceOnly(timerHandle, timerInfo, this);
				} catch (EJBException e) {
					// A handle whose timer instance cannot be created is skipped so the remaining
					// restored timers still start.
					continue;
				}
				timerExecutor.scheduleTimerWorker(timerImpl, timerInfo.getInitialExpirationTime());
			}
			// Cleared after scheduling, so a later call finds the cache empty and takes the
			// calendar-timer path.
			persistedTimerInfoList.clear();
		}
	}

	@Override
	public TimerInformation getTimerInformationFrom(TimerHandleImpl timerHandle) {

		if (timerHandle.getNextExpirationTime() == 0) {
			return null;
		}
		
		TimerInformation timerInfo = null;
		Serializer dataDeserializer = new Serializer();
		Method callbackMethod = 
			getBeanInfo().getTimeoutCallbackMethodTable().get(timerHandle.getFullMethodName());
		
		/** callback method is not found */
		if (callbackMethod == null)
			return null;

		if (timerHandle.getScheduleExpression() != null) {
			BunchOfSerializableData info = timerHandle.getSerializableData();
			// A user info that fails to deserialize is only logged and becomes null, so the timer
			// still survives.
			Serializable userInfo = deserializeUserInfo(dataDeserializer, info.getUserInfo());
			// The second TimerConfig argument marks the restored timer as persistent.
			TimerConfig timerConfig = new TimerConfig(userInfo, true);
			Date initialExpiriationTime = calculateInitialExpiration(timerHandle);
			
			timerInfo = new TimerInformation(callbackMethod, timerConfig,
					new ScheduleExpressionInterpretor(timerHandle.getScheduleExpression()),
					initialExpiriationTime);
		} else {
			BunchOfSerializableData info = timerHandle.getSerializableData();
			Serializable userInfo = deserializeUserInfo(dataDeserializer, info.getUserInfo());
			Serializable primaryKey = null;

			try{
				primaryKey = deserializeEntityPrimaryKey(dataDeserializer, info.getPrimaryKey());
			} catch (Exception e){
				timerLogger.log(JeusMessage_EJB4._3010_LEVEL, JeusMessage_EJB4._3010, moduleId, beanName, e);
				return null;
			}
			TimerConfig timerConfig = new TimerConfig(userInfo, true);
			Date initialExpirationTime = calculateInitialExpiration(timerHandle);
			
			timerInfo = new TimerInformation(callbackMethod, timerConfig, 
					new IntervalDurationInterpretor(timerHandle.getIntervalDuration()), 
					initialExpirationTime, primaryKey);
		}
		return timerInfo;
	}

	/**
	 * An overdue timer gets an expiration 0 to 4 ms from now (nextInt(5)); for example, a timer
	 * due 1,000 ms ago with current time T fires at T plus a random 0 to 4 ms, which spreads
	 * overdue timers slightly apart. A future time is kept as stored.
	 */
	private Date calculateInitialExpiration(TimerHandleImpl timerHandle) {
		Date initialExpiriationTime;
		long currentTime = System.currentTimeMillis();
		
		if (timerHandle.getNextExpirationTime() < currentTime) {
			// 완전히 지난 Timer이면 바로 실행될 수 있도록 5밀리초 내에 아주 가까운 미래의
			// 시간을 initial expiration으로 설정해 준다
			int randomizedInterval = new Random().nextInt(5);
			initialExpiriationTime = new Date(currentTime + randomizedInterval);
		} else {
			initialExpiriationTime = new Date(timerHandle.getNextExpirationTime());
		}
		return initialExpiriationTime;
	}

	/**
	 * Null bytes give null user info, and a deserialization failure is logged and also gives null,
	 * so callers never see the exception.
	 */
	private Serializable deserializeUserInfo(Serializer dataDeserializer, byte [] data) {
		Serializable userInfo = null;
		if (data != null) {
			try {
				// Deserialized with the bean's archive class loader so that application-defined
				// user info classes resolve.
				userInfo = (Serializable) dataDeserializer.deserialize(data, getClassLoader());
			} catch (Exception e) {
				timerLogger.log(JeusMessage_EJB4._3008_LEVEL, JeusMessage_EJB4._3008,
						moduleId, beanName, e);
			}
		}
		return userInfo;
	}

	/**
	 * Unlike user info, failures propagate so the caller can drop a timer whose entity key is
	 * unusable.
	 */
	private Serializable deserializeEntityPrimaryKey(Serializer dataDeserializer, byte [] data)
		throws ClassNotFoundException, IOException {
		Serializable primaryKey = null;

		if (data != null) {
			primaryKey = (Serializable) dataDeserializer.deserialize(data, getClassLoader());
		}
		return primaryKey;
	}

	/**
	 * Creates every non-persistent calendar timer from bean metadata through the current executor;
	 * nothing is written to the database.
	 */
	protected void startNonpersistentTimers() throws EJBException {
		EJBTimerExecutor timerExecutor = EJBTimerExecutor.currentTimerExecutor();
		for (TimerInformation timerInfo : beanInfo.getAllCalendarTimerInformations()) {
			if (!timerInfo.isPersistent()) {
				timerExecutor.createTimer(timerInfo, this);
			}
		}
	}

	public void setBeanModel(EJB mbean) {
		mbean.setStatistic(createCount);
		mbean.setStatistic(removeCount);
		mbean.setStatistic(requestCount);
		mbean.setStatistic(committedCount);
		mbean.setStatistic(rolledbackCount);
		mbean.setStatistic(timeoutRolledbackCount);
		mbean.setStatisticListener(this);
	}

	/**
	 * Joins with "/", e.g. ("m1", "Cart") gives "m1/Cart".
	 */
	public static String createEJBId(String moduleName, String beanName) {
		return moduleName + "/" + beanName; //$NON-NLS-1$
	}

	/**
	 * Splits at the first "/": "m1/Cart" gives ["m1", "Cart"] and "a/b/c" gives ["a", "b/c"]; an
	 * id with no slash raises IllegalArgumentException.
	 */
	public static String[] getModuleNameAndBeanNameFromEJBId(String ejbId) {
		int i = ejbId.indexOf("/"); //$NON-NLS-1$

		if (i == -1)
			throw new IllegalArgumentException("Invalid EJB ID value: " + ejbId); //$NON-NLS-1$

		String[] values = new String[2];
		values[0] = ejbId.substring(0, i);
		values[1] = ejbId.substring(i + 1, ejbId.length());
		return values;
	}

	/**
	 * Builds the JNDI Reference bound for a bean view. With dynamic proxies for EJB 2 and a remote
	 * home handler present, LocalOptimizedObjectFactory resolves it from the handler; otherwise an
	 * IsolatedReference carries the wrapped stub and the interface name for IsolatedStubFactory.
	 * The class name is the runtime class of implOrStub, and no factory location is given.
	 */
	protected Object getReference(String interfaceName, Object implOrStub, RemoteEJBHomeClientHandler remoteEjbHomeCH) throws Exception {
		String className = implOrStub.getClass().getName();
		String factoryLocation = null;
		Reference ref;		
		if(beanInfo.useDynamicProxyForEJB2() && remoteEjbHomeCH != null) {
			String factory   = LocalOptimizedObjectFactory.class.getName();			
			ref = new Reference(className,factory,factoryLocation);
			ref.add(new SerializableRefAddr("home_handler",remoteEjbHomeCH));
		} else {
			String factory   = IsolatedStubFactory.class.getName();
			ref = new IsolatedReference(className, factory, factoryLocation);
			ref.add(new SerializableRefAddr("stub_object", new IsolatedStubWrapper(implOrStub)));
			ref.add(new StringRefAddr("interface_name", interfaceName));
		}
		return ref;
	}

	/**
	 * IIOP requests are recognised only by the current thread's name prefix, so a call handed off
	 * to a differently named thread reports false.
	 */
	public static boolean isIIOP() {
		return Thread.currentThread().getName().startsWith("jeus.corba.iiop_");
	}

	@Override
	public boolean isClustered() {
		return isClustered;
	}

	/**
	 * Unlike export and unexport, which only assert, this fails with an explicit exception when no
	 * exporter was set.
	 */
	public RemoteExporter getRemoteExporter() throws IllegalStateException {
		if (rmiExporter == null)
			throw new IllegalStateException(
					"There is no remote exporter - bug?");
		return rmiExporter;
	}

	public Remote export(Remote obj) throws RemoteException {
		assert rmiExporter != null;
		return rmiExporter.export(obj);
	}

	public void unexport(Remote obj, boolean force) throws NoSuchObjectException {
		assert rmiExporter != null;
		rmiExporter.unexport(obj, force);
	}

	public RemoteInvocationManager getRemoteInvocationManager() {
		return remoteInvocationManager;
	}

	public TransactionAssociationManager getAssociatedTransactionManager() {
		return associatedTransactionManager;
	}

	/**
	 * Created on the first call and reused afterwards.
	 */
	public EJBServerInterceptor getEjbServerInterceptor() {
		if (ejbServerInterceptor == null)
			ejbServerInterceptor = new EJBServerInterceptor(this);
		return ejbServerInterceptor;
	}

	/**
	 * Cancels all in-memory timers first; stored persistent timers are deleted only when the
	 * undeployment was requested by a user, so other undeployments keep them for the next start.
	 * Errors are logged rather than thrown so that the class loader repository entry is still
	 * removed.
	 */
	protected void undeploy() {
		stopAllActiveTimers();
		if (EJBTimerExecutor.supportPersistentService() &&
				(isTimedObject() || hasScheduledMethods())) {
			try {
				DeploymentContext dc = DeploymentContext.currentContext();
				if (dc != null && dc.isUndeploymentByUserRequest()) {
					removePersistentTimers();
				}
			} catch (Throwable th) {
			    logger.log(JeusMessage_EJB4._3007_LEVEL, JeusMessage_EJB4._3007, moduleId, beanName, th);
			}
		}
		RemoteClassLoaderRepository.removeRemoteClassLoaderRepository(getClassLoader());
	}

	public void incActiveThreadCount() {
		activeThreadCounter.incrementAndGet();
	}

	public void decActiveThreadCount() {
		activeThreadCounter.decrementAndGet();
	}

	protected int getActiveThreadNum() {
		return activeThreadCounter.get();
	}

	/**
	 * Uses the remote invocation manager's active count, not activeThreadCounter; for example 5
	 * active with a pool maximum of 20 gives 0.25, and a maximum of 0 gives 0 instead of dividing
	 * by zero.
	 */
	@Override
	public float getActiveThreadRatio() {
		int total = beanInfo.getThreadPoolMax();
		if (total == 0) {
			return 0f;
		}
		return (float)remoteInvocationManager.getActiveCount()/total;
	}

	@Override
	public void suspend() {
		// -- EJB SUSPENDING
		status.set(EJBStatus.SUSPENDING);
		logger.log(JeusMessage_EJB4._3004_LEVEL, JeusMessage_EJB4._3004, moduleId, beanName);
		status.set(EJBStatus.SUSPENDED);
	}

	@Override
	public void resume() {
		// -- EJB RESUMING
		status.set(EJBStatus.RESUMING);
		logger.log(JeusMessage_EJB4._3005_LEVEL, JeusMessage_EJB4._3005, moduleId, beanName);
		status.set(EJBStatus.RUNNING);
	}

	public void increaseRequestCount() {
		requestCountInfo.increaseRequestCount();
	}

	public void decreaseRequestCount() {
		requestCountInfo.decreaseRequestCount();
	}

	@Override
	public void checkRequestCount(long gracefulTimeMillis) {
	}

	// -- EJB STOPPING
	@Override
	public final void stop(long gracefulTimeMillis) {
		// Once the status reads UNDEPLOYING or UNDEPLOYED, further calls return without running
		// stopService again.
		if (status.get() == EJBStatus.UNDEPLOYING ||
				status.get() == EJBStatus.UNDEPLOYED) {
			return;
		}
		
		status.set(EJBStatus.UNDEPLOYING);
		stopService(gracefulTimeMillis);
	}

	protected void stopService(long gracefulTimeMillis) {
	}

	@Override
	public final void destroy(long gracePeriodInMillis) {
		if (status.get() == EJBStatus.UNDEPLOYED) {
			return;
		}

		if (gracePeriodInMillis > 0) {
			try {
				LeftTime leftTime = new LeftTime(gracePeriodInMillis);
				logger.log(JeusMessage_EJB4._3063_LEVEL, JeusMessage_EJB4._3063, moduleId, beanName, gracePeriodInMillis);

				if (remoteInvocationManager.waitUntilEmpty(leftTime.leftTime())) {
					leftTime.check();
					logger.log(JeusMessage_EJB4._3064_LEVEL, JeusMessage_EJB4._3064, moduleId, beanName);
					if (!associatedTransactionManager.waitUntilEmpty(leftTime.leftTime())) {
						logger.log(JeusMessage_EJB4._3065_LEVEL, JeusMessage_EJB4._3065, moduleId, beanName);
					}
				} else {
					logger.log(JeusMessage_EJB4._3066_LEVEL, JeusMessage_EJB4._3066, moduleId, beanName);
				} 
			} catch (InterruptedException e) {
				logger.log(JeusMessage_EJB4._3067_LEVEL, JeusMessage_EJB4._3067, moduleId, beanName);
			}
		}

		logger.log(JeusMessage_EJB4._3068_LEVEL, JeusMessage_EJB4._3068, moduleId, beanName);

		try {
			undeploy();

		} catch (Throwable ex) {
			logger.log(JeusMessage_EJB4._3069_LEVEL, JeusMessage_EJB4._3069, moduleId, beanName, ex);
		} finally {
			status.set(EJBStatus.UNDEPLOYED);
		}
	}

	@Override
	public final void waitUntilEjbRequestDone(long remainedTimeout) {
		if (remainedTimeout > 0) {
			try {
				LeftTime leftTime = new LeftTime(remainedTimeout);
				if (remoteInvocationManager.waitUntilEmpty(leftTime.leftTime())) {
					leftTime.check();
					if (!associatedTransactionManager.waitUntilEmpty(leftTime.leftTime())) {
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void passivate(long timeStamp) throws ContainerException {
	}

	/**
	 * Appends to this thread's stack; popEJBContext removes the last entry, and
	 * LinkedList.removeLast throws NoSuchElementException on an empty stack, so pops must match
	 * pushes.
	 */
	public static void pushEJBContext(EJBContextImpl context) {
		contexts.get().add(context);
	}

	public static void popEJBContext() {
		contexts.get().removeLast();
	}

	/**
	 * Returns the most recently pushed context, or null when this thread has none.
	 */
	public static EJBContextImpl getCurrentEJBContext() {
		LinkedList<EJBContextImpl> list = contexts.get();
		if (list.size() == 0) {
			return null;
		} else {
			return list.getLast();
		}
	}

	@Override
	public EJBModuleDeployer getModuleDeployer() {
		return beanInfo.getModuleInfo().getEjbModuleDeployer();
	}

	public void addRemoteObject(InstanceId id, Remote remote) {
		iiopRemoteObjects.put(id, remote);
	}

	public void removeRemoteObject(InstanceId id) {
		iiopRemoteObjects.remove(id);
	}

	public Remote getRemoteObject(InstanceId iiopId) {
		return iiopRemoteObjects.get(iiopId);
	}

	/**
	 * Creates a child POA of the root POA with the caller's policies. When the IIOP class loader
	 * change flag is on, NON_RETAIN and USE_SERVANT_MANAGER are appended to the caller's list and
	 * a ClassLoaderServantManager supplies servants on each request. The POA manager is activated
	 * last so the new POA begins dispatching.
	 */
	protected void initPOA(String poaName, List<Policy> tpolicy) throws Exception {
		if(logger.isLoggable(JeusMessage_EJB3._2853_LEVEL)) {
			logger.logp(JeusMessage_EJB3._2853_LEVEL, "Container", "initPOA",
			JeusMessage_EJB3._2853);
		}

		POA rootPOA = ServerORBManager.getRootPOA();

		if(ClassLoaderServantManager.USE_IIOP_CLASSLOADER_CHANGE) {
			tpolicy.add(rootPOA.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN));

			tpolicy.add(rootPOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER));

			// An empty array only fixes the element type for toArray.
			Policy[] policies = new Policy[0];
			ejbPOA = rootPOA.create_POA(poaName, null, tpolicy.toArray(policies));
			((org.omg.PortableServer.POA)ejbPOA).set_servant_manager(new ClassLoaderServantManager(this));
		} else {
			Policy[] policies = new Policy[0];
			ejbPOA = rootPOA.create_POA(poaName, null, tpolicy.toArray(policies));
		}

		((org.omg.PortableServer.POA) ejbPOA).the_POAManager().activate();
	}

	@Override
	public int getRequestCount() {
		return 0;
	}

	public String getExportName() {
		return exportName;
	}

	// Representative MBean --------------------------------------------------

	@Override
	public void setRepresentativeMBean(EJBDelegate representativeMBean) {
		this.representativeMBean = representativeMBean;
	}

	@Override
	public EJBDelegate getRepresentativeMBean() {
		return representativeMBean;
	}

	/**
	 * True only for a standalone EJB module, meaning not embedded, not inside a WAR and not in an
	 * EAR, when the server is not running or the module is not RUNNING; a module inside a WAR or
	 * EAR always gives false.
	 */
	public boolean isEJBApplicationNotRunning() {
		return !JeusEnvironment.isEmbeddedContainer()
		&& !getModuleDeployer().isEjbInWar()
		&& getModuleDeployer().getEARDeployer() == null
		&& (
		!Server.getInstance().isRunning()
		||
	      getModuleDeployer().getState() != ApplicationState.RUNNING
			);
	}

	/**
	 * Reports whether the module deployer is in the RETIRING state, independent of this
	 * container's own status.
	 */
	public boolean isEJBApplicationRetiring(){
		return getModuleDeployer().getState() == ApplicationState.RETIRING;
	}

	@Override
	public EJB getRealMBean() {
		return realMBean;
	}

	@Override
	public void setRequestCountInfo(RequestCountInfo requestCountInfo) {
	}
}
