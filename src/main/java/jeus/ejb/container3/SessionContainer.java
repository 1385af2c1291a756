package jeus.ejb.container3;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.ejb.ConcurrentAccessException;
import javax.ejb.EJBException;
import javax.ejb.NoSuchEJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.NamingException;
import javax.naming.Reference;

import jeus.application.RequestCountInfo;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.container.namingenv.InjectionException;
import jeus.container.namingenv.InjectionInfo;
import jeus.container.namingenv.NamingEnvironment;
import jeus.container.namingenv.ResourceRef;
import jeus.ejb.BeanState;
import jeus.ejb.EJBDeploymentException;
import jeus.ejb.EJBEngine;
import jeus.ejb.EJBServerUtils;
import jeus.ejb.SessionType;
import jeus.ejb.baseimpl.BusinessHomeImpl;
import jeus.ejb.baseimpl.BusinessObjectHandler;
import jeus.ejb.baseimpl.EJBLocalObjectBase;
import jeus.ejb.baseimpl.EJBObjectBase;
import jeus.ejb.baseimpl.EJBObjectHandler;
import jeus.ejb.baseimpl.EJBSessionIfObject;
import jeus.ejb.baseimpl.InterfaceInfo;
import jeus.ejb.baseimpl.SessionContextImpl;
import jeus.ejb.client.EJBLoaderFinder;
import jeus.ejb.client.RemoteBusinessHomeClientHandler;
import jeus.ejb.container.AsyncWork;
import jeus.ejb.container.ContainerException;
import jeus.ejb.ejbserver.ActiveManager;
import jeus.ejb.interceptor.CallbackException;
import jeus.ejb.interceptor.CallbackType;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.interceptor.InvocationRequest;
import jeus.ejb.interceptor.InvocationType;
import jeus.ejb.metadata.BusinessInterface;
import jeus.ejb.metadata.MethodAttrTable;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.ejb.util.InstancePool;
import jeus.ejb.util.MethodUtils;
import jeus.jndi.jns.common.DynamicLinkRef;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.EJB;
import jeus.management.j2ee.statistics.RangeStatisticHolder;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.service.archive.ArchiveClassLoader;
import jeus.util.ThreadPoolExecutor;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB12;
import jeus.util.message.JeusMessage_EJB3;
import jeus.util.message.JeusMessage_EJB6;
import jeus.webservices.spi.EWSProvider;

/**
 * This is the base class for all session ejbs which extend <code>Container</code>. <code>SessionContainer</code>
 * is made up of home and implementation for the EJB class and JNDI registeration. It plays a role of EJB's life cycle
 * management and EJB invocation control. It's also the agent of stateful session and stateless session bean.
 *
 * <p>
 * <b> 1. Types of beans </b>
 *
 * <ul>
 * <li/> Statelful session bean
 * <li/> Stateless session bean
 * </ul>
 * </p>
 *
 * <p>
 * <b> 2. Stateful session bean </b>
 *
 * <ul>
 * <li/> It maintains SessionContext object(JEUS's) which contains EJB per session
 * </ul>
 * </p>
 *
 * <p>
 * <b> 3. Stateless session bean </b>
 *
 * <ul>
 * <li/> EJB instance is shared, so it maintains SessionContext object(JEUS's) as a shared resource.
 * </ul>
 * </p>
 *
 */
public abstract class SessionContainer extends SessionEntityContainer {
    public static final String DUMMY_SESSION_ID = "";
    // async access timeout taken from the default engine
    private long accessTO;

    protected jeus.ejb.metadata.SessionBeanInfo beanInfo;

    /**
     * It indicates that the EJB implements a session bean interface
     */
    protected boolean isSessionBeanImpl;

    /**
     * A home object only responsible for the business interface that's designated as remote one. (This home object is accessed
     * remotely whose stub is able to sent over network)
     */
    protected BusinessHomeImpl remoteBusinessHome;

    /**
     * A home object only responsible for the business interface that's designated as local one.
     */
    protected BusinessHomeImpl localBusinessHome;

    /**
     * It keeps an mapping information from a business interface's proxy to a corresponding interface itself.
     */
    protected Map<Class, InterfaceInfo> proxyInterfaceInfoTable = new HashMap<Class, InterfaceInfo>();

    /**
     * Pool of session contexts.
     */
    protected InstancePool<SessionContextImpl> beanContextPool;

    /**
     * Pool of the EJB object of session bean.
     */
    protected SessionIfObjectPool ejbSessionObjectPool;

    /**
     * Pool of the local EJB object of session bean.
     */
    protected SessionIfObjectPool ejbLocalSessionObjectPool;

    /**
     * Pool of the business object of session bean.
     */
    protected SessionIfObjectPool bizObjectPool;

    /**
     * Pool of the EJB object handlers.
     */
    protected SessionIfObjectPool ejbObjectHandlerPool;

    /**
     * Indicates the list of methods the client can invoke asynchronously.
     */
    protected MethodAttrTable<Boolean> asyncModeTable;

    /**
     * Indicates the list of AsyncWork.
     */
    protected List<AsyncWork> asyncWorkList = Collections.synchronizedList(new LinkedList<AsyncWork>());

    /**
     * This statistic is attached to the EJB model in setBeanModel. It rises in initializeContext
     * and falls in discardBean.
     */
    RangeStatisticHolder methodReadyCount = new RangeStatisticHolder("MethodReadyCount", "bean",
            "the number of beans in the method-ready state");

    private String localHomeJndiName;

    private String remoteHomeJndiName;

    /**
     * Creates an instance of <code>SessionContainer</code> instance based on its bean information through its constructor.
     *
     * @param beanInfo
     *            its SessionBeanInfo which contains SessionBean information such as bean class declaration and home object
     *            declaration
     * @param loader
     *            its class loader
     * @param securityDomain
     *            its security domain name
     * @throws ContainerException
     *             if there is any inconsistency in the deploy descriptor
     */
    protected SessionContainer(SessionBeanInfo beanInfo, ArchiveClassLoader loader, String securityDomain) throws EJBDeploymentException, ContainerException {
        super(beanInfo, loader, securityDomain);
        this.beanInfo = beanInfo;

        try {
            // These steps apply only to beans that implement the SessionBean interface.
            if (SessionBean.class.isAssignableFrom(beanClass)) {
                isSessionBeanImpl = true;

                Method setContext = beanClass.getMethod("setSessionContext", SessionContext.class);

                NamingEnvironment beanClassNamingEnv = beanInfo.getBeanNamingEnvironment();

                // A default SessionContext injection through setSessionContext is added only when
                // none is declared. An explicit injection is therefore kept, and the context is
                // not injected twice.
                if (beanClassNamingEnv.getInjectionInfo(setContext) == null) {
                    String name = EnvironmentAnnotationProcessor.getDefaultEntryName(setContext);

                    ResourceRef entry = new ResourceRef(name, SessionContext.class);

                    InjectionInfo injection = new InjectionInfo(name, setContext);
                    injection.setJndiExportName(entry.getJndiExportName());

                    beanClassNamingEnv.addEntry(beanClass, entry);
                    beanClassNamingEnv.addInjectionInfo(injection);
                }

                Method ejbRemove = beanClass.getMethod("ejbRemove", null);
                Method ejbActivate = beanClass.getMethod("ejbActivate", null);
                Method ejbPassivate = beanClass.getMethod("ejbPassivate", null);

                beanInfo.getBeanClassInterceptorInfo().addCallbackMethod(CallbackType.PRE_DESTROY,
                        ejbRemove);
                beanInfo.getBeanClassInterceptorInfo().addCallbackMethod(
                        CallbackType.POST_ACTIVATE, ejbActivate);
                beanInfo.getBeanClassInterceptorInfo().addCallbackMethod(
                        CallbackType.PRE_PASSIVATE, ejbPassivate);
            }

            initializeBusinessViewJndiNames();
            initializeBusinessInterfaceInfo();

            this.asyncModeTable = beanInfo.getAsyncModeTable();

            // for async context task.
            this.accessTO = EJBEngine.getDefaultEngine().getAsyncAccessTimeout();

        } catch (NoSuchMethodException e) {
            // A missing lifecycle or setSessionContext method surfaces as a deployment failure.
            throw new EJBDeploymentException(e);
        }
    }

    public Class getNoInterfaceClientObject() throws ClassNotFoundException {
        return beanInfo.getNoInterfaceClientObject();
    }

    private void initializeBusinessInterfaceInfo() throws EJBDeploymentException {
        if (beanInfo.hasLocalBusinessView()) {
            for (BusinessInterface bizIntf : beanInfo.getLocalBusinessInterfaces()) {
                Class intf = bizIntf.getAsClassInstance();
                // Proxy.getProxyClass returns the same class for the same loader and interface.
                // That is why getBusinessInterfaceInfoForProxy can look a proxy up by its
                // getClass().
                Class proxy = Proxy.getProxyClass(loader, intf);

                InterfaceInfo bizIntfInfo = new InterfaceInfo(intf, false, proxy);

                // Only local views can be flagged as the generated interface. The remote loop
                // never sets this.
                if (intf.getName().equals(beanInfo.getGenInterfaceName())) {
                    bizIntfInfo.setGeneratedIntf(true);
                }

                // The table is keyed by interface name. If one interface is declared both local
                // and remote, the remote entry written later replaces the local one.
                interfaceInfoTable.put(intf.getName(), bizIntfInfo);
                proxyInterfaceInfoTable.put(proxy, bizIntfInfo);

                prepareBeanMethodMap(bizIntf);
            }
        }

        if (beanInfo.hasRemoteBusinessView()) {
            for (BusinessInterface bizIntf : beanInfo.getRemoteBusinessInterfaces()) {

                Class intf = bizIntf.getAsClassInstance();
                Class proxy = Proxy.getProxyClass(loader, intf);

                InterfaceInfo bizIntfInfo = new InterfaceInfo(intf, true, proxy);

                interfaceInfoTable.put(intf.getName(), bizIntfInfo);
                proxyInterfaceInfoTable.put(proxy, bizIntfInfo);

                prepareBeanMethodMap(bizIntf);
            }
        }
    }

    private void prepareBeanMethodMap(BusinessInterface targetInterface) throws EJBDeploymentException {
        try {
            Class interfaceClass = targetInterface.getAsClassInstance();

            for (Method m : interfaceClass.getMethods()) {
                // Every interface method must have a public bean method with the same name and the
                // interface's actual parameter types. Otherwise deployment fails with the message
                // below.
                Method beanMethod = beanClass.getMethod(m.getName(), targetInterface.getActualParameterTypes(m));

                String sig = MethodUtils.getSignature(beanMethod);
                String sigOfInterface = MethodUtils.getSignature(m);
                beanMethodTable.put(sig, beanMethod); // bean method is associated
                beanMethodTable.put(sigOfInterface, beanMethod); // with signature of a business interface. So, signature of
                // interface is necessary.
                interface2beanMethodTable.put(m, beanMethod);
            }
        } catch (NoSuchMethodException e) {
            throw new EJBDeploymentException(JeusMessageBundles.getMessage(JeusMessage_EJB12._9432, moduleId, beanName,
                    beanClass.getName(), e));
        }

    }

    /**
     * Returns null for any object whose class is not a proxy class registered for this bean.
     */
    public InterfaceInfo getBusinessInterfaceInfoForProxy(Object proxy) {
        return proxyInterfaceInfoTable.get(proxy.getClass());
    }

    /**
     * Initializes the service. It sets up interceptors, the pool and the business homes, and registers the EJB home for
     * non-singleton beans.
     *
     * @exception ContainerException
     *                if any error is made while doing the initialization process
     */
    @Override
    protected void startService() throws ContainerException {
        super.startService();

        initInterceptors();

        initializePool();
        initializeBusinessHome();

        // Singleton beans get interceptors, pools and business homes, but no EJB home is
        // registered for them.
        if (beanInfo.getSessionType() != SessionType.SINGLETON) {
            registerEJBHome();
        }
    }

    /**
     * Finishes the service lifecycle. In this method, context pool initialization and timer service startup is done.
     */
    @Override
    protected void postStartService() throws ContainerException {
        // Contexts are preallocated only after startService has completed. Timers start after
        // that, so their callbacks can find ready contexts.
        initializeContextPool();
        try {
            startNonpersistentTimers();
            startPersistentTimers();
        } catch (Throwable th) {
            // Any failure while starting a timer, including an Error, is reported as a
            // ContainerException.
            if (th instanceof ContainerException)
                throw (ContainerException) th;
            else
                throw new ContainerException("Failed to start the timer.", th);
        }
    }

    /**
     * Checks if request has been finished during graceful stop.
     */
    @Override
    public void checkRequestCount(long gracefulTimeMillis) {
        try {
            // If the in-flight calls have not finished within gracefulTimeMillis, or the wait is
            // interrupted, the threads still working in this container are interrupted.
            if (!requestCountInfo.waitUntilCompleteCall(gracefulTimeMillis)) {
                ActiveManager activeManager = ActiveManager.currentActiveManager();
                activeManager.interruptThread(this);
            }
        } catch (InterruptedException e) {
            ActiveManager activeManager = ActiveManager.currentActiveManager();
            activeManager.interruptThread(this);
        }
    }

    /**
     * Returns request count.
     */
    @Override
    public int getRequestCount() {
        return requestCountInfo.getRequestCount();
    }

    /**
     * Sets requestCoutInfo.
     */
    @Override
    public void setRequestCountInfo(RequestCountInfo requestCountInfo) {
        this.requestCountInfo = requestCountInfo;
        // Each call registers this container with the given count info again.
        this.requestCountInfo.addSessionContainer(this);
    }

    /**
     * Sets the interceptors for session container.
     *
     * This method add <code>SecurityInterceptor</code> , <code>EJBObjectInterceptor</code> to interceptor list in order.
     *
     * A subclass can override this method to set up its own interceptors.
     *
     * @throws jeus.ejb.container.ContainerException
     */
    protected void initInterceptors() throws ContainerException {
        List<Interceptor> itxList = new ArrayList<Interceptor>();

        try {
            itxList.add(new SecurityInterceptor(this));
            itxList.add(new EJBObjectInterceptor(this));
        } catch (Exception ex) {
            throw new ContainerException(ex.getMessage(), ex);
        }

        // Interceptors run in list order, security first and then the EJB object interceptor. They
        // apply only to EJBOBJECT_METHOD invocations.
        interceptorTable.put(InvocationType.EJBOBJECT_METHOD, itxList.toArray(new Interceptor[itxList.size()]));
    }

    private void initializeBusinessViewJndiNames() throws ConfigurationException {
        if (beanInfo.hasRemoteBusinessView()) {
            String jndiName = EJBServerUtils.getRemoteViewJndiName(beanInfo);
            beanInfo.setRemoteBusinessBaseJndiName(jndiName);
        }

        if (beanInfo.hasLocalBusinessView()) {
            String jndiName = EJBServerUtils.getLocalViewJndiName(beanInfo);
            beanInfo.setLocalBusinessBaseJndiName(jndiName);
        }
    }

    /**
     * Creates the local and remote business homes and binds them and their business interfaces to the local, remote and,
     * if clustered, cluster JNDI. When no base JNDI name is configured, one is built from the application, module and
     * bean names.
     *
     * @exception ContainerException
     *                if the registration is not proper
     */
    protected void initializeBusinessHome() throws ContainerException {
        DeploymentContext context = DeploymentContext.currentContext();

        assert (context != null);

        try {

            // Binds the local business home and interfaces
            if (beanInfo.hasLocalBusinessView()) {
                createLocalInitialContext();

                String localhomeBaseJndiName = beanInfo.getLocalBusinessBaseJndiName();

                // This builds a default name when none is configured. A standalone module "m" with
                // bean "B" gives "m_B", and inside application "a" it gives "a_m_B". The home name
                // below then becomes "m_B#_local_biz_home".
                if (localhomeBaseJndiName == null) {
                    if (beanInfo.getModuleInfo().isStandalone()) {
                        localhomeBaseJndiName = moduleName + "_" + beanName;
                    } else {
                        localhomeBaseJndiName = applicationName + "_" + moduleName + "_" + beanName;
                    }
                }

                localHomeJndiName = localhomeBaseJndiName + "#_local_biz_home";

                localBusinessHome = new BusinessHomeImpl(this, false, localHomeJndiName);

                if (logger.isLoggable(JeusMessage_EJB12._9028_LEVEL)) {
                    logger.log(JeusMessage_EJB12._9028_LEVEL, JeusMessage_EJB12._9028, moduleId, beanName);
                }

                localHomeBind(localHomeJndiName);

                for (BusinessInterface bizInterface : beanInfo.getLocalBusinessInterfaces()) {
                    String interfaceName = bizInterface.getName();
                    Reference reference = localBusinessHome.getReference(interfaceName);

                    // This re-reads the configured base name instead of using
                    // localhomeBaseJndiName. The per-interface and base-name bindings happen only
                    // when a base name was set in the bean info, never for the module/bean default
                    // built above.
                    String baseJndiName = beanInfo.getLocalBusinessBaseJndiName();
                    if (baseJndiName != null) {
                        String bizJndiName = beanInfo.getLocalBusinessJndiName(interfaceName);
                        localBind(bizJndiName, reference, interfaceName);
                        // With exactly one local business interface, the reference is also bound
                        // under the bare base name.
                        if (beanInfo.hasSingleLocalBusinessView()) {
                            localBind(baseJndiName, reference, interfaceName);
                        }
                    }

                    String globalName_interface = beanInfo.getLocalGlobalJndiName(interfaceName);
                    localBind(globalName_interface, reference, interfaceName);
                    // The plain global name is bound to the interface only when it is the single
                    // local business view and there is no remote view. If both a single local and
                    // a single remote view exist, neither binds jndiNameInGlobal.
                    if (beanInfo.hasSingleLocalBusinessView() && !beanInfo.hasRemoteView()) {
                        localBind(jndiNameInGlobal, reference, interfaceName);
                    }
                }
                closeLocalInitialContext();

            }

            // Binds the remote business home and interfaces
            if (beanInfo.hasRemoteBusinessView()) {
                createRemoteInitialContext();
                createClusterInitialContext();

                String homeBaseJndiName = beanInfo.getRemoteBusinessBaseJndiName();

                // The same default scheme as the local view applies, and the home name gets the
                // "#_remote_biz_home" suffix.
                if (homeBaseJndiName == null) {
                    if (beanInfo.getModuleInfo().isStandalone()) {
                        homeBaseJndiName = moduleName + "_" + beanName;
                    } else {
                        homeBaseJndiName = applicationName + "_" + moduleName + "_" + beanName;
                    }
                }

                remoteHomeJndiName = homeBaseJndiName + "#_remote_biz_home";
                // Remote objects are bound under the actual name. In a cluster, the plain name is
                // then bound in the cluster context as a link to that actual name.
                String actualHomeJndiName = getActualJndiName(remoteHomeJndiName);

                remoteBusinessHome = new BusinessHomeImpl(this, true, remoteHomeJndiName);

                // The home is exported first, so the object bound into remote JNDI is its client
                // handler and not the home itself.
                RemoteBusinessHomeClientHandler remoteHomeClientHandler = (RemoteBusinessHomeClientHandler) remoteBusinessHome
                        .export();

                if (logger.isLoggable(JeusMessage_EJB12._9032_LEVEL)) {
                    logger.log(JeusMessage_EJB12._9032_LEVEL, JeusMessage_EJB12._9032, moduleId, beanName);
                }

                remoteHomeBind(actualHomeJndiName, remoteHomeClientHandler);
                if (isClustered()) {
                    clusterBind(remoteHomeJndiName, actualHomeJndiName);
                    logger.log(JeusMessage_EJB12._9033_LEVEL, JeusMessage_EJB12._9033, moduleId, beanName,
                            remoteHomeJndiName);
                }

                for (BusinessInterface bizInterface : beanInfo.getRemoteBusinessInterfaces()) {
                    String interfaceName = bizInterface.getName();
                    Reference reference = remoteBusinessHome.getReference(interfaceName);

                    String baseJndiName = beanInfo.getRemoteBusinessBaseJndiName();
                    if (baseJndiName != null) {
                        String bizJndiName = beanInfo.getRemoteBusinessJndiName(interfaceName);

                        String actualBizJndiName = getActualJndiName(bizJndiName);

                        remoteBind(actualBizJndiName, reference, interfaceName);
                        if (isClustered()) {
                            clusterBind(bizJndiName, actualBizJndiName);
                        }

                        if (beanInfo.hasSingleRemoteBusinessView()) {
                            String actualRepresentativeJndiName = getActualJndiName(baseJndiName);

                            remoteBind(actualRepresentativeJndiName, reference, interfaceName);
                            if (isClustered()) {
                                clusterBind(baseJndiName, actualRepresentativeJndiName);
                            }
                        } // if (beanInfo.hasSingleRemoteBusinessView)
                    }

                    String globalName_interface = beanInfo.getRemoteGlobalJndiName(interfaceName);

                    String actualGlobalName_interface = getActualJndiName(globalName_interface);

                    remoteBind(actualGlobalName_interface, reference, interfaceName);

                    if (isClustered()) {
                        clusterBind(globalName_interface, actualGlobalName_interface);
                    }

                    // This mirrors the local case: the plain global name goes to the remote
                    // interface only when it is the single remote business view and the bean has
                    // no local view.
                    if (beanInfo.hasSingleRemoteBusinessView() && !beanInfo.hasLocalView()) {
                        String actualGlobalName = getActualJndiName(jndiNameInGlobal);

                        remoteBind(actualGlobalName, reference, interfaceName);
                        if (isClustered()) {
                            clusterBind(jndiNameInGlobal, actualGlobalName);
                        }
                    }
                }
                closeRemoteInitialContext();
                closeClusterInitialContext();
            }
        } catch (Exception ex) {
            closeInitialContextsQuietly();
            // A ContainerException is rethrown unchanged. Any other failure, such as a
            // NamingException from a bind, is wrapped with the module and bean ids.
            if (ex instanceof ContainerException) {
                throw (ContainerException) ex;
            }
            throw new ContainerException(ex, JeusMessage_EJB3._3000, new String[] {moduleId, beanName});
        }
    }

    /******************************************************************************
     * bind EJB to cluster-JNDI
     ******************************************************************************/
    private void clusterBind(String exportName, String actualExportName) throws NamingException {
        // Rebind replaces an entry already under this name in the cluster context. The local and
        // remote helpers use bind, which fails with a NamingException if the name is taken.
        clusterCtx.rebind(exportName, new DynamicLinkRef("EJBLinkRef", actualExportName));
        if (logger.isLoggable(JeusMessage_EJB3._2997_LEVEL))
            logger.log(JeusMessage_EJB3._2997_LEVEL, JeusMessage_EJB3._2997, moduleId, beanName, exportName);

        boundClusterObjects.add(exportName);
        // The loader is registered under the exported cluster name so that name can be resolved to
        // this module's classes.
        EJBLoaderFinder.addLoader(exportName, loader);
    }

    private void remoteHomeBind(String actualHomeJndiName, RemoteBusinessHomeClientHandler remoteHomeClientHandler) throws NamingException {
        remoteCtx.bind(actualHomeJndiName, remoteHomeClientHandler);
        if (logger.isLoggable(JeusMessage_EJB12._9033_LEVEL))
            logger.log(JeusMessage_EJB12._9033_LEVEL, JeusMessage_EJB12._9033, moduleId, beanName, actualHomeJndiName);

        boundRemoteObjects.add(actualHomeJndiName);
        if (!isClustered()) {
            EJBLoaderFinder.addLoader(exportName, loader);
        }
    }

    private void remoteBind(String exportName, Reference reference, String interfaceName) throws NamingException {
        remoteCtx.bind(exportName, reference);
        if (logger.isLoggable(JeusMessage_EJB12._9030_LEVEL))
            logger.log(JeusMessage_EJB12._9030_LEVEL, JeusMessage_EJB12._9030, new Object[] {interfaceName, moduleId,
                    beanName, exportName});
        boundRemoteObjects.add(exportName);
    }

    private void localHomeBind(String homeJndiName) throws NamingException {
        localCtx.bind(homeJndiName, localBusinessHome);
        if (logger.isLoggable(JeusMessage_EJB12._9029_LEVEL))
            logger.log(JeusMessage_EJB12._9029_LEVEL, JeusMessage_EJB12._9029, moduleId, beanName, homeJndiName);
        boundLocalObjects.add(homeJndiName);
    }

    private void localBind(String exportName, Reference reference, String interfaceName) throws NamingException {
        localCtx.bind(exportName, reference);
        if (logger.isLoggable(JeusMessage_EJB12._9030_LEVEL))
            logger.log(JeusMessage_EJB12._9030_LEVEL, JeusMessage_EJB12._9030, new Object[] {moduleId, beanName,
                    interfaceName, exportName});
        boundLocalObjects.add(exportName);
    }

    /**
     * Obtains the beanContext corresponding to sessionID embedded in <code>EJBSessionIfObject</code>. It's used by all
     * container in invocation time.
     *
     * @param ejbObject
     *            EJB object in which caches sessionID
     * @param invocation
     *            System object of current call
     * @return corresponding beanContext
     * @exception NoSuchEJBException
     *                if there is no corresponding beanContext with sessionID extracted from ejbObject
     * @exception ConcurrentAccessException
     *                if two threads try to access the same EJB instance concurrently
     * @exception ContainerException
     *                if there is other problems
     */
    protected abstract SessionContextImpl getSessionContext(EJBSessionIfObject ejbObject, Invocation invocation)
            throws NoSuchEJBException, ConcurrentAccessException, ContainerException;

    /**
     * Performs any logic requires to return the given context back to this container, such as returning it to the container's
     * pool.
     *
     * @param context
     *            the context to be returned to the container
     */
    protected abstract void putSessionContext(SessionContextImpl context);

    /**
     * Initializes the pool object. Other pool specific properties are set up too.
     *
     * @throws ContainerException
     *             If there is any error occurred while initializing the pool object, this method throws <code>
     *         throws ContainerException</code>.
     */
    protected void initializePool() throws ContainerException {
    }

    /**
     * Preallocates contexts. Subclasses override this; the default does nothing.
     *
     * @throws ContainerException
     */
    protected void initializeContextPool() throws ContainerException {
    }

    /********************************************************************************
     * Allocates a new context for the EJB.
     *
     *
     * @exception ContainerException
     *                if there is any error occurred while creating a bean context
     ********************************************************************************/
    protected SessionContextImpl newBeanContext() throws IllegalAccessException, InstantiationException,
            InjectionException, ContainerException {
        // The context takes the session type and the stateful-clustered flag from the bean info.
        SessionContextImpl beanContext = new SessionContextImpl(this, beanInfo.getSessionType(), beanInfo
                .isStatefulClustered());

        if (logger.isLoggable(JeusMessage_EJB12._9035_LEVEL)) {
            logger.log(JeusMessage_EJB12._9035_LEVEL, JeusMessage_EJB12._9035, moduleId, beanName, beanContext
                    .toString());
        }

        // Extended entity managers are created before the instance exists, so they are in place
        // for injection and for the post-construct callback.
        createExtendedEMs(beanContext);

        initializeContext(beanContext);

        return beanContext;
    }

    /********************************************************************************
     * Initialize a bean context
     *
     * @param beanContext
     *            a bean context of which EJB instance will be created
     * @exception javax.ejb.EJBException
     *                if the post-construct callback fails
     ********************************************************************************/
    protected void initializeContext(SessionContextImpl beanContext) throws IllegalAccessException,
            InstantiationException, InjectionException {
        // Already initialized contexts are left as they are. The flag is set only after
        // post-construct succeeds, so a failed callback leaves the context uninitialized and the
        // counters unchanged.
        if (beanContext.isInitailized())
            return;

        newBeanInstance(beanContext);
        EWSProvider provider = EWSProvider.getProvider();
        if (provider != null) {
            provider.doInjection(beanContext, beanInfo);
        }

        // The execution context is pushed for the duration of the callback and popped in finally,
        // even when the callback fails.
        pushExecutionContext(beanContext);
        try {
            invokeCallback(CallbackType.POST_CONSTRUCT, beanContext);
            createCount.increase();
            methodReadyCount.increase();
            if (logger.isLoggable(JeusMessage_EJB12._9057_LEVEL)) {
                logger.log(JeusMessage_EJB12._9057_LEVEL, JeusMessage_EJB12._9057, moduleName, beanName);
            }
        } catch (CallbackException ex) {
            // A post-construct failure reaches the caller as an EJBException, and the context
            // never becomes READY.
            throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB6._4241, moduleName, beanName), ex);
        } finally {
            popExecutionContext();
        }

        beanContext.setInitailized(true);
        beanContext.setStatus(BeanState.READY);
    }

    /**
     * Create extended entity manager objects.
     */
    protected void createExtendedEMs(SessionContextImpl beanContext) {
    }

    /**
     * Destroy extended entity manager objects.
     */
    protected void destroyExtendedEMs(SessionContextImpl beanContext) {
    }

    /**
     * Removes EJB instance with corresponding context for EJB removal process.
     *
     * @param context
     *            context involved with EJB instance in removal process
     */
    protected void internalRemoveObject(SessionContextImpl context) throws Exception {
    }

    /**
     * After getting removed an EJB object, its context is removed and its EJB instance is discarded.
     *
     * @param context
     *            Indicates the context that involved with the removal process.
     * @throws EJBException
     */
    protected void removeBean(SessionContextImpl context) throws EJBException {
        removeBean(context, false);
    }

    /**
     * After getting removed an EJB object, its context is removed and its EJB instance is discarded.
     *
     * <p>
     * hint : <code>isPassivated</code> param means the operation is holding instance before doing remove operation or not.
     *
     * @param context
     *            Indicates the context that involved with the removal process.
     * @param isPassivated
     *            true if the instance of context is passivated; the pre-destroy callback is then skipped
     * @throws EJBException
     */
    protected void removeBean(SessionContextImpl context, boolean isPassivated) throws EJBException {
        // The instance is read before reset so the log refers to the instance held at entry.
        Object bean = context.getBean();

        pushExecutionContext(context);

        try {
            // A passivated instance skips pre-destroy. Either way, the finally block pops the
            // execution context, destroys extended entity managers and resets the context, even if
            // the callback throws.
            if (!isPassivated) {
                invokeCallback(CallbackType.PRE_DESTROY, context);
            }
        } catch (CallbackException ex) {
            Throwable cause = ex.getCause();
            // An EJBException thrown by the callback is passed on as it is. Any other cause is
            // wrapped in one.
            if (cause instanceof EJBException) {
                throw (EJBException) cause;
            } else {
                throw new EJBException((Exception) cause);
            }
        } finally {
            popExecutionContext();

            destroyExtendedEMs(context);

            context.reset();
        }

        if (logger.isLoggable(JeusMessage_EJB12._9036_LEVEL)) {
            logger.log(JeusMessage_EJB12._9036_LEVEL, JeusMessage_EJB12._9036, moduleId, beanName, bean);
        }
    }

    /**
     * Discards the EJB instance of the given context.
     *
     * @param context
     *            Indicates the context that involved with the removal process.
     */
    protected void discardObject(SessionContextImpl context) {
        discardBean(context);
    }

    /**
     * Discards the EJB instance of the given context without invoking the pre-destroy callback. The context is reset and
     * the method-ready count is decreased.
     *
     * @param context
     *            Indicates the context that involved with the removal process.
     */
    protected void discardBean(SessionContextImpl context) {
        // Unlike removeBean, no callback runs here. The method-ready count is decreased to match
        // the increase in initializeContext.
        Object bean = context.getBean();

        destroyExtendedEMs(context);

        context.reset();

        methodReadyCount.decrease();

        if (logger.isLoggable(JeusMessage_EJB12._9037_LEVEL)) {
            logger.log(JeusMessage_EJB12._9037_LEVEL, JeusMessage_EJB12._9037, moduleId, beanName, bean);
        }
    }

    @Override
    protected void stopService(long gracefulTimeMillis) {
        // Unexporting and the parent stop are guarded separately, so a failure to unexport the
        // remote home does not prevent the rest of the shutdown.
        try {
            if (remoteBusinessHome != null) {
                remoteBusinessHome.unexport();
                if (logger.isLoggable(JeusMessage_EJB12._9039_LEVEL)) {
                    logger.log(JeusMessage_EJB12._9039_LEVEL, JeusMessage_EJB12._9039, moduleId, beanName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            super.stopService(gracefulTimeMillis);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void undeploy() {
        // Every pending work is cancelled with interruption and its handle is removed. A failure
        // on one work is printed and does not stop the others. The list is cleared afterwards.
        if (asyncWorkList != null && asyncWorkList.size() > 0) {
            for (AsyncWork asyncWork : new ArrayList<AsyncWork>(asyncWorkList)) {
                try {
                    asyncWork.cancel(true);
                    asyncWork.removeHandle();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            asyncWorkList.clear();
        }
        // Pools are null when a subclass's initializePool did not create them, so each is checked
        // before clearing.
        if (ejbSessionObjectPool != null)
            ejbSessionObjectPool.clear();
        if (ejbLocalSessionObjectPool != null)
            ejbLocalSessionObjectPool.clear();
        if (ejbObjectHandlerPool != null)
            ejbObjectHandlerPool.clear();
        if (bizObjectPool != null)
            bizObjectPool.clear();

        super.undeploy();
    }

    @Override
    public void setBeanModel(EJB ejbModel) {
        super.setBeanModel(ejbModel);
        ejbModel.setStatistic(methodReadyCount);
    }

    @Override
    public EJBObjectBase getEJBObject(Object key) {
        // The key must be a session id String. Null is returned when this container has no such
        // pool.
        assert (key instanceof String);
        if (ejbSessionObjectPool != null)
            return (EJBObjectBase) ejbSessionObjectPool.getOrCreate((String) key);
        else
            return null;
    }

    @Override
    public jeus.ejb.baseimpl.EJBLocalObjectBase getEJBLocalObject(Object key) {
        assert (key instanceof String);
        if (ejbLocalSessionObjectPool != null)
            return (jeus.ejb.baseimpl.EJBLocalObjectBase) ejbLocalSessionObjectPool.getOrCreate((String) key);
        else
            return null;
    }

    @Override
    public EJBObjectHandler getEJBObjectHandler(Object key) {
        assert (key instanceof String);
        if (ejbObjectHandlerPool != null)
            return (EJBObjectHandler) ejbObjectHandlerPool.getOrCreate((String) key);
        return null;
    }

    @Override
    public BusinessObjectHandler getBusinessObjectHandler(Object key) {
        assert (key instanceof String);
        if (bizObjectPool != null)
            return (BusinessObjectHandler) bizObjectPool.getOrCreate((String) key);
        return null;
    }

    /*********************************************************************************
     * return whether this session bean is stateful or stateless.
     *
     * @return true if this is a stateful session bean. false, o.w..
     *********************************************************************************/
    public abstract boolean isStateful();

    /*********************************************************************************
     * Returns whether this container is a webservice provider. A subclass that provides a webservice SHOULD override this
     * method and return true.
     ********************************************************************************/
    public boolean isWebserviceProvider() {
        return false;
    }

    /**
     * Shrinks the pools of this container and removes timed-out asynchronous works.
     *
     * @param timeStamp
     */
    @Override
    public void passivate(long timeStamp) throws ContainerException {
        // Passivation only shrinks the pools and removes expired async works. Timed-out works are
        // checked only when the list is non-empty.
        if (beanContextPool != null)
            beanContextPool.shrink();
        if (ejbSessionObjectPool != null)
            ejbSessionObjectPool.shrink();
        if (ejbLocalSessionObjectPool != null)
            ejbLocalSessionObjectPool.shrink();
        if (bizObjectPool != null)
            bizObjectPool.shrink();
        if (ejbObjectHandlerPool != null)
            ejbObjectHandlerPool.shrink();

        if (asyncWorkList != null && asyncWorkList.size() > 0)
            synchronized (asyncWorkList) {
                removeTimeoutAsyncWork(timeStamp);
            }
    }

    private void removeTimeoutAsyncWork(long currentTime) {
        if (logger.isLoggable(JeusMessage_EJB12._9443_LEVEL)) {
            logger.log(JeusMessage_EJB12._9443_LEVEL, JeusMessage_EJB12._9443, new String[] {moduleId, beanName,
                    String.valueOf(accessTO), String.valueOf(currentTime)});
        }
        // Removal goes through the iterator, so entries can be dropped during the walk without a
        // ConcurrentModificationException.
        for (Iterator it = asyncWorkList.iterator(); it.hasNext();) {
            AsyncWork work = (AsyncWork) it.next();
            // A work is dropped only once it has finished (finished time above zero) and more than
            // accessTO milliseconds have passed since then. For example, with accessTO 30000 and a
            // finish at 1000, it stays at 31000 (a gap of exactly 30000) and is removed at 31001.
            // Works that are still running or queued are never removed here.
            if (work.getFinishedTime() > 0 && currentTime - work.getFinishedTime() > accessTO) {
                work.removeHandle();
                it.remove();

                if (logger.isLoggable(JeusMessage_EJB12._9444_LEVEL)) {
                    logger.log(JeusMessage_EJB12._9444_LEVEL, JeusMessage_EJB12._9444, work, work.getFinishedTime(),
                            (currentTime - work.getFinishedTime()));
                }
            } else {
                if (logger.isLoggable(JeusMessage_EJB12._9442_LEVEL)) {
                    logger.log(JeusMessage_EJB12._9442_LEVEL, JeusMessage_EJB12._9442, work, work.getFinishedTime());
                }
            }
        }
    }

    public Object invoke2(InvocationRequest request) throws Exception {
        // Only business methods that the async mode table marks as asynchronous are dispatched to
        // the executor. Every other request, including lifecycle and home calls, falls through to
        // the synchronous invoke at the end.
        if (request.getType() == InvocationType.BUSINESS_METHOD
                && asyncModeTable.get(request.getMethod(), request.getMethodInterfaceType(), request
                        .getInvokedInterface()).booleanValue()) {
            if (logger.isLoggable(JeusMessage_EJB12._9445_LEVEL)) {
                logger.log(JeusMessage_EJB12._9445_LEVEL, JeusMessage_EJB12._9445, new String[] {moduleId, beanName,
                        request.getMethod().getName(), request.getInvokedInterface().getName()});
            }

            // The caller's subject is captured here, on the calling thread, and handed to the
            // work, because the work later runs on an executor thread.
            Subject callerSubject = SecurityCommonService.getCurrentSubject();
            AsyncWork asyncWork = new AsyncWork(this, request, callerSubject);
            request.setAsyncWork(asyncWork);
            // The work is listed before it is submitted, so it is already tracked whenever the
            // executor may start it.
            asyncWorkList.add(asyncWork);

            try {
                Future future = getEngine().getAsyncDispatchExecutor().submit(asyncWork);
                asyncWork.setSubmittedFuture(future);
            } catch (Exception e) {
                // If submission fails, the work is taken off the list again, so passivate and
                // undeploy do not keep a work that will never run.
                asyncWorkList.remove(asyncWork);
                throw new EJBException("Unable to dispatch the asynchronous method.", e);
            }

            InterfaceInfo bizIntf = getInterfaceInfo(request.getInvokedInterface());

            // Remote business interfaces get the remote handle and local ones get the in-process
            // handle, so the returned Future fits the caller's view.
            if (bizIntf.isRemote())
                return asyncWork.getRemoteHandle();
            else
                return asyncWork.getHandle();
        }

        if (logger.isLoggable(JeusMessage_EJB12._9446_LEVEL)) {
            logger.log(JeusMessage_EJB12._9446_LEVEL, JeusMessage_EJB12._9446, new String[] {moduleId, beanName,
                    request.getMethod().getName(), request.getInvokedInterface().getName()});
        }
        return invoke(request);
    }

    public void removeAsyncWork(AsyncWork asyncWork) {
        asyncWorkList.remove(asyncWork);
    }

    /**
     * The work's runnable is removed from the executor queue so it does not start. The cast
     * requires the async dispatch executor to be a jeus.util.ThreadPoolExecutor.
     */
    public void removeAsyncWorkFromQueue(AsyncWork asyncWork) {
        ((ThreadPoolExecutor) getEngine().getAsyncDispatchExecutor()).remove(asyncWork.getRunnable());
    }

    public String getGlobalJndiName() {
        return jndiNameInGlobal;
    }

    public String getLocalHomeJndiName() {
        return localHomeJndiName;
    }

    public String getRemoteHomeJndiName() {
        return remoteHomeJndiName;
    }
}
