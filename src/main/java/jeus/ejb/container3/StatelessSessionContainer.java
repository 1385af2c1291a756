/*
 * Builds and runs the stateless container: the constructor rejects SessionSynchronization beans
 * and prepares persistent timers, startService loads metadata, initInterceptors wires the business
 * and timeout chains, and the pool methods create the context pool and one interface-object pool
 * per view. At call time getSessionContext fetches a context from beanContextPool, giving a fresh
 * instance to one that lost its own, and putSessionContext detaches the context and returns it.
 * BeanInstancePoolHandler creates instances and runs PreDestroy as the pool grows and shrinks.
 * undeploy clears the pool and the web service endpoint before the superclass teardown.
 */
package jeus.ejb.container3;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.Handle;
import javax.ejb.SessionSynchronization;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.ejb.BeanState;
import jeus.ejb.EJBDeploymentException;
import jeus.ejb.EJBStatus;
import jeus.ejb.baseimpl.BusinessObjectHandler;
import jeus.ejb.baseimpl.EJBIfObject;
import jeus.ejb.baseimpl.EJBIfObjectType;
import jeus.ejb.baseimpl.EJBObjectHandler;
import jeus.ejb.baseimpl.EJBSessionIfObject;
import jeus.ejb.baseimpl.SessionContextImpl;
import jeus.ejb.container.ContainerException;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.interceptor.InvocationType;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.ejb.util.InstancePoolHandler;
import jeus.ejb.util.SimpleInstancePool;
import jeus.management.j2ee.EJB;
import jeus.management.j2ee.StatelessSessionBean;
import jeus.service.archive.ArchiveClassLoader;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB7;
import jeus.webservices.spi.EWSProvider;

/**
 * The container of stateless session beans. Every call takes a bean context from a pool and
 * returns it afterwards, so instances are shared between clients but never used by two calls at
 * once. All clients of one view share one view object. Timers and web service endpoints are
 * supported.
 */
public class StatelessSessionContainer extends SessionContainer {
	public StatelessSessionContainer(SessionBeanInfo beanInfo, ArchiveClassLoader loader, String securityDomain)
			throws EJBDeploymentException, ContainerException {
		super(beanInfo, loader, securityDomain);
		// The check follows the superclass constructor, which leaves beanClass set, and runs
		// before preparePersistentTimers, so a rejected bean never gets its timers prepared.
		if (SessionSynchronization.class.isAssignableFrom(beanClass))
			throw new EJBDeploymentException("A stateless session bean cannot implement SessionSynchronization.",
					moduleId, beanName);
		preparePersistentTimers();
	}

	@Override
	public EJB createMBean(ObjectName parent, String appTimeStamp) throws InstanceAlreadyExistsException {
		EJB mo = (EJB) StatelessSessionBean.createMBean(beanName, appTimeStamp, parent, this);
		realMBean = mo;
		setBeanModel(mo);
		return mo;
	}

	@Override
	protected void startService() throws ContainerException {
		super.startService();
		try {
			// Any Throwable, Errors included, is wrapped so that a start failure surfaces as a
			// ContainerException naming the ejbId.
			initializeMetaData(null, true, true);
		} catch (Throwable e) {
			throw new ContainerException("Initializing the metadata of " + ejbId + " failed.", e);
		}
	}

	@Override
	protected void initInterceptors() throws ContainerException {
		// Both chains below use these same security and transaction interceptor instances.
		SecurityInterceptor securityItx = new SecurityInterceptor(this);
		SessionTxInterceptor txItx = new SessionTxInterceptor(this);

		List<Interceptor> itxList = new ArrayList<Interceptor>();
		// The list order is the order invokeNext follows: session interceptor, security,
		// transaction, any interceptors the web service provider adds, and the user interceptors
		// last, right before the bean method.
		itxList.add(new SessionInterceptor(this));
		itxList.add(securityItx);
		itxList.add(txItx);
		EWSProvider provider = EWSProvider.getProvider();
		if (provider != null)
			provider.addInterceptor(this, itxList);
		itxList.add(userInterceptorManager);
		interceptorTable.put(InvocationType.BUSINESS_METHOD, itxList.toArray(new Interceptor[itxList.size()]));

		// A timeout chain is built only for beans with timers; TimerTxHandlerInterceptor sits
		// after the transaction interceptor, so the transaction it finds is the one the timeout
		// runs in.
		if (isTimedObject() || hasScheduledMethods()) {
			Interceptor[] timeout = { new SessionTimerInterceptor(this), securityItx, txItx,
					new TimerTxHandlerInterceptor(this), userInterceptorManager };
			interceptorTable.put(InvocationType.TIMEOUT_METHOD, timeout);
		}

		// The superclass interceptors are added only when the bean declares a home interface.
		if (beanInfo.hasEjbHome())
			super.initInterceptors();
	}

	@Override
	protected void initializePool() throws ContainerException {
		super.initializePool();
		// Each interface-object pool is made only when its implementation class or view exists;
		// createObject relies on the pool for the requested type being non-null.
		if (ejbObjectImplClass != null)
			ejbSessionObjectPool = new SessionIfObjectPool<EJBSessionIfObject>(this, false, ejbObjectImplClass);
		if (ejbLocalObjectImplClass != null)
			ejbLocalSessionObjectPool = new SessionIfObjectPool<EJBSessionIfObject>(this, false, ejbLocalObjectImplClass);
		if (beanInfo.hasBusinessView())
			bizObjectPool = new SessionIfObjectPool<BusinessObjectHandler>(this, false, BusinessObjectHandler.class);
		if (ejbObjectClass != null || ejbLocalObjectClass != null)
			ejbObjectHandlerPool = new SessionIfObjectPool<EJBObjectHandler>(this, false, EJBObjectHandler.class);
		EWSProvider provider = EWSProvider.getProvider();
		if (provider != null)
			provider.registerEJBEndpoint(this);
	}

	/**
	 * Idle instances are kept when the bean pools them, and trimmed each resizing period;
	 * otherwise each instance is destroyed after its call.
	 */
	@Override
	protected void initializeContextPool() throws ContainerException {
		beanContextPool = new SimpleInstancePool<SessionContextImpl>();
		// Only maxSpare depends on isPoolingBeans: Integer.MAX_VALUE lets any number of idle
		// contexts stay in the pool, 0 lets none stay.
		int maxSpare = beanInfo.isPoolingBeans() ? Integer.MAX_VALUE : 0;
		beanContextPool.initialize(SessionContextImpl.class, 0, 0, maxSpare, Integer.MAX_VALUE,
				beanInfo.getEJBBeanResizingPeriod(), new BeanInstancePoolHandler());
	}

	@Override
	protected SessionContextImpl newBeanContext() {
		// Creates only the context; its bean instance comes later from initializeContext, called
		// either by afterCreateInstance or by getSessionContext.
		return new SessionContextImpl(this, beanInfo.getSessionType(), false);
	}

	/**
	 * A context whose instance was discarded gets a new instance here.
	 */
	@Override
	protected SessionContextImpl getSessionContext(EJBSessionIfObject ifObject, Invocation invocation)
			throws ContainerException {
		SessionContextImpl context;
		try {
			// fetch may return null, which becomes an EJBException below; a context flagged as not
			// initialized by putSessionContext gets its instance rebuilt before use.
			context = beanContextPool.fetch();
			if (context != null && !context.isInitailized())
				initializeContext(context);
		} catch (EJBException e) {
			// EJBException passes through unchanged so its type survives; any other exception is
			// wrapped with the same message code the null case uses.
			throw e;
		} catch (Exception e) {
			throw new ContainerException(e, JeusMessage_EJB7._4504, moduleId, beanName);
		}
		if (context == null)
			throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB7._4504, moduleId, beanName));
		// The interface object stays attached only for this call and is cleared again in
		// putSessionContext.
		context.setEJBSessionIfObject(ifObject);
		return context;
	}

	@Override
	protected void putSessionContext(SessionContextImpl context) {
		// Detaching before putback keeps an idle context from holding the last caller's interface
		// object.
		context.setEJBSessionIfObject(null);
		// A context that is no longer READY is flagged so the next getSessionContext rebuilds its
		// instance instead of reusing it.
		if (context.getStatus() != BeanState.READY)
			context.setInitailized(false);
		beanContextPool.putback(context);
	}

	@Override
	public EJBIfObject createObject(EJBIfObjectType type, Method createMethod, Object[] args) throws Exception {
		// startAccess and endAccess bracket creation so the container counts as in use while a
		// pool builds the object.
		startAccess();
		try {
			switch (type) {
			case BUSINESSOBJECT:
				// Every client gets the same DUMMY_SESSION_ID, because a stateless object carries
				// no client session.
				return bizObjectPool.create(DUMMY_SESSION_ID);
			case EJBOBJECT:
				return ejbSessionObjectPool.create(DUMMY_SESSION_ID);
			case EJBLOCALOBJECT:
				return ejbLocalSessionObjectPool.create(DUMMY_SESSION_ID);
			// Any other interface type is served by a generic EJBObjectHandler tagged with the
			// requested type.
			default:
				EJBObjectHandler handler = (EJBObjectHandler) ejbObjectHandlerPool.create(DUMMY_SESSION_ID);
				handler._setIfObjectType(type);
				return handler;
			}
		} finally {
			endAccess();
		}
	}

	/**
	 * A client's remove ends nothing: stateless instances belong to no client.
	 */
	@Override
	public void removeObject(EJBIfObject ejbObject) {
		// Only the remove statistic changes; no context or instance is touched.
		removeCount.increase();
	}

	@Override
	public void removeObjectWithHandle(Handle handle) {
		removeCount.increase();
	}

	@Override
	protected void undeploy() {
		try {
			// Each teardown step catches Throwable separately, so a failure while clearing the
			// pool still lets the endpoint be unregistered and super.undeploy run.
			if (beanContextPool != null)
				beanContextPool.clear(true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			EWSProvider provider = EWSProvider.getProvider();
			if (provider != null)
				provider.unregisterEJBEndpoint(beanInfo);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		super.undeploy();
	}

	@Override
	public boolean isStateful() {
		return false;
	}

	@Override
	public boolean isWebserviceProvider() {
		return beanInfo.getServiceEndpointClassName() != null;
	}

	@Override
	public void beforeStatistic() {
		if (getStatus() != EJBStatus.RUNNING)
			return;
		// Figures are updated only while RUNNING; the bean count is the pool's available(), or 0
		// before the pool exists.
		totalEJBBeanCount.set(beanContextPool == null ? 0 : beanContextPool.available());
		// The thread total is the configured maximum, not a live count.
		totalThreadCount.set(beanInfo.getThreadPoolMax());
		activeThreadCount.set(getActiveThreadNum());
	}

	@Override
	public void setBeanModel(EJB mo) {
		super.setBeanModel(mo);
		mo.setStatistic(totalEJBBeanCount);
		mo.setStatistic(totalThreadCount);
		mo.setStatistic(activeThreadCount);
	}

	@Override
	public String toString() {
		return "StatelessSessionContainer:module=" + moduleId + ",bean=" + beanName;
	}

	/**
	 * New contexts get their instance (PostConstruct included) on creation; removed ones run
	 * PreDestroy, with the container counted active meanwhile.
	 */
	private class BeanInstancePoolHandler implements InstancePoolHandler<SessionContextImpl> {
		public SessionContextImpl createInstance() {
			// Contexts made by the pool reach afterCreateInstance next, so they enter the pool
			// with their instance and PostConstruct done.
			return newBeanContext();
		}

		public void afterCreateInstance(SessionContextImpl context) throws Exception {
			initializeContext(context);
		}

		public Object beforeRemoveInstances() {
			// startAccess here and endAccess in afterRemoveInstances bracket a whole batch of
			// removals; null is returned as the batch's user data.
			startAccess();
			return null;
		}

		public void beforeRemoveInstance(SessionContextImpl context) {
			try {
				// Only a READY context has an instance to run PreDestroy on; an EJBException from
				// it is logged and does not leave this method.
				if (context.getStatus() == BeanState.READY)
					removeBean(context);
			} catch (EJBException e) {
				logger.log(java.util.logging.Level.WARNING, "PreDestroy of " + ejbId + " failed.", e);
			}
		}

		public void afterRemoveInstances(Object userData) {
			endAccess();
		}
	}
}
