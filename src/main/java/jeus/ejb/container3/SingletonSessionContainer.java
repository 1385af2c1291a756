/*
 * Runs one shared bean instance for a session bean deployment: it is created on first need and
 * destroyed on undeploy. getSessionContext fails at once if creation has already failed.
 * Otherwise, while the atomic flag is still false, it asks the initializer to create the instance,
 * then gives the same context to every caller. putSessionContext does nothing, so the instance is
 * never returned to a pool. instantiateSingletonInstance guards creation with double-checked
 * locking on the container monitor. createEJB builds the context, runs PostConstruct through the
 * lifecycle interceptor chain and marks it READY.
 */
package jeus.ejb.container3;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ejb.EJBException;
import javax.ejb.Handle;
import javax.ejb.NoSuchEJBException;
import javax.ejb.SessionSynchronization;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.ejb.BeanState;
import jeus.ejb.EJBDeploymentException;
import jeus.ejb.EJBStatus;
import jeus.ejb.SingletonInitializer;
import jeus.ejb.baseimpl.BusinessObjectHandler;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.baseimpl.EJBIfObject;
import jeus.ejb.baseimpl.EJBIfObjectType;
import jeus.ejb.baseimpl.EJBSessionIfObject;
import jeus.ejb.baseimpl.SessionContextImpl;
import jeus.ejb.container.ContainerException;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.interceptor.InvocationRequest;
import jeus.ejb.interceptor.InvocationType;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.management.j2ee.EJB;
import jeus.management.j2ee.SingletonSessionBean;
import jeus.service.archive.ArchiveClassLoader;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB12;
import jeus.util.message.JeusMessage_EJB6;
import jeus.util.message.JeusMessage_EJB7;
import jeus.webservices.spi.EWSProvider;

/**
 * This provides a container supporting singleton session beans of EJB 3 spec.
 * 
 */
public class SingletonSessionContainer extends SessionContainer {
	/**
	 * Volatile because getSessionContext and undeploy read it without holding the monitor that
	 * instantiateSingletonInstance writes it under.
	 */
	private volatile SessionContextImpl beanContext; // store session
														// context/instance for
														// the singleton EJB.

	private SingletonInitializer initializer;

	/**
	 * Set to true only after createEJB returns normally, so a failed creation leaves it false.
	 */
	private AtomicBoolean singletonInitialized = new AtomicBoolean(false);

	/**
	 * Set only in createEJB's failure path and never reset in this class, so once true, every
	 * later request gets NoSuchEJBException.
	 */
	private boolean singletonInitializationFailed;

	/**
	 * Created only for container-managed concurrency; for bean-managed concurrency this and the
	 * two lock views stay null, and so do their getters.
	 */
	private ReentrantReadWriteLock reentrantRWLock;

	private ReentrantReadWriteLock.ReadLock readLock;

	private ReentrantReadWriteLock.WriteLock writeLock;

	private static final String POSTCONSTRUCT = "PostConstruct";

	private static final String PREDESTROY = "PreDestroy";

	public SingletonSessionContainer(SessionBeanInfo ejbInfo, ArchiveClassLoader appLoader, String appendix)
			throws EJBDeploymentException, ContainerException {
		super(ejbInfo, appLoader, appendix);

		// A singleton that implements SessionSynchronization is rejected at deployment, before any
		// timers are prepared.
		if (SessionSynchronization.class.isAssignableFrom(beanClass)) {
			throw new EJBDeploymentException(JeusMessageBundles.getMessage(JeusMessage_EJB7._4844), moduleId, beanName);
		}

		preparePersistentTimers();
	}

	@Override
	public EJB createMBean(ObjectName parent, String appTimeStamp)
			throws InstanceAlreadyExistsException {
		SingletonSessionBean mo = (SingletonSessionBean) SingletonSessionBean.createMBean(beanName,
				appTimeStamp, parent, this);

		realMBean = mo;

		setBeanModel(mo);

		return mo;
	}

	@Override
	protected void startService() throws ContainerException {
		super.startService();

		try {
			initializeMetaData(null, true, true);
		} catch (Throwable e) {
			// ContainerException passes through unchanged; any other throwable is wrapped with the
			// module and bean names.
			if (e instanceof ContainerException)
				throw (ContainerException) e;
			throw new ContainerException(e, JeusMessage_EJB7._4655, moduleId,
					beanName);
		}

		if (logger.isLoggable(JeusMessage_EJB12._9401_LEVEL))
			logger.log(JeusMessage_EJB12._9401_LEVEL, JeusMessage_EJB12._9401,
					moduleId, beanName);
	}

	@Override
	protected void initInterceptors() throws ContainerException {
		// life-cycle and business method interceptor
		List<Interceptor> itxList = new ArrayList<Interceptor>();
		itxList.add(new SessionInterceptor(this)); // create invoker
		SecurityInterceptor securityItx = new SecurityInterceptor(this);
		itxList.add(securityItx); // security interceptor
		// The lock fields are assigned before the concurrency interceptor is built, so it comes
		// after security and before the transaction interceptor in the business chain.
		if(!beanInfo.isBeanManagedConcurrency()){
			reentrantRWLock = new ReentrantReadWriteLock(true);
			readLock = reentrantRWLock.readLock();
    		writeLock = reentrantRWLock.writeLock();
			SingletonConcurrencyInterceptor concurrencyItx = new SingletonConcurrencyInterceptor(this);
			itxList.add(concurrencyItx);
		}
		SessionTxInterceptor txItx = new SingletonTxInterceptor(this);
		itxList.add(txItx);		
		EWSProvider provider = EWSProvider.getProvider();
		if(provider != null)
		{
			provider.addInterceptor(this, itxList);
		}
		// User interceptors go last, after any interceptors the web services provider appended.
		if (userInterceptorManager != null)
			itxList.add(userInterceptorManager);

		interceptorTable.put(InvocationType.BUSINESS_METHOD, itxList
				.toArray(new Interceptor[itxList.size()]));

		// timeout interceptor (timer and @Schedule)
		if (isTimedObject() || hasScheduledMethods()) {
			// The timeout chain reuses the business security and transaction interceptors but
			// builds its own timer and concurrency interceptors.
			List<Interceptor> timeoutInterceptors = new ArrayList<Interceptor>();
			timeoutInterceptors.add(new SessionTimerInterceptor(this));
			timeoutInterceptors.add(securityItx);
			timeoutInterceptors.add(new SingletonConcurrencyInterceptor(this));
			timeoutInterceptors.add(txItx);			
			timeoutInterceptors.add(new TimerTxHandlerInterceptor(this));

			if (userInterceptorManager != null)
				timeoutInterceptors.add(userInterceptorManager);
			interceptorTable.put(InvocationType.TIMEOUT_METHOD,
					timeoutInterceptors.toArray(new Interceptor[timeoutInterceptors.size()]));
		}

		// PostConstruct and PreDestroy interceptors
		Interceptor[] lifeCycleInterceptors = {txItx, userInterceptorManager};

		// Both lifecycle callback types share one chain: the transaction interceptor, then the
		// user interceptors.
		interceptorTable.put(InvocationType.POSTCONSTRUCT_METHOD,
				lifeCycleInterceptors);
		interceptorTable.put(InvocationType.PREDESTROY_METHOD,
				lifeCycleInterceptors);

		// Called after the table is filled for every invocation type this container uses.
		super.initInterceptors();
	}

	@Override
	protected void initializePool() throws ContainerException {
		super.initializePool();

		// create pools
		try {
			// bizObjectPool is created only when the bean has a business view; createObject
			// depends on it.
			if (beanInfo.hasBusinessView()) {
				bizObjectPool = new SessionIfObjectPool<BusinessObjectHandler>(
						this, false, BusinessObjectHandler.class);
			}
			EWSProvider provider = EWSProvider.getProvider();
			// Registration here is undone by unregisterEJBEndpoint in undeploy.
			if (provider != null)
				provider.registerEJBEndpoint(this);
		} catch (Throwable e) {
			throw new ContainerException(e, JeusMessage_EJB7._4667, moduleId,
					beanName);
		}
	}

	/**
	 * Double-checked creation: if two threads both see false, the first to enter the monitor
	 * creates the instance and sets the flag, and the second finds the flag true and returns. If
	 * creation failed, the second thread hits the failure check and throws instead of retrying.
	 */
	public void instantiateSingletonInstance() throws NoSuchEJBException {
		if (!singletonInitialized.get()) {
			synchronized (this) {
				if (singletonInitializationFailed)
					throw new NoSuchEJBException(JeusMessageBundles.getMessage(
							JeusMessage_EJB12._9428, moduleId, beanName));
				if (!singletonInitialized.get()) {
					// The flag is set only after createEJB returns, so an exception from createEJB
					// leaves it false.
					beanContext = createEJB();
					singletonInitialized.set(true);
				}
			}
		}
	}

	private SessionContextImpl createEJB() throws NoSuchEJBException {
		if (logger.isLoggable(JeusMessage_EJB12._9407_LEVEL))
			logger.log(JeusMessage_EJB12._9407_LEVEL, JeusMessage_EJB12._9407,
					moduleId, beanName);

		// Assigned to the field at once; the failure path below sets it back to null.
		beanContext = new SessionContextImpl(this, beanInfo.getSessionType(),
				beanInfo.isStatefulClustered());

		try {
			//get new bean instance
			newBeanInstance(beanContext);

			// do injection
			EWSProvider provider = EWSProvider.getProvider();
			if (provider != null)
				provider.doInjection(beanContext, beanInfo);

			// The context is pushed so PostConstruct runs with this bean as the current execution
			// context, and it is popped in finally even when the callback throws.
			pushExecutionContext(beanContext);
			try {
				invokeCallback(InvocationType.POSTCONSTRUCT_METHOD, beanContext);
				// The counters grow only when PostConstruct completes without throwing.
				createCount.increase();
				methodReadyCount.increase();
			} catch (Exception e) {
				throw e;
			} finally {
				popExecutionContext();
			}

			// READY is set only after construction, injection and PostConstruct all succeed.
			beanContext.setStatus(BeanState.READY);
		} catch (Exception e) { //such as newInstance fail or PostConstruct throw throwable
			// Any exception, such as failed instantiation, injection or PostConstruct, marks
			// creation as permanently failed and drops the half-built context.
			singletonInitializationFailed = true;
			beanContext = null;

			logger.log(JeusMessage_EJB12._9406_LEVEL,
					JeusMessage_EJB12._9406, moduleId, beanName, e);

			throw new NoSuchEJBException(JeusMessageBundles.getMessage(
					JeusMessage_EJB6._4241, moduleId, beanName), e);
		}

		logger.log(JeusMessage_EJB12._9408_LEVEL, JeusMessage_EJB12._9408,
				moduleId, beanName);

		return beanContext;
	}

	private void invokeCallback(InvocationType type, EJBContextImpl context)
			throws Exception {

		String msg;
		Method callbackMethodOnBeanClass;
		// Only the callback method declared on the bean class is looked up; any type other than
		// POSTCONSTRUCT_METHOD is treated as PreDestroy.
		if (type == InvocationType.POSTCONSTRUCT_METHOD) {
			callbackMethodOnBeanClass = beanInfo
					.getBeanClassInterceptorInfo().getPostConstructMethod();
			msg = POSTCONSTRUCT;
		} else {
			callbackMethodOnBeanClass = beanInfo
					.getBeanClassInterceptorInfo().getPreDestroyMethod();

			msg = PREDESTROY;
		}

		// With no such method, the interceptor chain for this type is not run at all.
		if (callbackMethodOnBeanClass == null)
			return;

		if (logger.isLoggable(JeusMessage_EJB12._9409_LEVEL))
			logger.log(JeusMessage_EJB12._9409_LEVEL,
					JeusMessage_EJB12._9409, new Object[] { moduleId, beanName,
							msg, callbackMethodOnBeanClass });

		InvocationRequest request = InvocationRequest.create(type, context,
				callbackMethodOnBeanClass);

		Invocation invocation = new Invocation(request);

		Interceptor[] interceptors = interceptorTable.get(type);
		invocation.initInterceptors(interceptors);

		// The invocation stays pushed while the chain runs and is popped in finally, even on
		// failure.
		pushInvocation(invocation);
		try {
			invocation.invokeNext();
		} catch (Exception e) {
			throw e;
		} finally {
			popInvocation();
		}

		if (logger.isLoggable(JeusMessage_EJB12._9410_LEVEL))
			logger.log(JeusMessage_EJB12._9410_LEVEL,
					JeusMessage_EJB12._9410, new Object[] { moduleId, beanName,
							msg, callbackMethodOnBeanClass });
	}

	@Override
	protected SessionContextImpl getSessionContext(
			EJBSessionIfObject sessionObject, Invocation invocation)
			throws NoSuchEJBException {

		//check if singleton creation failed
		if (singletonInitializationFailed)
			throw new NoSuchEJBException(JeusMessageBundles.getMessage(
					JeusMessage_EJB12._9428, moduleId, beanName));

		// create singleton ejb instance.
		if (!singletonInitialized.get())
			initializer.initializeSingleton(this);

		// retrieve singleton context
		if (beanContext == null)
			throw new EJBException(JeusMessageBundles.getMessage(
					JeusMessage_EJB7._4504, moduleId, beanName));

		// The shared context is told which session object each caller used, so it holds whichever
		// one was set most recently.
		beanContext.setEJBSessionIfObject(sessionObject);

		return beanContext;
	}

	/**
	 * Intentionally empty: the single instance stays with the container instead of going back to a
	 * pool.
	 */
	@Override
	protected void putSessionContext(SessionContextImpl context) {
		// do nothing
	}
	
	@Override
	public EJBIfObject createObject(EJBIfObjectType type,
			Method createMethod, Object[] args) throws Exception {

		// endAccess runs in finally, so it is balanced even when creation throws.
		startAccess();

		try {
			switch (type) {
			case BUSINESSOBJECT:
			{
				return bizObjectPool.create("");
			}
			default:
				// Only business objects are supported; any other type fails with its name in the
				// message.
				throw new Exception("The EJB object has not been implemented."
						+ type.name());
			}
		} finally {
			endAccess();
		}
	}

	@Override
	protected void undeploy() {
		if (logger.isLoggable(JeusMessage_EJB12._9416_LEVEL))
			logger.log(JeusMessage_EJB12._9416_LEVEL,
					JeusMessage_EJB12._9416, moduleId, beanName);

		// PreDestroy runs only if the instance was actually created and not already removed.
		if (beanContext != null) {
			try {
				pushExecutionContext(beanContext);

				try {
					invokeCallback(InvocationType.PREDESTROY_METHOD,
							beanContext);
					removeCount.increase();
				} catch (Exception e) {
					// Unwraps the callback failure: an EJBException cause is rethrown as is,
					// another Exception cause is wrapped in EJBException, and otherwise e itself
					// is wrapped. The outer catch then prints the trace, so undeploy carries on.
					Throwable cause = e.getCause();
					if (cause instanceof EJBException)
						throw (EJBException) cause;
					if (cause instanceof Exception)
						throw new EJBException((Exception) cause);
					throw new EJBException(e);

				} finally {
					popExecutionContext();
					// cleared so that later calls no longer reach the
					// removed instance.
					beanContext = null;
				}

				logger.log(JeusMessage_EJB12._9415_LEVEL,
						JeusMessage_EJB12._9415, moduleId, beanName);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// Each teardown step has its own try, so a failure in one does not skip the rest.
		try {
			EWSProvider provider = EWSProvider.getProvider();
			if (provider != null)
				provider.unregisterEJBEndpoint(beanInfo);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			super.undeploy();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (logger.isLoggable(JeusMessage_EJB12._9417_LEVEL))
			logger.log(JeusMessage_EJB12._9417_LEVEL,
					JeusMessage_EJB12._9417, moduleId, beanName);
	}

	/**
	 * Intentionally empty: the singleton outlives client objects and handles.
	 */
	@Override
	public void removeObject(EJBIfObject ejbObject) throws Exception {

	}

	@Override
	public void removeObjectWithHandle(Handle jeusHandle)
			throws Exception {

	}

	@Override
	public void beforeStatistic() {
		if (logger.isLoggable(JeusMessage_EJB7._4500_LEVEL))
			logger.log(JeusMessage_EJB7._4500_LEVEL,
					JeusMessage_EJB7._4500, moduleId, beanName);

		// Statistics are refreshed only while the container is RUNNING; otherwise the previous
		// values stay.
		if (getStatus() != EJBStatus.RUNNING)
			return;

		// The bean count is 1 once the singleton exists and 0 before that or after a failed
		// creation.
		totalEJBBeanCount.set(singletonInitialized.get() ? 1 : 0);
		totalThreadCount.set(beanInfo.getThreadPoolMax());
		activeThreadCount.set(getActiveThreadNum());
	}

	@Override
	public boolean isStateful() {
		return false;
	}

	@Override
	public boolean isWebserviceProvider() {
		// The container counts as a web service provider exactly when a service endpoint class
		// name is configured.
		return beanInfo.getServiceEndpointClassName() != null;
	}

	@Override
	public void setBeanModel(EJB mo) {
		super.setBeanModel(mo);

		// The three counters updated in beforeStatistic are registered with the management model
		// here.
		mo.setStatistic(totalEJBBeanCount);
		mo.setStatistic(totalThreadCount);
		mo.setStatistic(activeThreadCount);	
	}

	public void setInitializer(SingletonInitializer initializer) {
		this.initializer = initializer;
	}

	protected ReentrantReadWriteLock getReentrantRWLock() {
		return reentrantRWLock;
	}

	protected ReentrantReadWriteLock.ReadLock getReadLock() {
		return readLock;
	}

	protected ReentrantReadWriteLock.WriteLock getWriteLock() {
		return writeLock;
	}

	public String toString() {
		return "SingletonSessionContainer:module=" + moduleId + ",bean="
				+ beanName;
	}
}
