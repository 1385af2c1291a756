/*
 * Runs a stateful session bean. Each bean instance is a SessionContextImpl stored as the object of
 * a session in a session manager. That manager handles eviction, passivation, activation and
 * replication, and reports back through the SessionListener and SessionActivationListener methods
 * here. createObject builds a context, registers its session and hands out an interface object
 * from a per-view SessionIfObjectPool keyed by session ID. getSessionContext looks the context up
 * again and guards concurrent access; executeSessionReplication releases that guard and pushes
 * state to replicas. Every session manager call is wrapped in a push and pop of
 * executionContextForSessionManager, and removal waits for afterCompletion while a transaction is
 * attached.
 */
package jeus.ejb.container3;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import javax.ejb.ConcurrentAccessException;
import javax.ejb.ConcurrentAccessTimeoutException;
import javax.ejb.EJBException;
import javax.ejb.Handle;
import javax.ejb.NoSuchEJBException;
import javax.ejb.RemoveException;
import javax.ejb.SessionSynchronization;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContextType;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import jeus.container.namingenv.InjectionException;
import jeus.container.namingenv.PersistenceContextRef;
import jeus.descriptor.sessionmanager.DistributedSessionManagerDescriptor;
import jeus.descriptor.sessionmanager.LightSessionManagerDescriptor;
import jeus.ejb.BeanState;
import jeus.ejb.EJBDeploymentException;
import jeus.ejb.EJBEngine;
import jeus.ejb.EJBStatus;
import jeus.ejb.ReplicationMode;
import jeus.ejb.baseimpl.BusinessObjectHandler;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.baseimpl.EJBIfObject;
import jeus.ejb.baseimpl.EJBIfObjectType;
import jeus.ejb.baseimpl.EJBLocalObjectBase;
import jeus.ejb.baseimpl.EJBObjectBase;
import jeus.ejb.baseimpl.EJBObjectHandler;
import jeus.ejb.baseimpl.EJBSessionIfObject;
import jeus.ejb.baseimpl.SessionContextImpl;
import jeus.ejb.bean.objectbase.IIOPHandleImpl;
import jeus.ejb.bean.objectbase.IIOPObject;
import jeus.ejb.bean.objectbase.RMIHandleImpl;
import jeus.ejb.client.RemoteBusinessObjectClientHandler;
import jeus.ejb.client.RemoteEJBObjectClientHandler;
import jeus.ejb.container.ContainerException;
import jeus.ejb.interceptor.CallbackException;
import jeus.ejb.interceptor.CallbackType;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.interceptor.InvocationType;
import jeus.ejb.metadata.AccessTimeoutHolder;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.ejb.session.EJBSession;
import jeus.ejb.session.EJBSessionConfig;
import jeus.ejb.session.EJBSessionFactory;
import jeus.ejb.timer.TimerImpl;
import jeus.ejb.util.InstancePoolHandler;
import jeus.ejb.util.SimpleInstancePool;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.EJB;
import jeus.management.j2ee.StatefulSessionBean;
import jeus.persistence.container.PersistenceUnit;
import jeus.service.archive.ArchiveClassLoader;
import jeus.sessionmanager.LifeCycle;
import jeus.sessionmanager.ManagerConfig;
import jeus.sessionmanager.Router;
import jeus.sessionmanager.SessionActivationListener;
import jeus.sessionmanager.SessionConfig;
import jeus.sessionmanager.SessionFactory;
import jeus.sessionmanager.SessionListener;
import jeus.sessionmanager.SessionManager;
import jeus.sessionmanager.SessionManagerFactory;
import jeus.sessionmanager.SessionMonitoring;
import jeus.sessionmanager.distributed.DistributedJkRouter;
import jeus.sessionmanager.session.ObjectSession;
import jeus.sessionmanager.session.Session;
import jeus.transaction.GTID;
import jeus.transaction.TMService;
import jeus.util.ErrorMsgManager;
import jeus.util.ExecutionContext;
import jeus.util.ReflectionUtils;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB12;
import jeus.util.message.JeusMessage_EJB6;
import jeus.util.message.JeusMessage_EJB7;
import jeus.util.properties.JeusEJBProperties;

/**
 * Container for one stateful bean that is also the listener the session manager notifies on
 * creation, destruction, activation and passivation of the sessions it holds.
 */
public class StatefulSessionContainer extends SessionContainer implements SessionListener, SessionActivationListener {
	public StatefulSessionContainer(SessionBeanInfo beanInfo, ArchiveClassLoader loader,
			String securityDomain) throws EJBDeploymentException, ContainerException {
		super(beanInfo, loader, securityDomain);

		// The session manager ID is the bean ID, with the application index appended after a slash
		// when present; for example ejbId "x" with index "2" gives "x/2". undeploy destroys the
		// manager under this same key.
		String appIndex = getModuleDeployer().getApplicationIndex();
		this.sessionManagerId = (appIndex == null) ? ejbId : ejbId + "/" + appIndex;

		// The session manager's execution context carries this container under the key
		// "jeus.ejb.container", and it is pushed before every manager call.
		executionContextForSessionManager.put("jeus.ejb.container", this);

		try {
			Method[] methods = beanClass.getMethods();
			for (Method m : methods) {
				if (m.getName().startsWith("ejbCreate")) {
					// substring(9) drops the nine letters of "ejbCreate", so ejbCreateWithName
					// maps to createWithName and a plain ejbCreate maps to create. createObject
					// later finds the init method by the home create method's name under these
					// keys.
					String createName = "create" + m.getName().substring(9);
					beanInfo.addInitMethod(createName, m);
				}
			}

			// Synchronization callbacks apply when the class implements SessionSynchronization or
			// the metadata marks annotated callbacks. When neither holds, afterBegin and
			// beforeCompletion return at once, and afterCompletion only handles deferred removal.
			if (SessionSynchronization.class.isAssignableFrom(beanClass) || beanInfo.annotatedSync()) {
                if(logger.isLoggable(JeusMessage_EJB7._4559_LEVEL)) {
                    logger.log(JeusMessage_EJB7._4559_LEVEL, JeusMessage_EJB7._4559, moduleId, beanName, "true");
                }
				isSessionSync = true;
			} else {
                if(logger.isLoggable(JeusMessage_EJB7._4559_LEVEL)) {
                    logger.log(JeusMessage_EJB7._4559_LEVEL, JeusMessage_EJB7._4559, moduleId, beanName, "false");
                }
				isSessionSync = false;
			}

			// Timeouts and the pooling flag must be read here, before startService and
			// postStartService, because createBean and initializeContextPool depend on them.
			readPoolingInfo();
		} catch (Throwable ex) {
			// Any failure, including one from reflection or pooling setup, surfaces as a
			// ContainerException naming the module and bean.
			throw new ContainerException(ex, JeusMessage_EJB6._4401, new String[]{moduleId, beanName});
		}
	}
	/**
	 * The MBean is kept as realMBean, and setBeanModel attaches this container's statistics to it.
	 */
	public EJB createMBean(ObjectName parent, String applicationTime) throws InstanceAlreadyExistsException {
		EJB mo = (EJB) StatefulSessionBean.createMBean(beanName, applicationTime, parent, this);
		this.realMBean = mo;
		this.setBeanModel(mo);
		return mo;
	}
	/**
	 * The parent service starts first, then metadata, then the session manager. A
	 * ContainerException passes through unchanged, and anything else is wrapped with the module
	 * and bean names.
	 */
	protected void startService() throws ContainerException {
		super.startService();
		try {
			initializeMetaData(null, true, false);
			initializeSessionManager();
		} catch (ContainerException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new ContainerException(ex, JeusMessage_EJB6._4401, new String[]{moduleId, beanName});
		}
		if(logger.isLoggable(JeusMessage_EJB12._9405_LEVEL)) {
		    logger.log(JeusMessage_EJB12._9405_LEVEL, JeusMessage_EJB12._9405, beanInfo.getModuleId(), beanInfo.getBeanName());
		}
	}
	/**
	 * The context pool is built only after the service has started, so pooled contexts are created
	 * against an initialised container.
	 */
	protected void postStartService() throws ContainerException {
		initializeContextPool();
	}
	/**
	 * The manager is stopped inside its own execution context. A failure is only printed, so
	 * super.stopService still runs.
	 */
	protected void stopService(long gracefulTimeMillis) {
		ExecutionContext.push(executionContextForSessionManager);
		try {
			if (sessionManager != null)
				((LifeCycle) sessionManager).stop();
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			ExecutionContext.pop();
		}

		super.stopService(gracefulTimeMillis);
	}
	/**
	 * Builds the business-method chain as session, security, transaction and then the user
	 * interceptor manager when there is one. The array stored for BUSINESS_METHOD keeps that
	 * order.
	 */
	protected void initInterceptors() throws ContainerException {
		/* create the system interceptors */
		List<Interceptor> itxList = new ArrayList<Interceptor>();

		try {
			itxList.add(new SessionInterceptor(this));

			SecurityInterceptor securityItx = new SecurityInterceptor(this);
			itxList.add(securityItx);
			
			SessionTxInterceptor txItx = new StatefulTxInterceptor(this);
			itxList.add(txItx);

			if (userInterceptorManager != null)
				itxList.add(userInterceptorManager);
		} catch (Exception ex) {
			// Any failure while constructing the interceptors is wrapped with the module and bean
			// names.
			throw new ContainerException(ex, JeusMessage_EJB6._4402, new String[]{moduleId, beanName});
		}
		this.interceptorTable.put(InvocationType.BUSINESS_METHOD, itxList.toArray(new Interceptor[itxList.size()]));

		// Home-related interceptors from the parent are only set up when the bean declares an EJB
		// home.
		if(beanInfo.hasEjbHome())
			super.initInterceptors(); // will make interceptors that use container
										// as interceptors
	}
	/**
	 * Creates one interface-object pool per view the bean exposes. A view without an
	 * implementation class leaves its pool field null, and every removal and statistics path
	 * checks for that null.
	 */
	protected void initializePool() throws ContainerException {
		super.initializePool();

		if (ejbObjectImplClass != null) {
			ejbSessionObjectPool = new SessionIfObjectPool<EJBSessionIfObject>(this, true, ejbObjectImplClass);
		}

		if (ejbLocalObjectImplClass != null) {
			ejbLocalSessionObjectPool = new SessionIfObjectPool<EJBSessionIfObject>(this, true, ejbLocalObjectImplClass);
		}

		if (beanInfo.hasBusinessView()) {
			bizObjectPool = new SessionIfObjectPool<>(this, true, BusinessObjectHandler.class);
		}

		if (ejbObjectClass != null || ejbLocalObjectClass != null) {
			// One handler pool serves both EJBOBJECTHANDLER and EJBLOCALOBJECTHANDLER;
			// createObject records the actual type on each handler.
			ejbObjectHandlerPool = new SessionIfObjectPool<EJBObjectHandler>(this, true, jeus.ejb.baseimpl.EJBObjectHandler.class);
		}
	}
	/**
	 * With pooling on, the pool starts empty, has no size limit and keeps the contexts put back.
	 */
	protected void initializeContextPool() throws ContainerException {
		if (poolingBeans) {
			this.beanContextPool = new SimpleInstancePool<SessionContextImpl>();

			int initSize = 0;
			int spareSize = initSize;
			int maxSpare = Integer.MAX_VALUE;
			// maxSpare is fixed at Integer.MAX_VALUE, so this conditional yields Integer.MAX_VALUE
			// for maxSize as well.
			int maxSize = (maxSpare > 0) ? Integer.MAX_VALUE : 0;
			long period = beanInfo.getEJBBeanResizingPeriod();

			// BeanInstancePoolHandler creates contexts through newBeanContext, so pooled contexts
			// get the same extended entity managers as unpooled ones.
			beanContextPool.initialize(SessionContextImpl.class, initSize, spareSize, maxSpare, maxSize, period, new BeanInstancePoolHandler()); // pooling
		
		}
	}
	/**
	 * Picks one of three manager configurations. Embedded mode uses a light descriptor named
	 * "embedded" with file path "./", passivation timeout 0 and a last argument of 5. Otherwise
	 * the engine's distributed descriptor is used, or a default light descriptor when the engine
	 * is the light version, with 3 or 5 respectively. The manager is started last.
	 */
	private void initializeSessionManager() throws ContainerException {
		boolean lightVersion = EJBEngine.isLightVersion();

		/* when the jeus is embeddable mode, if the call context has
		 * EmbeddableEJBContainerMode boolean object, we use it,
		 * otherwise false */
		boolean isEmbeddableMode = false;
		SessionFactory ejbSessionFactory = new EJBSessionFactory();
        Router router = new DistributedJkRouter();
        SessionConfig ejbSessionConfig = new EJBSessionConfig(router);
		// Embedded mode is read from the current deployment context under
		// "EmbeddableEJBContainerMode". With no context or no such entry, it stays false.
		DeploymentContext context = DeploymentContext.currentContext();
		if(context != null) {
			Object embedMode = context.getContextData("EmbeddableEJBContainerMode");
			if(embedMode != null)
				isEmbeddableMode = (Boolean) embedMode;
		}
		if (isEmbeddableMode) {
			LightSessionManagerDescriptor lightSessionManagerDescriptor = new LightSessionManagerDescriptor();
			lightSessionManagerDescriptor.setSessionManagerName("embedded");
			lightSessionManagerDescriptor.setFilePath("./");
			lightSessionManagerDescriptor.setPassivationTimeout(0);
			sessionManager = SessionManagerFactory.createSessionManager(this.sessionManagerId, ejbSessionFactory,
					ejbSessionConfig, lightSessionManagerDescriptor, 5);

		} else {

			DistributedSessionManagerDescriptor managerConfig = null;

			// 1. Read the session manager descriptor.
			try {
				// Any failure reading the engine's descriptor stops startup with a
				// ContainerException.
				managerConfig = engine.getSessionManagerDescriptor();
			} catch (Throwable t) {
				throw new ContainerException(t, JeusMessage_EJB6._4403, new String[]{moduleId, beanName});
			}


            // The default router is replaced by one built from the descriptor's server ID, which
            // is passed as both arguments.
            ejbSessionConfig.setRouter(new DistributedJkRouter(managerConfig.getServerId(), managerConfig.getServerId()));
            logger.log(JeusMessage_EJB6._4404_LEVEL, JeusMessage_EJB6._4404, moduleId, beanName);

			// 2. Create SessionManager
			managerConfig.setSessionManagerName(ejbId);
			managerConfig.printDescriptor();

			// if lightVerson is set to true we need to create a different SessionManager
			LightSessionManagerDescriptor lightManagerDescriptor = LightSessionManagerDescriptor.getJeusDefaultManagerConfig("embedded", "./", 0);

			sessionManager = SessionManagerFactory.createSessionManager(this.sessionManagerId, ejbSessionFactory, ejbSessionConfig,
					(ManagerConfig) (lightVersion ? lightManagerDescriptor:managerConfig),
							lightVersion? 5:3);
		}
		// The manager must be started before any session is created; a start failure is wrapped
		// with the same message as a descriptor failure.
		try {
			((LifeCycle) sessionManager).start();
		} catch (Throwable t) {
			throw new ContainerException(t, JeusMessage_EJB6._4403, new String[]{moduleId, beanName});
		}

		logger.log(JeusMessage_EJB6._4407_LEVEL, JeusMessage_EJB6._4407, moduleId, beanName);
	}
	/**
	 * Converts the stateful timeout from milliseconds to whole seconds. For example, 90500 gives
	 * 90, and 400 gives 0, which is raised to 1. The value -1 is passed through as is, and a
	 * result above Integer.MAX_VALUE is capped there.
	 */
	private void readPoolingInfo() {
		long evictionTimeout = beanInfo.getStatefulTO();
		
		if(logger.isLoggable(JeusMessage_EJB12._9440_LEVEL)) {
		    logger.log(JeusMessage_EJB12._9440_LEVEL, JeusMessage_EJB12._9440, moduleId, beanName, evictionTimeout);
		}

		// calculate sec. only
		if (evictionTimeout == -1)
			evictionTOInt = -1;
		else {
			long evictionTOInSec = evictionTimeout / 1000;
			if (evictionTimeout >= 0 && evictionTOInSec == 0)
				evictionTOInSec = 1;
			evictionTOInt = (int) ((evictionTOInSec > Integer.MAX_VALUE) ? Integer.MAX_VALUE : evictionTOInSec);
		}

		// Passivation timeout precedence is the bean setting, then the stateful-specific property,
		// then the general EJB property. A configured value of zero or less becomes -1, so 0
		// remains only when nothing is configured at all.
		passivationTimeout = 0;
		if (beanInfo.getPassivationTimeout() != null) {
			passivationTimeout = beanInfo.getPassivationTimeout().longValue();
			if(logger.isLoggable(JeusMessage_EJB12._9045_LEVEL)) {
			    logger.log(JeusMessage_EJB12._9045_LEVEL, JeusMessage_EJB12._9045, moduleId, beanName, passivationTimeout);
			}

			if (passivationTimeout <= 0)
				passivationTimeout = -1;
		} else if (JeusEJBProperties.EJB_STATEFUL_PASSIVATE_TIMEOUT != null) {
			passivationTimeout = JeusEJBProperties.EJB_STATEFUL_PASSIVATE_TIMEOUT.longValue();
			if(logger.isLoggable(JeusMessage_EJB12._9046_LEVEL)) {
			    logger.log(JeusMessage_EJB12._9046_LEVEL, JeusMessage_EJB12._9046, moduleId, beanName, passivationTimeout);
			}

			if (passivationTimeout <= 0)
				passivationTimeout = -1;
		} else if (JeusEJBProperties.EJB_PASSIVATE_TIMEOUT != null) {
			passivationTimeout = JeusEJBProperties.EJB_PASSIVATE_TIMEOUT.longValue();
			if(logger.isLoggable(JeusMessage_EJB12._9047_LEVEL)) {
			    logger.log(JeusMessage_EJB12._9047_LEVEL, JeusMessage_EJB12._9047, moduleId, beanName, passivationTimeout);
			}

			if (passivationTimeout <= 0)
				passivationTimeout = -1;
		} else
            if(logger.isLoggable(JeusMessage_EJB12._9048_LEVEL)) {
                logger.log(JeusMessage_EJB12._9048_LEVEL, JeusMessage_EJB12._9048, moduleId, beanName);
            }

		/* bean pooling configuration */
		this.poolingBeans = beanInfo.isPoolingBeans();
	}
    /**
     * Creation is bracketed by startAccess and endAccess. The caller's transaction is suspended so
     * the session and the init method run outside it, and it is resumed in finally even when
     * creation fails.
     */
    public EJBIfObject createObject(EJBIfObjectType type, Method createMethod, Object[] args) throws Exception {
		startAccess();
		try {
			GTID id = TMService.suspendCurrentTransaction();
			try {
				// createBean returns an already registered session; notifySessionCreation has by
				// then copied its ID into the context.
				ObjectSession objSession = createBean();
				String sessionID = objSession.getId();
				SessionContextImpl context = (SessionContextImpl) objSession.getObject();
				EJBSessionIfObject ejbObject;
				// * add object to pool
				switch(type) {
				case EJBOBJECT:
					ejbObject = ejbSessionObjectPool.create(sessionID);
					// With IIOP export on, the new EJB object is wrapped in an IIOP implementation
					// built through the IIOP class's constructor that takes the plain
					// implementation class.
					if (exportIIOP) {
						Constructor constructor = ejbObjectImplIIOPClass.getConstructor(ejbObjectImplClass);
						IIOPObject ejbObjectImplIIOPImpl = (IIOPObject) constructor.newInstance(ejbObject);
						((EJBObjectBase) ejbObject).setIIOPObjectImpl(ejbObjectImplIIOPImpl);
					}
					break;
				case EJBOBJECTHANDLER:
				case EJBLOCALOBJECTHANDLER:
					ejbObject = ejbObjectHandlerPool.create(sessionID);
					((EJBObjectHandler)ejbObject)._setIfObjectType(type);
					break;
				case EJBLOCALOBJECT:
					ejbObject = ejbLocalSessionObjectPool.create(sessionID);
					break;
				case BUSINESSOBJECT:
					ejbObject = bizObjectPool.create(sessionID);
					break;
				default:
					// Any other object type is rejected, and the created session is left in place.
					throw new Exception("The EJB object has not been implemented." + type.name());
				}
				// The context keeps a link to its interface object, which every removal path reads
				// back to take it out of the right pool.
				context.setEJBSessionIfObject(ejbObject);

				// * call ejbCreate method with the args
				if(type == EJBIfObjectType.EJBOBJECT ||
				   type == EJBIfObjectType.EJBLOCALOBJECT ||
				   type == EJBIfObjectType.EJBOBJECTHANDLER || 
				   type == EJBIfObjectType.EJBLOCALOBJECTHANDLER) {
					/* at this moment we do not need to record XAResource -
					 * it is recorded if needed, when an invocation on the bean begins. */
					initializeContext(context);
	
					// The init method is matched by the create method's name and parameter types
					// against the map built in the constructor. With no match, the call fails with
					// EJBException.
					Method initMethod = beanInfo.getInitMethod(createMethod.getName(), createMethod.getParameterTypes());
					if (initMethod == null) {
						throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB6._4405, moduleId, beanName, createMethod));
					}
	
					/* invoke real bean callbacks */
					context.setStatus(BeanState.POST_CONSTRUCT);
					pushExecutionContext(context);
					try {
						initMethod.invoke(context.getBean(), args);
					} catch (InvocationTargetException ex) {
						// The bean's own exception is unwrapped. The bean is discarded first,
						// which destroys the session and frees the interface objects. An Error is
						// wrapped in an Exception because the method only declares Exception.
						Throwable t = ex.getTargetException();
						discardObject(context);
						throw (t instanceof Error) ? new Exception(t) : (Exception) t;
					} finally {
						popExecutionContext();
						context.setStatus(BeanState.NONE);
					}
	
					if(logger.isLoggable(JeusMessage_EJB12._9049_LEVEL)) {
					    logger.log(JeusMessage_EJB12._9049_LEVEL, JeusMessage_EJB12._9049, moduleId, beanName, initMethod);
					}
				}

				// Business-object creation skips the init call and reaches READY directly.
				context.setStatus(BeanState.READY);
				
				return ejbObject;
			} catch(Exception ex) {
			   // Creation failures are logged and rethrown unchanged; the transaction is still
			   // resumed and access ended in the finally blocks.
			   logger.log(JeusMessage_EJB12._9050_LEVEL, JeusMessage_EJB12._9050, ex, moduleId, beanName);	
			   throw ex;
			} finally {
				TMService.resumeCurrentTransaction(id);
			}
		} finally {
			endAccess();
		}
	}
    /**
     * Removal is refused while the context has a transaction. In that case the access taken by
     * getSessionContext is undone through endAccess before RemoveException is thrown, leaving the
     * session usable.
     */
    public void removeObject(EJBIfObject object) throws Exception {
		if(logger.isLoggable(JeusMessage_EJB6._4456_LEVEL)) {
		    logger.logp(JeusMessage_EJB6._4456_LEVEL, "StatefulSessionContainer", "removeWithInstanceKey", JeusMessage_EJB6._4456, moduleId, beanName);
		}

		startAccess();
		try {
			EJBSessionIfObject ejbObject = (EJBSessionIfObject) object;
			// A null invocation makes getSessionContext take the strict single-access path, so a
			// removal racing with a running call fails with ConcurrentAccessException.
			SessionContextImpl context = getSessionContext(ejbObject, null);
			if (context.getTx() != null) {
				ExecutionContext.push(executionContextForSessionManager);
				try {
					ObjectSession objSession = (ObjectSession) getSession(ejbObject._getSessionID());
					if (objSession != null)
						objSession.endAccess();
				} finally {
					ExecutionContext.pop();
				}
				throw new RemoveException(JeusMessageBundles.getMessage(JeusMessage_EJB7._4501, moduleId, beanName));
			}

			// removeCount only grows when internalRemoveObject returns without an exception.
			internalRemoveObject(context);
			/* count the number of removed objects */
			removeCount.increase();
		} catch (Exception ex) {
			if(logger.isLoggable(JeusMessage_EJB6._4466_LEVEL)) {
			    logger.log(JeusMessage_EJB6._4466_LEVEL, JeusMessage_EJB6._4466, moduleId, beanName, ex);
			}
			throw ex;
		} finally {
			endAccess();
		}
		if(logger.isLoggable(JeusMessage_EJB6._4457_LEVEL)) {
		    logger.log(JeusMessage_EJB6._4457_LEVEL, JeusMessage_EJB6._4457, moduleId, beanName);
		}
	}
	/**
	 * With a transaction attached, the context is only marked to be removed, and afterCompletion
	 * destroys it later. Otherwise the session is destroyed now. Destruction calls
	 * notifySessionDestruction, which adds one to autoRemovedEJBObjectCount, so the decrease here
	 * keeps explicit removals out of that count.
	 */
	protected void internalRemoveObject(SessionContextImpl context) throws Exception {
		String sessionID = context.getSessionID();

		EJBObjectBase ejbObject = context.getEJBObjectHandler();
		EJBLocalObjectBase ejbLocalObject = context.getEJBLocalObjectHandler();
		EJBObjectHandler ejbObjHandler = context.getEJBSesionObjectHandler();
		BusinessObjectHandler bizObject = context.getBusinessObjectHandler();
		try {
			if (context.getTx() != null) {
				context.setToBeRemoved(true);
			} else {
				ExecutionContext.push(executionContextForSessionManager);
				ObjectSession ejbSession = null;

				try {
					ejbSession = (ObjectSession) getSession(sessionID);
				} finally {
					if (ejbSession != null) {
						destroySession(ejbSession);
						autoRemovedEJBObjectCount.decrease();
					}
					ExecutionContext.pop();	
				}
			}
		} finally {
			if(ejbSessionObjectPool != null)
			    ejbSessionObjectPool.remove(sessionID, (EJBSessionIfObject)ejbObject);
			
			if(ejbLocalSessionObjectPool != null)
                ejbLocalSessionObjectPool.remove(sessionID, (EJBSessionIfObject)ejbLocalObject);
			
			if(ejbObjectHandlerPool != null)
			    ejbObjectHandlerPool.remove(sessionID, ejbObjHandler);
			
			if(bizObjectPool != null)
			    bizObjectPool.remove(sessionID, bizObject);
			
			if(logger.isLoggable(JeusMessage_EJB6._4468_LEVEL)) {
			    logger.logp(JeusMessage_EJB6._4468_LEVEL, "StatefulSessionContainer", "removeEJBBean", JeusMessage_EJB6._4468, moduleId, beanName, sessionID);
			}
		}
	}
	/**
	 * Marks the session as an exceptional removal so that notifySessionDestruction calls
	 * discardBean and does not return the context to the pool. The interface objects are then
	 * removed from their pools even if destruction throws.
	 */
	protected void discardObject(SessionContextImpl context) {
		String sessionID = context.getSessionID();

		EJBObjectBase ejbObject = context.getEJBObjectHandler();
		EJBLocalObjectBase ejbLocalObject = context.getEJBLocalObjectHandler();
		EJBObjectHandler ejbObjectHandler = context.getEJBSesionObjectHandler();
		BusinessObjectHandler bizObject = context.getBusinessObjectHandler();

		try {
			ExecutionContext.push(executionContextForSessionManager);
			try {
				EJBSession ejbSession = (EJBSession) getSession(sessionID);
    			if(ejbSession != null) {
    				ejbSession.setExceptionalRemove(true);
    				destroySession(ejbSession); // this causes notifySessionDestruction() to be called
    			}
			} finally {
				ExecutionContext.pop();
			}
		} finally {
		    if(ejbSessionObjectPool != null)
		        ejbSessionObjectPool.remove(sessionID, (EJBSessionIfObject)ejbObject);
		    
		    if(ejbLocalSessionObjectPool != null)
                ejbLocalSessionObjectPool.remove(sessionID, (EJBSessionIfObject)ejbLocalObject);
			
			if(ejbObjectHandlerPool != null)
                ejbObjectHandlerPool.remove(sessionID, ejbObjectHandler);
			
			if(bizObjectPool != null)
                bizObjectPool.remove(sessionID, bizObject);
		}

        if(logger.isLoggable(JeusMessage_EJB6._4089_LEVEL)) {
            logger.log(JeusMessage_EJB6._4089_LEVEL, JeusMessage_EJB6._4089, sessionID);
        }
	}
	/**
	 * Each step has its own catch, so the context pool, the session manager and the parent are all
	 * torn down even when an earlier step fails; failures are only printed.
	 */
	protected void undeploy() {

		try {
			if(beanContextPool != null)
			    beanContextPool.clear(true);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		logger.log(JeusMessage_EJB6._4425_LEVEL, JeusMessage_EJB6._4425, moduleId, beanName);

		try {
			SessionManagerFactory.destroySessionManager(this.sessionManagerId);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		try {
			super.undeploy();		
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
						
		logger.log(JeusMessage_EJB6._4426_LEVEL, JeusMessage_EJB6._4426, moduleId, beanName);
	}
	public boolean isStateful() {
		return true;
	}
    /**
     * With pooling, an empty fetch raises EJBException; without pooling, each bean gets a fresh
     * context. Either failure, like any other, becomes a ContainerException.
     */
    private EJBSession createBean() throws ContainerException {
		SessionContextImpl context = null;
		EJBSession ejbSession = null;
		try {
			/* bean instance creation */
			if (poolingBeans) {
				context = beanContextPool.fetch();
				if (context == null) {
					throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB7._4504, moduleId, beanName));
				}
				
			} else {
				context = newBeanContext();
			}
			
			/* create session and set parent execution context */
			ExecutionContext.push(executionContextForSessionManager);		
			try {
			    ejbSession = createSession(context);
			    // The eviction timeout is passed in seconds as computed by readPoolingInfo, and
			    // the passivation timeout is passed as stored.
			    ejbSession.setMaxInactiveInterval(this.evictionTOInt);
			    ejbSession.setPassivateTO(this.passivationTimeout);
			    ejbSession.setNeedUpdate(true); /* for preventing from fired by replication manager */
					
			    /* update session */
				try {
					// A replication failure at creation is only logged, and the new session is
					// still returned.
					callUpdateSession(beanInfo.getReplicationModeOfBean(), ejbSession);
				} catch (Exception e) {
					if(logger.isLoggable(JeusMessage_EJB12._9051_LEVEL)) {
					    logger.log(JeusMessage_EJB12._9051_LEVEL, JeusMessage_EJB12._9051, moduleId, beanName, ejbSession.getInternalId());
					}
				}		   
			} finally {
				ExecutionContext.pop();
			}

		} catch (Throwable ex) {
			throw new ContainerException(ex, JeusMessage_EJB6._4241, new String[]{moduleId, beanName});
		}

		return ejbSession;
	}
	/**
	 * Returns without replicating when the mode is NONE or the bean is not clustered. SYNC or a
	 * null mode replicates synchronously and ASYNC asynchronously; any other value also falls to
	 * asynchronous, since sync starts false.
	 */
	private void callUpdateSession(ReplicationMode modeValue, ObjectSession objSession) throws Exception {
		if (modeValue == ReplicationMode.NONE || !beanInfo.isClustered()) 	return;

		boolean sync = false;

		if (modeValue == ReplicationMode.SYNC || modeValue == null) sync = true;
		else if(modeValue == ReplicationMode.ASYNC) sync = false;
		sessionManager.updateSession(objSession, sync);
	}
    /**
     * Every new context, pooled or not, gets its extended entity managers here, at construction
     * time.
     */
    protected SessionContextImpl newBeanContext() throws IllegalAccessException, InstantiationException, InjectionException, ContainerException {
		SessionContextImpl beanContext =
			new SessionContextImpl(this, beanInfo.getSessionType(), beanInfo.isStatefulClustered());
		createExtendedEMs(beanContext);
		return beanContext;
	}
    /**
     * For each extended persistence context reference, the new context shares the entity manager
     * of the calling stateful bean when that bean holds one for the unit. Otherwise it creates a
     * new manager with a new counter. The counter counts holders: a bean A holding one manager
     * that creates bean B leaves the count at 2, and destroyExtendedEMs closes the manager only
     * when it falls back to 0.
     */
    protected void createExtendedEMs(SessionContextImpl sc) {
		Collection<PersistenceContextRef> refs = beanEnvironment.getNamingEnvManager().getNamingEnvironment().getPersistenceContextReferences();
		for(PersistenceContextRef ref : refs) {
			if(ref.getType() == PersistenceContextType.EXTENDED) {
				PersistenceUnit pu = ref.getPersistenceUnit();
				EntityManager pc = null;
				AtomicInteger refCount = null;
				
				// find in instance where invoke this method
				EJBContextImpl currentContext = this.getCurrentEJBContext();
				// If the invoking context is a stateful bean, share its extended EM for this persistence unit
				if(currentContext != null && currentContext instanceof SessionContextImpl) {
					SessionContextImpl currentSC = (SessionContextImpl)currentContext;
					if(currentSC.isStateful()) {
						pc = currentSC.getExtendedPersistenceContext(pu);
						refCount = currentSC.getExtendedPersistenceContextRefCount(pc);
					}
				}
				
				// If the caller is not stateful or holds no manager for this unit, a new one is
				// made with the reference's properties and a counter starting at 0.
				if(pc == null) {
					pc = pu.createEntityManager(ref.getProperties());
					refCount = new AtomicInteger();
				}
				
				sc.addExtendedPersistenceContext(pu, pc);
				refCount.incrementAndGet();
				sc.addExtendedPersistenceContextRefCount(pc, refCount);
			}
		}
	}
    /**
     * Attaches each extended entity manager of the context to the current JTA transaction. It does
     * nothing without a transaction or without extended managers. A SystemException from the
     * transaction manager becomes IllegalStateException.
     */
    public void associatesExtendedEMsWithTx(SessionContextImpl beanContext) throws EJBException {
		// If there is no active JTA transaction context, do nothing.
		Transaction tx;
		try {
			tx = txManager.getTransaction();
		} catch(SystemException ex) {
			throw new IllegalStateException(ex);
		}
		
		if(tx == null) return;
		
		// If the SF bean instance does not have a extended pc, do nothing
		if(!beanContext.hasExtendedPC()) return;
			
		Map<PersistenceUnit, EntityManager> map = beanContext.getExtendedPersistenceContextMap();
		for(PersistenceUnit pu : map.keySet()) {
			EntityManager pc = pu.getTxAssociatedPersistenceContext();
			EntityManager eem = map.get(pu);
			
			// For each unit, a transaction with no manager yet gets this one. A different manager
			// already bound causes EJBException, and the same manager is left alone.
			if(pc == null) {
				pu.associatePersistenceContextWithTx(eem, PersistenceContextType.EXTENDED);
			} else if(pc != eem) {
				// Only one extended EM can be associated with the same TX
				throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB7._4508, moduleId, beanName));
			} else {
				// Extended EM has already been associated with the TX. Do nothing	
			}
		}		
	}
    /**
     * Drops this context's hold on each extended manager and closes a manager once its counter
     * reaches 0. A close failure is logged, and the loop continues with the remaining managers.
     */
    protected void destroyExtendedEMs(SessionContextImpl beanContext) {
		Collection<EntityManager> pcs = beanContext.getExtendedPersistenceContexts();
		if(pcs != null) {
			for(EntityManager pc : pcs) {
				AtomicInteger refCount = beanContext.getExtendedPersistenceContextRefCount(pc);
				int count = refCount.decrementAndGet();
				
				// This pc is no longer allocated to be used any SFSB instances.
				// We can close this pc
				if(count == 0) {					
					try {
						if(logger.isLoggable(JeusMessage_EJB12._9052_LEVEL)) {
						   logger.log(JeusMessage_EJB12._9052_LEVEL, JeusMessage_EJB12._9052, moduleId, beanName, pc);	
						}
						pc.close();
					} catch(Throwable ex) {
						logger.log(JeusMessage_EJB12._9053_LEVEL, JeusMessage_EJB12._9053, ex, moduleId, beanName);
					}
				}
			}
		}
	}
    /**
     * Returns the context for an interface object and claims access to it. A missing or invalid
     * session raises NoSuchEJBException, and a failure preparing the context raises
     * ContainerException. How access is claimed depends on the access timeout, and
     * executeSessionReplication undoes the claim after the call.
     */
    protected SessionContextImpl getSessionContext(EJBSessionIfObject ifObject, Invocation invocation) throws NoSuchEJBException, ConcurrentAccessException, ContainerException {
		String sessionID = ifObject._getSessionID();
		
		ObjectSession objSession = null;
		
		
		/* to get objSession with the same executionContext as
		 * sessionManager has, we use below codes */
		ExecutionContext.push(executionContextForSessionManager);
		try {
			objSession = (ObjectSession) getSession(sessionID);
		} finally {
			ExecutionContext.pop();
		}
		
		if (objSession == null || !objSession.validate()) {
			throw new NoSuchEJBException(JeusMessageBundles.getMessage(JeusMessage_EJB7._4511, moduleId, beanName));
	    }

		SessionContextImpl context = (SessionContextImpl) objSession.getObject();
		try {
			/* at this moment we do not need to record XAResource -
			 * it is recorded if needed, when an invocation on the bean begins. */
			initializeContext(context);
		} catch (Throwable ex) {
			throw new ContainerException(ex, JeusMessage_EJB6._4241, new String[]{moduleName, beanName});
		}
		
		// A null invocation, as from removal, or an access timeout of 0 forbids waiting. A timeout
		// of -1 becomes Long.MAX_VALUE, which in practice waits until the lock is free.
		boolean concurrenctNotAllowed = false;
		long timeout = 1;
		TimeUnit timeunit = TimeUnit.MILLISECONDS;
		if(invocation == null) {
			concurrenctNotAllowed = true;
		} else {
			// The timeout and its unit come from the bean's access-timeout table for the invoked
			// method and interface type.
			AccessTimeoutHolder accessTimeHolder = beanInfo.getAccesTimeoutTable().get(invocation.getMethod(), invocation.getMethodInterfaceType());
			timeout = accessTimeHolder.getTimeout();
			timeunit = accessTimeHolder.getTimeUnit();
			if(timeout == 0) {
				concurrenctNotAllowed = true;
			} else if(timeout == -1) {
				timeout = Long.MAX_VALUE;
			}
		}
		
		if(!concurrenctNotAllowed) {
			ReentrantReadWriteLock.WriteLock lock = objSession.getWriteLock();
			try {
				if(logger.isLoggable(JeusMessage_EJB12._9438_LEVEL)) {
				    logger.log(JeusMessage_EJB12._9438_LEVEL, JeusMessage_EJB12._9438,
				               new Object[]{moduleId, beanName, objSession.getInternalId(), invocation.getMethod().getName(), timeout, timeunit});
				}
				
				// On success the write lock stays held and the access count is raised; both stay
				// that way until executeSessionReplication. For example, a timeout of 5 seconds
				// waits at most 5 seconds before ConcurrentAccessTimeoutException.
				if(lock.tryLock(timeout, timeunit)) {	
					objSession.access();
					if(logger.isLoggable(JeusMessage_EJB12._9439_LEVEL)) {
					    logger.log(JeusMessage_EJB12._9439_LEVEL, JeusMessage_EJB12._9439,
					               new Object[]{moduleId, beanName, objSession.getInternalId(), invocation.getMethod().getName()});
					}
				} else {
					throw new ConcurrentAccessTimeoutException(JeusMessageBundles.getMessage(JeusMessage_EJB6._4499, moduleId, beanName, timeout, timeunit));
				}
			} catch (InterruptedException e) {
				if(lock.isHeldByCurrentThread()) {
					lock.unlock();
					if(logger.isLoggable(JeusMessage_EJB12._9437_LEVEL)) {
					    logger.log(JeusMessage_EJB12._9437_LEVEL, JeusMessage_EJB12._9437, moduleId, beanName, objSession.getInternalId());
					}
				}
				throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB6._4500, moduleId, beanName, objSession.getInternalId()), e);
			}
		} else {
			// Without waiting, the access count is raised under the session's monitor. A count
			// above 1 means another call is active, so the increment is undone and
			// ConcurrentAccessException is thrown.
			synchronized(objSession) {
				objSession.access();
				if(objSession.getConcurrentAccessCount() > 1) {
					objSession.endAccess();
			        throw new ConcurrentAccessException(JeusMessageBundles.getMessage(JeusMessage_EJB6._4429, moduleId, beanName, objSession.getInternalId()));
				} else {
					if(logger.isLoggable(JeusMessage_EJB6._4431_LEVEL)) {
					    logger.log(JeusMessage_EJB6._4431_LEVEL, JeusMessage_EJB6._4431, new Object[]{moduleId, beanName, objSession.getInternalId()});
					}
				}
			}				
		}
		return context;
	}
    /**
     * Runs after a call and undoes what getSessionContext claimed. It ends the access, releases
     * the write lock when this thread holds it (only the waiting path takes it), flags the session
     * for update and replicates it with the method's replication mode. A replication failure is
     * only logged. If the session is gone, only the execution context is popped.
     */
    protected void executeSessionReplication(String sessionId, Method thisMethod) {
		ExecutionContext.push(executionContextForSessionManager);
		ObjectSession objSession = null;
		try {
			objSession = (ObjectSession) getSession(sessionId);
		} finally {
			if(objSession != null) {
				objSession.endAccess();
				if(logger.isLoggable(JeusMessage_EJB6._4433_LEVEL)) {
				    logger.log(JeusMessage_EJB6._4433_LEVEL, JeusMessage_EJB6._4433, new Object[]{moduleId, beanName, objSession.getInternalId()});
				}
				
				ReentrantReadWriteLock.WriteLock lock = objSession.getWriteLock();
				if(lock.isHeldByCurrentThread()) {
					lock.unlock();
					if(logger.isLoggable(JeusMessage_EJB12._9436_LEVEL)) {
					    logger.log(JeusMessage_EJB12._9436_LEVEL, JeusMessage_EJB12._9436, moduleId, beanName, thisMethod.getName());
					}
				}
	        
				objSession.setNeedUpdate(true);
				
				try {
					ReplicationMode modeValue = (ReplicationMode) beanInfo.getReplicationModeOfMethods().getValue(thisMethod);
					callUpdateSession(modeValue, objSession);
				} catch (Exception e) {
					if(logger.isLoggable(JeusMessage_EJB12._9054_LEVEL)) {
					    logger.log(JeusMessage_EJB12._9054_LEVEL, JeusMessage_EJB12._9054, moduleId, beanName, thisMethod.getName());
					}
				}
			}			
			ExecutionContext.pop();
		}
	}
    /**
     * Contexts stay in the session manager, so there is nothing to store here.
     */
    protected synchronized void putSessionContext(SessionContextImpl context) {
		// Does nothing.
	}
    /**
     * Re-locates a bean by session ID, for example from a handle. The session's current ID can
     * differ from the one requested. The context takes the current ID, is replicated with the
     * bean's mode and gets its interface object under that ID, created if absent. A missing
     * session, an invalid session or a missing context raises EJBException with its own message.
     */
    public EJBSessionIfObject findByInstanceKey(EJBIfObjectType type, String sessionID) {
		try {
		    ObjectSession objSession = null;
			
			ExecutionContext.push(executionContextForSessionManager);
			try {
				objSession = (ObjectSession) getSession(sessionID);
			} finally {
				ExecutionContext.pop();
			}
						
			if(objSession == null) {
				throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB12._9425, moduleId, beanName, sessionID));
			}

			if(!objSession.validate()) {
				throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB12._9426, moduleId, beanName, sessionID));
			}

			String newSessionID = objSession.getId();

			SessionContextImpl context = (SessionContextImpl) objSession.getObject();
			if(context == null) {
				throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB12._9427, moduleId, beanName, sessionID));
			}

			context.setSessionID(newSessionID);

			objSession.setNeedUpdate(true);
			
			try {
				callUpdateSession(beanInfo.getReplicationModeOfBean(), objSession);
			} catch(Exception e) {
				if(logger.isLoggable(JeusMessage_EJB12._9055_LEVEL)) {
				    logger.log(JeusMessage_EJB12._9055_LEVEL, JeusMessage_EJB12._9055, moduleId, beanName);
				}
			}
			
			EJBSessionIfObject ejbObject;
			switch(type) {
			case EJBOBJECT:
				// Only EJBOBJECT, EJBOBJECTHANDLER and BUSINESSOBJECT are handled. Local types
				// reach the default and end up as the generic EJBException from the Throwable
				// catch.
				ejbObject = ejbSessionObjectPool.getOrCreate(newSessionID);
				break;
			case EJBOBJECTHANDLER:
				ejbObject = ejbObjectHandlerPool.getOrCreate(newSessionID);
				((EJBObjectHandler)ejbObject)._setIfObjectType(type);
				break;
			case BUSINESSOBJECT:
				ejbObject = bizObjectPool.getOrCreate(newSessionID);
				break;
			default:
				throw new Exception("The EJB object has not been implemented." + type.name());
			}
			context.setEJBSessionIfObject(ejbObject);

			return ejbObject;			
		} catch (EJBException e) {
			if(logger.isLoggable(JeusMessage_EJB6._4451_LEVEL)) {
			    logger.log(JeusMessage_EJB6._4451_LEVEL, JeusMessage_EJB6._4451, moduleId, beanName, String.valueOf(sessionID), e);
			}
			throw e;
		} catch (Throwable t) {
			if(logger.isLoggable(JeusMessage_EJB6._4452_LEVEL)) {
			    logger.log(JeusMessage_EJB6._4452_LEVEL, JeusMessage_EJB6._4452, moduleId, beanName, String.valueOf(sessionID), t);
			}
			throw new EJBException(ErrorMsgManager.getLocalizedString(JeusMessage_EJB6._4452, sessionID));
		}
	}
    /**
     * Takes the session ID from an RMI handle or, for any other handle, from a cast to
     * IIOPHandleImpl. An RMI handle using a dynamic proxy is looked up in the handler pool, and
     * every other handle in the EJB object pool. An unknown ID raises NoSuchObjectException before
     * removeObject runs.
     */
    public void removeObjectWithHandle(Handle handle) throws Exception {
		boolean useDynamicProxyForEJB2 = false;

		if (logger.isLoggable(JeusMessage_EJB6._4453_LEVEL)) {
		    logger.logp(JeusMessage_EJB6._4453_LEVEL, "StatefulSessionContainer", "removeWithInstanceKey", JeusMessage_EJB6._4453, moduleId, beanName, handle);
		}

		String sessionID;
		if (handle instanceof RMIHandleImpl) {
			sessionID = ((RMIHandleImpl) handle).sessionID;
			useDynamicProxyForEJB2 = ((RMIHandleImpl) handle).isUseDynamicProxy();
		} else {
			sessionID = ((IIOPHandleImpl) handle).sessionID;
		}

		if (logger.isLoggable(JeusMessage_EJB6._4454_LEVEL)) {
		    logger.logp(JeusMessage_EJB6._4454_LEVEL, "StatefulSessionContainer", "removeWithInstanceKey", JeusMessage_EJB6._4454, moduleId, beanName, sessionID);
		}

		EJBIfObject ejbObj;
		if (useDynamicProxyForEJB2) {
			ejbObj = ejbObjectHandlerPool.get(sessionID);
		} else {
			ejbObj = ejbSessionObjectPool.get(sessionID);
		}
		
		if (ejbObj == null) {
			throw new NoSuchObjectException(JeusMessageBundles.getMessage(JeusMessage_EJB6._4455, moduleId, beanName, sessionID));
		}
		
		removeObject(ejbObj);
	}
    /**
     * Lets the session manager scavenge with the given timestamp under its own execution context,
     * refreshes the session count and then runs the parent's passivation.
     */
    public void passivate(long timeStamp) throws ContainerException {
		ExecutionContext.push(executionContextForSessionManager);
		try {
			this.sessionManager.scavenge(timeStamp);
			resetSessionCount();
		} finally {
			ExecutionContext.pop();
		}
		
		super.passivate(timeStamp);
	}
    public boolean isSessionSync() {
		return this.isSessionSync;
	}
    /**
     * Runs the afterBegin callback: the annotated method when one is configured, otherwise the
     * SessionSynchronization method. The context shows AFTER_BEGIN only for the duration and gets
     * its previous status back in finally. A failure that is not already EJBException is wrapped
     * in one.
     */
    public void afterBegin(EJBContextImpl ctx, Transaction tx) {
		/* 'tx' is not used here */

		if(!isSessionSync()) return;

		SessionContextImpl context = (SessionContextImpl) ctx;
		Object bean = context.getBean();
		BeanState prevStatus = context.getStatus();
		context.setStatus(BeanState.AFTER_BEGIN);
		/* invoke real bean callbacks */
		pushExecutionContext(context);
		try {
			if (beanInfo.annotatedSync()) {
				if (beanInfo.getAfterBegin() != null) {
					invokeMethod(bean, beanInfo.getAfterBegin());
				}
			} else {
				((SessionSynchronization) bean).afterBegin();
			}
			logger.log(JeusMessage_EJB7._4535_LEVEL, JeusMessage_EJB7._4535, moduleId, beanName);
		} catch (Exception e) {
			logger.log(JeusMessage_EJB7._4534_LEVEL, JeusMessage_EJB7._4534, moduleId, beanName, e);

			if (!(e instanceof javax.ejb.EJBException)) {
				throw new EJBException(e);
			} else {
				throw (EJBException) e;
			}
		} finally {
			popExecutionContext();
			context.setStatus(prevStatus);
		}
	}
    /**
     * Skipped for contexts already marked for removal. If the callback fails, the transaction is
     * marked rollback-only unless it is the null transaction, and any error doing so is ignored.
     * The bean is then discarded and the failure rethrown. The outer catch wraps an Exception in
     * EJBException, while any other Throwable is only logged there.
     */
    public void beforeCompletion(EJBContextImpl ctx, Transaction tx, boolean throwException) {
		if(!isSessionSync()) return;

		SessionContextImpl context = (SessionContextImpl) ctx;
		if (!context.isToBeRemoved()) {
			logger.log(JeusMessage_EJB7._4541_LEVEL, JeusMessage_EJB7._4541, moduleId, beanName);
			try {
				Object bean = context.getBean();
				BeanState prevStatus = context.getStatus();
				context.setStatus(BeanState.BEFORE_COMPLETION);
				pushExecutionContext(context);
				Throwable throwable = null;
				try {
					if (beanInfo.annotatedSync()) {
						if (beanInfo.getBeforeCompletion() != null) {
							invokeMethod(bean, beanInfo.getBeforeCompletion());
						}
					} else {
						((SessionSynchronization) bean).beforeCompletion();
					}
				} catch (Throwable t) {
					logger.log(JeusMessage_EJB7._4544_LEVEL, JeusMessage_EJB7._4544, moduleId, beanName, t);
					throwable = t;
					try {
						/* this nullTx represents NOT_SUPPORTED context */
						if (tx != TMService.nullTransaction) {
							if(logger.isLoggable(JeusMessage_EJB7._4545_LEVEL)) {
							    logger.logp(JeusMessage_EJB7._4545_LEVEL, "StatefulSessionContainer", "beforeCompletion", JeusMessage_EJB7._4545, moduleId, beanName);
							}

							tx.setRollbackOnly();
						}
					} catch (Throwable t1) {
					}
				} finally {
					popExecutionContext();
					context.setStatus(prevStatus);
				}
				if (throwable != null) {
					logger.log(JeusMessage_EJB7._4536_LEVEL, JeusMessage_EJB7._4536, new Object[] {moduleId, beanName, context.getSessionID(), "beforeCompletion"},
								throwable);
					discardObject(context);
					throw throwable;
				}
			} catch (Throwable ex) {
			   if(logger.isLoggable(JeusMessage_EJB7._4547_LEVEL)) {
			        logger.log(JeusMessage_EJB7._4547_LEVEL, JeusMessage_EJB7._4547, ex, moduleId, beanName);
			    }

				if (ex instanceof Exception) {
					if (!(ex instanceof javax.ejb.EJBException)) {
						throw new EJBException((Exception) ex);
					} else {
						throw (EJBException) ex;
					}
				}
			}
		}
	}
    /**
     * The transaction is cleared first, under the context's monitor, so later removal paths see no
     * transaction.
     */
    public void afterCompletion(EJBContextImpl ctx, Transaction tx, boolean committed) {
		if(logger.isLoggable(JeusMessage_EJB7._4548_LEVEL)) {
		    logger.log(JeusMessage_EJB7._4548_LEVEL, JeusMessage_EJB7._4548, moduleId, beanName, ctx);
		}
		
		SessionContextImpl context = (SessionContextImpl) ctx;
		try {
			synchronized (context) {
				context.setTx(null);
			}
			
			// For a context marked for removal, destroying the session runs
			// notifySessionDestruction. Since the transaction is now null, that returns the
			// context to the pool. If the session is already gone and pooling is on, the context
			// is reset and put back here instead. An EJBException in this step is only logged.
			if (context.isToBeRemoved()) {
				ExecutionContext.push(executionContextForSessionManager);
				try {
					ObjectSession ejbSession = (ObjectSession) getSession(context.getSessionID());
					if (ejbSession != null) {
						destroySession(ejbSession); // this causes removeBean to be called
						// and causes notifySessionDestruction() to be called
					} else if (poolingBeans) {
						context.reset();
						beanContextPool.putback(context);
					}
				} catch(EJBException ex) {
					logger.log(JeusMessage_EJB12._9056_LEVEL, JeusMessage_EJB12._9056, ex, moduleId, beanName);
				} finally {
					ExecutionContext.pop();
				}
			} else if (isSessionSync()) {
				if(logger.isLoggable(JeusMessage_EJB7._4549_LEVEL)) {
				    logger.logp(JeusMessage_EJB7._4549_LEVEL, "StatefulSessionContainer", "afterCompletion", JeusMessage_EJB7._4549, moduleId, beanName);
				}

				Object bean = context.getBean();
				BeanState prevStatus = context.getStatus();
				context.setStatus(BeanState.AFTER_COMPLETION);
				pushExecutionContext(context);
				Throwable throwable = null;
				try {
					if (beanInfo.annotatedSync()) {
						if (beanInfo.getAfterCompletion() != null) {
							invokeMethod(bean, beanInfo.getAfterCompletion(), committed);
						}
					} else {
						((SessionSynchronization) bean).afterCompletion(committed);
					}
				} catch (Throwable t) {
					logger.log(JeusMessage_EJB7._4533_LEVEL, JeusMessage_EJB7._4533, moduleId, beanName, t);
					throwable = t;
				} finally {
					popExecutionContext();
					context.setStatus(prevStatus);
				}

				// tx-replicaiton
				if (!context.isToBeRemoved() && isClustered() && committed) {
					if(logger.isLoggable(JeusMessage_EJB7._4554_LEVEL)) {
					    logger.logp(JeusMessage_EJB7._4554_LEVEL, "StatefulSessionContainer", "afterCompletion", JeusMessage_EJB7._4554, moduleId, beanName);
					}
					// we do not do replication here
				}
				if (throwable != null) {
					if(logger.isLoggable(JeusMessage_EJB7._4536_LEVEL)) {
					    logger.log(JeusMessage_EJB7._4536_LEVEL, JeusMessage_EJB7._4536, 
					                new Object[] {moduleId, beanName, context.getSessionID(), "afterCompletion"}, throwable);
					}
					discardObject(context);
					throw throwable; 
				}
			}
		} catch (Throwable ex) {
		   logger.log(JeusMessage_EJB7._4555_LEVEL, JeusMessage_EJB7._4555, moduleId, beanName, ex);
			
			if (ex instanceof Exception) {
				if (!(ex instanceof javax.ejb.EJBException)) {
					throw new EJBException((Exception) ex);
				} else {
					throw (EJBException) ex;
				}
			}
		}
	}
    /**
     * Stateful beans take no timer callbacks, so every call fails with EJBException.
     */
    public void invokeTimeoutCallbackMethod(TimerImpl timerImpl) {
		throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB6._4486, moduleId, beanName));
	}
	// Start of SessionListener-related implementation
    public void notifySessionCreation(Session session) {
		/* session is registered within the session manager, whose executioncontext is pushed */
		EJBSession ejbSession = (EJBSession) session;		
		// The session manager's ID is copied into the context, where the removal and destruction
		// paths later read it.
		SessionContextImpl context = (SessionContextImpl) ejbSession.getObject();
		assert context != null;
		
		context.setSessionID(ejbSession.getId());
	}
    /**
     * Called by the manager whenever a session goes away. An exceptional removal is discarded.
     * With no transaction the bean is removed, noting whether it had been passivated. With a
     * transaction the context is only marked, and afterCompletion finishes the work. The finally
     * block runs even after the early returns.
     */
    public void notifySessionDestruction(Session session) {
		/* session is registered within the session manager, whose executioncontext is pushed */
		EJBSession ejbSession = (EJBSession) session;
		SessionContextImpl context = (SessionContextImpl) ejbSession.getObject();

		// A session without a context has nothing to release, so only a log entry is made.
		if(context == null) {
			if(logger.isLoggable(JeusMessage_EJB12._9058_LEVEL)) {
			    logger.log(JeusMessage_EJB12._9058_LEVEL, JeusMessage_EJB12._9058, new Object[]{moduleId, beanName, session.getInternalId()});
			}
			return;
		}
		
		if(logger.isLoggable(JeusMessage_EJB12._9318_LEVEL)) {
			logger.log(JeusMessage_EJB12._9318_LEVEL, JeusMessage_EJB12._9318, new Object[]{moduleId, beanName, session.getInternalId()});
		}

		String sessionID = context.getSessionID();

		/* bean pooling */
		EJBObjectBase ejbObject = context.getEJBObjectHandler();
		EJBLocalObjectBase ejbLocalObject = context.getEJBLocalObjectHandler();
		EJBObjectHandler ejbObjectHandler = context.getEJBSesionObjectHandler();
		BusinessObjectHandler bizObject = context.getBusinessObjectHandler();

		try {
			if (ejbSession.isExceptionalRemove()) {
				discardBean(context);
				return;
			}

			/* if there is no remaining transaction, completely remove this bean context */
			if (context.getTx() == null) {
				boolean isPassivated = false;
				// The passivated flag comes from the session's own check against the current time
				// and the passivation timeout; removeBean receives it.
				if(ejbSession.checkPassivation(System.currentTimeMillis(), this.passivationTimeout)) {
					isPassivated = true;
				}

				removeBean(context, isPassivated);			
				return;
			}

			/*
			 * if transaction remains, we postpone 'bean pooling' operation after transaction is completed.
			 */
			context.setToBeRemoved(true);
			if(logger.isLoggable(JeusMessage_EJB12._9441_LEVEL)) {
				logger.log(JeusMessage_EJB12._9441_LEVEL, JeusMessage_EJB12._9441, new Object[]{moduleId, beanName, session.getInternalId()});
			}
		} finally {
			/* bean pooling */
			if (!ejbSession.isExceptionalRemove()) {
				if(poolingBeans && context.getTx() == null) {
				    context.reset();
				    beanContextPool.putback(context);
				}
			}
			ejbSession.setExceptionalRemove(false);

			/* object pooling */
			if(ejbSessionObjectPool != null)
			    ejbSessionObjectPool.remove(sessionID, (EJBSessionIfObject)ejbObject);
			
			if(ejbLocalSessionObjectPool != null)
                ejbLocalSessionObjectPool.remove(sessionID, (EJBSessionIfObject)ejbLocalObject);
			
			if(ejbObjectHandlerPool != null)
			    ejbObjectHandlerPool.remove(sessionID, ejbObjectHandler);
			
			if(bizObjectPool != null)
			    bizObjectPool.remove(sessionID, bizObject);

			// Same-JVM client records for the session's internal ID are dropped from both client
			// handler types, and every destruction, explicit or not, adds one to
			// autoRemovedEJBObjectCount.
			String internalSessionId = ejbSession.getInternalId();
			assert internalSessionId != null;
			RemoteBusinessObjectClientHandler.removeEJBInfoInSameJVM(ejbId, internalSessionId);
			RemoteEJBObjectClientHandler.removeEJBInfoInSameJVM(ejbId, internalSessionId);
			autoRemovedEJBObjectCount.increase();
		}
	}
    /**
     * Re-binds the context to this container and runs PostActivate with the caller's transaction
     * suspended, resuming it in finally. Success lowers the passivated count and sets READY. A
     * CallbackException discards the bean and becomes EJBException, while other exceptions
     * propagate unchanged.
     */
    public void notifySessionActivation(Session session) {
		/* session is activated within the session manager, whose executioncontext is pushed */
		EJBSession ejbSession = (EJBSession) session;
		SessionContextImpl context = (SessionContextImpl) ejbSession.getObject();
		assert context != null;

		try {
			context.setContainer(this);
			GTID id = TMService.suspendCurrentTransaction();
			try {
				pushExecutionContext(context);
				try {
					invokeCallback(CallbackType.POST_ACTIVATE, context);
					passivatedBeanCount.decrease();
				} finally {
					popExecutionContext();
				}
				context.setStatus(BeanState.READY);
			} finally {
				TMService.resumeCurrentTransaction(id);
			}
		} catch (CallbackException ex) {
			if(context != null) {
				if(logger.isLoggable(JeusMessage_EJB7._4536_LEVEL)) {
				    logger.logp(JeusMessage_EJB7._4536_LEVEL, "StatefulSessionContainer", "preInvokeTx", JeusMessage_EJB7._4536,
				                new Object[] {moduleId, beanName, context.getSessionID(), "activation"}, ex);
				}
				
				discardObject(context);
			}
			throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB6._4487, moduleId, beanName), ex);
		}
	}
    /**
     * Runs PrePassivate and moves one bean from the ready count to the passivated count. Any
     * failure discards the bean and is not rethrown, so the manager continues and the closing log
     * entry is still written.
     */
    public void notifySessionPassivation(Session session) {
		/* session is passivated within the session manager, whose executioncontext is pushed */
		EJBSession ejbSession = (EJBSession) session;
		SessionContextImpl context = (SessionContextImpl) ejbSession.getObject();
		assert context != null;
		
		try {
			if(logger.isLoggable(Level.WARNING)) {
			    logger.logp(Level.WARNING,  "StatefulSessionContainer", "passivateEJB", JeusMessage_EJB6._4495, moduleId, beanName, ejbSession.getInternalId());
			}
			
			pushExecutionContext(context);
			try {
				invokeCallback(CallbackType.PRE_PASSIVATE, context);
				passivatedBeanCount.increase();
				methodReadyCount.decrease();
			} finally {
				popExecutionContext();
			} 
			if(logger.isLoggable(JeusMessage_EJB6._4496_LEVEL)) {
			    logger.logp(JeusMessage_EJB6._4496_LEVEL, "StatefulSessionContainer", "passivateEJB", JeusMessage_EJB6._4496, moduleId, beanName, ejbSession.getInternalId());
			}
		} catch (Throwable ex) {			
		    if(logger.isLoggable(JeusMessage_EJB7._4536_LEVEL)) {
		        logger.logp(JeusMessage_EJB7._4536_LEVEL, "StatefulSessionContainer", "preInvokeTx", JeusMessage_EJB7._4536, 
		                    new Object[] {moduleId, beanName, context.getSessionID(), "passivation"}, ex);
		    }
			
			discardObject(context);
		} 
			
		if(logger.isLoggable(JeusMessage_EJB6._4498_LEVEL)) {
		    logger.logp(JeusMessage_EJB6._4498_LEVEL, "StatefulSessionContainer", "passivateEJB", JeusMessage_EJB6._4498, moduleId, beanName, ejbSession.getInternalId());	
		}
	}
	// Start of private classes
	private class BeanInstancePoolHandler implements InstancePoolHandler<SessionContextImpl> {
	    /**
	     * Pool hook that builds each instance through newBeanContext. The other hooks do nothing,
	     * so removal from the pool runs no bean callbacks here.
	     */
	    public SessionContextImpl createInstance() throws Exception {
			return newBeanContext();
		}
        public void afterCreateInstance(SessionContextImpl object) throws Exception {}
        public Object beforeRemoveInstances() {return null;}
        public void beforeRemoveInstance(SessionContextImpl object) {}
        public void afterRemoveInstances(Object userData) {}
	}
	// Start of statistics-related methods
	protected void initEJBTimerService() {
		// Does nothing.
	}
	/**
	 * Registers the passivation, removal, bean, object and thread statistics with the MBean in
	 * addition to the parent's; createMBean calls this.
	 */
	public void setBeanModel(EJB mo) {
		super.setBeanModel(mo);
		mo.setStatistic(passivatedBeanCount);
		mo.setStatistic(autoRemovedEJBObjectCount);
		mo.setStatistic(totalEJBBeanCount);
		mo.setStatistic(activeEJBBeanCount);
		mo.setStatistic(totalEJBObjectCount);
		mo.setStatistic(activeEJBObjectCount);
		mo.setStatistic(totalThreadCount);
		mo.setStatistic(activeThreadCount);
	}
	/**
	 * Refreshes statistics only while the container is RUNNING. For example, 3 active EJB objects
	 * and 2 active business objects give 5; with pooling and 4 available contexts the total bean
	 * count is 9. With 2 passivated beans, the active bean count is 5 − 2 = 3, and it never goes
	 * below 0.
	 */
	public void beforeStatistic() {
		if(logger.isLoggable(JeusMessage_EJB7._4500_LEVEL)) {
		    logger.logp(JeusMessage_EJB7._4500_LEVEL, "StatefulSessionContainer", "beforeStatistic", JeusMessage_EJB7._4500, moduleId, beanName);
		}

		if (getStatus() != EJBStatus.RUNNING)
			return;

		/* integer overflow can occur in here, but we just ignore it */
		/* EJB Object or Local Object */
		int ejbObjectCount = 0;
		if(ejbSessionObjectPool != null)
		    ejbObjectCount += ejbSessionObjectPool.getActiveSize();
		
		if(ejbLocalSessionObjectPool != null)
            ejbObjectCount += ejbLocalSessionObjectPool.getActiveSize();
		
		if(ejbObjectHandlerPool != null)
		    ejbObjectCount += ejbObjectHandlerPool.getActiveSize();
		
		if(bizObjectPool != null)
		    ejbObjectCount += bizObjectPool.getActiveSize();
		
		if (poolingBeans) {
			totalEJBBeanCount.set(ejbObjectCount + beanContextPool.available());
		} else {
			totalEJBBeanCount.set(ejbObjectCount);
		}			
			
		long active = ejbObjectCount - passivatedBeanCount.getCurrent();
		activeEJBBeanCount.set(active > 0 ? active : 0);
			
		// Object totals use each pool's overall size, while the active object count reuses the
		// active-size sum computed above.
		int ejbObjectTotalCount = 0;
		if(ejbSessionObjectPool != null)
		    ejbObjectTotalCount += ejbSessionObjectPool.getPoolSize();
		
		if(ejbLocalSessionObjectPool != null)
            ejbObjectTotalCount += ejbLocalSessionObjectPool.getPoolSize();

        if(ejbObjectHandlerPool != null)
		    ejbObjectTotalCount += ejbObjectHandlerPool.getPoolSize();
		
		if(bizObjectPool != null)
		    ejbObjectTotalCount += bizObjectPool.getPoolSize();
		
		totalEJBObjectCount.set(ejbObjectTotalCount);
		activeEJBObjectCount.set(ejbObjectCount);

		totalThreadCount.set(beanInfo.getThreadPoolMax());
		activeThreadCount.set(getActiveThreadNum());
	}
	/**
	 * Invokes a synchronization callback by reflection. Accessibility is turned on only when it
	 * was off and is turned back off afterwards. Any exception, including one thrown by the bean,
	 * becomes EJBException naming the method.
	 */
	private void invokeMethod(Object targetInstance, Method method, Object... arg) {
		boolean turnedOn = false;
		AccessibleObject accessible = null;
		try {
			// a private copy of the method, so its accessibility is not shared with other callers
			method = method.getDeclaringClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
			accessible = method;
			if (!accessible.isAccessible()) {
				ReflectionUtils.setAccessible(accessible, true);
				turnedOn = true;
			}
			method.invoke(targetInstance, arg);
		} catch (Exception ex) {
			throw new EJBException("Invoking the synchronization method failed." + method.getName(), ex);
		} finally {
			if (turnedOn) {
				try {
					// A SecurityException while restoring accessibility is printed and does not
					// hide the result of the call.
					ReflectionUtils.setAccessible(accessible, false);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * The calling thread's ID is kept in creatingSessions while the manager creates the session.
	 * resetSessionCount therefore counts a session still being created, and the entry is removed
	 * in finally even on failure.
	 */
	private EJBSession createSession(Object context) {
		String tid = String.valueOf(Thread.currentThread().getId());
		creatingSessions.add(tid);
		
		resetSessionCount();
		
		try {
			return (EJBSession) sessionManager.createSession(context);
		} finally {
			creatingSessions.remove(tid);
			
			resetSessionCount();
		}
	}
	/**
	 * Destruction goes through the manager, which calls notifySessionDestruction, and the session
	 * count is refreshed afterwards.
	 */
	private void destroySession(Session session) {
		sessionManager.destroy(session);
		
		resetSessionCount();
	}
	/**
	 * The session count is refreshed even when the lookup throws.
	 */
	private Session getSession(String sessionId) {
		try {
			return sessionManager.getSession(sessionId);
		} finally {
			resetSessionCount();
		}
	}
	/**
	 * Decreases this container's session count in the request count info when the manager reports
	 * no live sessions, no passivated sessions and no creations in progress; otherwise increases
	 * it. It does nothing unless the manager implements SessionMonitoring. Holding the
	 * creatingSessions lock serialises these decisions.
	 */
	private void resetSessionCount() {
		synchronized(creatingSessions) {
			if(sessionManager instanceof SessionMonitoring) {
                if(((SessionMonitoring) sessionManager).getAllSessionsSize() <= 0 && ((SessionMonitoring) sessionManager).getPassivateSessionsSize() <= 0 &&
                        creatingSessions.size() <= 0) {
                    requestCountInfo.decreaseSessionCount(this);
                } else {
                    requestCountInfo.increaseSessionCount(this);
                }
            }
		}
	}

	/**
	 * Set in startService; stopService checks it for null because the service can stop before the
	 * manager exists.
	 */
	private SessionManager sessionManager;
	/**
	 * Pushed around every session manager call so the manager and its callbacks run with this
	 * container registered in their context.
	 */
	protected ExecutionContext executionContextForSessionManager
		= new ExecutionContext();

	/**
	 * Set once in the constructor; gates the three transaction synchronization callbacks.
	 */
	private boolean isSessionSync = false;
	/* pooling info */
	private boolean poolingBeans = false;

	/**
	 * Set by readPoolingInfo: -1 when a configured value is zero or less, 0 when nothing is
	 * configured.
	 */
	private long passivationTimeout;
	/**
	 * Eviction timeout in whole seconds, at least 1 unless it is negative, capped at
	 * Integer.MAX_VALUE.
	 */
	private int evictionTOInt;

	/**
	 * Key under which the session manager is created and later destroyed in undeploy.
	 */
	private String sessionManagerId;

	/**
	 * Thread IDs, as strings, of threads currently inside createSession; read by
	 * resetSessionCount.
	 */
	private final Set<String> creatingSessions = Collections.synchronizedSet(new HashSet<String>());
}
