/*
 * Builds one server's runtime configuration from its JAXB-bound server element and writes defaults
 * straight into that bound ServerType, so later readers of the tree find every section present.
 * The constructor runs setupConfigurations once. That pass resolves the base listen address and
 * port, then prepares logging, naming, scheduler, GMS, JMX, transaction, EJB, JMS, web and system
 * thread pool settings, adding up reserved thread counts as it goes. validate is a separate call
 * that relies on fields the constructor fills, and checks those values against each other. Cluster
 * and session-share settings arrive later through setters, and several getters let the cluster's
 * values take priority over the server's own.
 */
package jeus.descriptor;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.descriptor.bind.JMXManagerDescriptorJB;
import jeus.descriptor.bind.JNDIServerDescriptorJB;
import jeus.descriptor.bind.SchedulerDescriptorJB;
import jeus.descriptor.bind.TransactionManagerDescriptorJB;
import jeus.descriptor.jeusserver.JMXManagerDescriptor;
import jeus.descriptor.jeusserver.JNDIServerDescriptor;
import jeus.descriptor.jeusserver.SchedulerDescriptor;
import jeus.server.identity.JeusEngineType;
import jeus.transaction.TransactionManagerDescriptor;
import jeus.util.JeusException;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.util.logging.JeusLoggerHierachy;
import jeus.util.message.JeusMessage_Server;
import jeus.util.properties.JeusThreadPoolProperties;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.ActionOnStuckThreadType;
import jeus.xml.binding.jeusDD.ActiveManagementType;
import jeus.xml.binding.jeusDD.AsyncServiceType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.CommonHandlerType;
import jeus.xml.binding.jeusDD.CommonWebListenerType;
import jeus.xml.binding.jeusDD.ConnectionFactoryType;
import jeus.xml.binding.jeusDD.DestinationType;
import jeus.xml.binding.jeusDD.EjbEngineType;
import jeus.xml.binding.jeusDD.EnableInteropType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.GmsType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.HttpListenerType;
import jeus.xml.binding.jeusDD.InvocationType;
import jeus.xml.binding.jeusDD.JmsResourceType;
import jeus.xml.binding.jeusDD.JmsServerType;
import jeus.xml.binding.jeusDD.JmsThreadPoolType;
import jeus.xml.binding.jeusDD.JndiInfoType;
import jeus.xml.binding.jeusDD.JspEngineType;
import jeus.xml.binding.jeusDD.LifecycleInvocationType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ListenersType;
import jeus.xml.binding.jeusDD.MonitoringType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.PoolingType;
import jeus.xml.binding.jeusDD.ResRefType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.ServiceConfig;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;
import jeus.xml.binding.jeusDD.SmtpHandlerType;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;
import jeus.xml.binding.jeusDD.SystemLoggingType;
import jeus.xml.binding.jeusDD.SystemThreadPoolType;
import jeus.xml.binding.jeusDD.ThreadPoolType;
import jeus.xml.binding.jeusDD.TimerServiceType;
import jeus.xml.binding.jeusDD.VirtualHostType;
import jeus.xml.binding.jeusDD.WebConnectionsType;
import jeus.xml.binding.jeusDD.WebContainerType;

/**
 * This class defines data structure of JeusServerConfig.
 * It is used to extract related information of server specified in domain.xml.
 *
 */
public class JEUSServerDescriptor implements JEUSConfiguration {

    private static final long serialVersionUID = 535725822898507254L;

    /**
     * The constant indicating "any inet address" (the wildcard address).
     */
    public static final String ANY_INETADDRESS = (new InetSocketAddress(1)).getAddress().getHostAddress();

    /**
     * One JAXB factory shared by all instances; every element created here as a default comes from
     * it, except in fillEjbEngineTypeWithDefaultValues, which builds a local factory of its own.
     */
    private static final ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
    /**
     * Name that fillWebEngineDefaultConfigurations looks for among the web listeners; when none
     * carries it, a listener of this name is generated with the three thread pool values below.
     */
    private static final String ADMIN_HTTP_LISTENER_NAME = "ADMIN-HTTP";
    private static final Integer ADMIN_HTTP_LISTENER_INITIAL_THREAD_MIN = 1;
    private static final Integer ADMIN_HTTP_LISTENER_INITIAL_THREAD_MAX = 32;
    /**
     * Max wait queue of the generated admin HTTP listener's thread pool, paired with a minimum of
     * 1 and a maximum of 32 threads.
     */
    private static final Integer ADMIN_HTTP_LISTENER_INITIAL_MAX_WAIT_QUEUE = 0;


    /**
     * Domain descriptor which this server configuration belongs to.
     */
    private final JEUSDomainDescriptor domainDescriptor;

    /**
     * JAXB decoded server type "server" for this object.
     */
    private final ServerType serverType;

    /**
     * Unique server name
     */
    private final String serverName;
    
    /**
     * Hash value of the server name, used as the server id.
     */
    private int serverNameHash;

    /**
     * JAXB binded system logging configuration
     */
    private List<SystemLoggingType> systemLoggingList;

    /**
     * JAXB binded user logging configuration
     */
    private SystemLoggingType userLoggingType;

    /**
     * Naming Service configuration for this server.
     * Created according to naming-server element in domain.xml.
     */
    private JNDIServerDescriptor nsDesc;


    /**
     * JeusServerScheduler configuration for this server.
     * Created according to scheduler element in domain.xml.
     */
    private SchedulerDescriptor schdulerDescrioptor;

    /**
     * GMS configuration for this server.
     * Created according to gms element in domain.xml.
     */
    private GmsType gmsType;


    /**
     * Jeus Management System configuration for this server.
     * Created according to jmx-manager element in domain.xml.
     */
    private JMXManagerDescriptor jmxDesc;

    /**
     * TransactionManager configuration for this server.
     * Created according to TmConfig element in domain.xml.
     */
    private TransactionManagerDescriptor tmDesc;

    /**
     * Jeus engine types of this server.
     */
    private final ArrayList<JeusEngineType> engineTypeList = new ArrayList<JeusEngineType>();

    /**
     * Group communication type for this server.
     */
    private GroupCommunicationInfoType groupCommunicationInfoType;

    /**
     * The object indicating system thread pool.
     * Created according to system-thread-pool element in domain.xml.
     */
    private SystemThreadPoolType systemThreadPoolType;

    /**
     * The listen address and port of base server listener.
     */
    private String listenAddress;
    /**
     * Filled by setupConfigurations; it stays 0 only until the default port is substituted, so
     * after construction it is never 0.
     */
    private int listenPort;

    /**
     * Cluster information for this server.
     */
    private ClusterType myClusterType;

    /**
     * Describes the domain wide cluster communication strategy(Session-share)
     */
    private SessionRouterConfigType domainWideSessionShareConfigType;

    /**
     * Running total of every reserved-thread-num found on listeners and on the shared pools of
     * naming-server, scheduler and tm-config; validate compares it with the system thread pool
     * max.
     */
    private int sumOfReservedNum = 0;

    /**
     * The flag for whether the system thread pool has max size constraint(default value is <code>false</code>)
     * <p>Warning!!
     * <pre>{@code true} if and only if 'max-size' of system thread pool is set in the descriptor of this server.
     * <br>Otherwise, result is <code>false</code>.</pre></p>
     */
    private boolean hasSystemThreadPoolMaxConstraint;

    /**
     * Constructor
     *
     * @param domainDescriptor domain descriptor which this server belongs to, must not be <code>null</code>.
     * @param serverType       server configuration, must not be <code>null</code>.
     * @throws DomainDescriptorException in case of configuration-validation fail
     */
    public JEUSServerDescriptor(JEUSDomainDescriptor domainDescriptor, ServerType serverType) throws DomainDescriptorException {

        //should not happen
        assert domainDescriptor != null;
        // Both arguments are dereferenced without further checks: serverType during setup and
        // domainDescriptor in validate.
        assert serverType != null;

        this.domainDescriptor = domainDescriptor;
        this.serverType = serverType;
        // An unnamed server gets an empty name; that name still feeds the server id hash, the JMS
        // broker name default and exception messages.
        if (this.serverType.isSetName()) {
            serverName = this.serverType.getName();
        } else {
            serverName = "";
        }

        // Runs the whole setup pass, which mutates the passed ServerType in place, so the caller's
        // object ends up holding all filled defaults.
        setupConfigurations();
    }

    /**
     * This method setups configurations from jeus-domain.xml.
     */
    private void setupConfigurations() throws DomainDescriptorException {
        // The id is derived only from the name, so it stays stable across runs for the same name;
        // see makeEngineContainerHashId for its 0 to 127 range.
        serverNameHash = makeEngineContainerHashId(serverName);

        // 0. Setup listen port.
        if (serverType.isSetListeners()) {
            // The port and address come from the listener whose name matches the declared base
            // name; when no base is declared, or no listener matches, both stay unset here and
            // fall back below.
            if (serverType.getListeners().isSetBase()) {
                for (ListenerType listenerType : serverType.getListeners().getListener()) {
                    if (listenerType.getName().equals(serverType.getListeners().getBase())) {
                        listenPort = listenerType.getListenPort();
                        listenAddress = listenerType.getListenAddress();
                        break;
                    }
                }
            }
        }
        // This runs before a missing BASE listener is generated further down, so a server without
        // a base listener always reports this default port rather than the generated listener's
        // value.
        if (listenPort == 0) {
            listenPort = 9736;
        }
        // With no address configured the server reports the wildcard address, which
        // getSpecifiedListenAddress turns back into null.
        if (listenAddress == null) {
            listenAddress = JEUSServerDescriptor.ANY_INETADDRESS;
        }

        // 1. Prepare system-logging, system-user-logging
        prepareSystemLoggingConfiguration();
        // System logging is prepared first and always ends with at least one logger; user logging
        // is filled only when the element is present.
        prepareUserLoggingConfiguration();

        // 2. Prepare naming-server configuration
        nsDesc = JNDIServerDescriptorJB.getJNDIServerDescriptor(serverType);

        // 4. Prepare scheduler configuration
        if (serverType.isSetScheduler()) {
            // The scheduler descriptor exists only when the element is set, so
            // getSchedulerDescriptor may return null and validate skips it.
            schdulerDescrioptor = SchedulerDescriptorJB.getSchedulerDescriptor(serverType.getScheduler());
        }

        // fill default values
        if (!serverType.isSetClassFtp()) {
            // Each of these four flags is written back with its schema default when absent, so the
            // later isSet checks in useMEJB, isClassFTPEnabled, isLogStdoutToRawFormat and
            // getInvocationManagerAction see a value for the non-clustered case.
            serverType.setClassFtp(serverType.getDefaultClassFtp());
        }
        if (!serverType.isSetUseMEJB()) {
            serverType.setUseMEJB(serverType.getDefaultUseMEJB());
        }
        if (!serverType.isSetLogStdoutToRawFormat()) {
            serverType.setLogStdoutToRawFormat(serverType.getDefaultLogStdoutToRawFormat());
        }

        if (!serverType.isSetActionOnResourceLeak()) {
            serverType.setActionOnResourceLeak(serverType.getDefaultActionOnResourceLeak());
        }

        // 7. Prepare Gms configurations
        prepareGmsConfigurations();

        // 8. Prepare JMX configurations
        this.jmxDesc = JMXManagerDescriptorJB.getJMSManagerDescriptor(serverType.getJmxManager());

        // 9-1. Reserved-thread-num
        if (serverType.isSetListeners()) {
            // Listener defaults are filled before reserved counts are read; only listeners that
            // declare reserved-thread-num add to the sum.
            XmlUtils.fillDefault(serverType.getListeners());
            for (ListenerType listenerType : serverType.getListeners().getListener()) {
                if (listenerType.isSetReservedThreadNum()) {
                    sumReservedThreadNum(listenerType.getReservedThreadNum());
                }
            }
        } else {
            // An empty listeners element is installed so that the base-listener check below and
            // fillWebEngineDefaultConfigurations can call getListeners without a null check.
            ListenersType listenersType = new ListenersType();
            serverType.setListeners(listenersType);
        }

        // If a Base Server Listener is not configured, make one.
        if (serverType.getListeners().isSetBase() == false) {
            // A listener named BASE is created with schema defaults and declared as the base; the
            // admin HTTP listener generated later is bound to this name through getBase.
            ListenersType listenersType = serverType.getListeners();
            String generatedListenerName = "BASE";
            ListenerType listenerType = XmlUtils.fillDefault(new ListenerType());
            listenerType.setName(generatedListenerName);
            listenersType.setBase(generatedListenerName);
            listenersType.getListener().add(listenerType);
        }

        // Check the uniqueness of listener name and port
        Set<String> listenerNames = new HashSet<String>();
        // Names and ports must each be unique across all listeners, generated BASE included. For
        // example, two listeners both on port 9000 make the second add return false and
        // construction fails with the duplicated port in the message.
        Set<Integer> ports = new HashSet<Integer>();
        for (ListenerType listenerType : serverType.getListeners().getListener()) {
            if (listenerNames.add(listenerType.getName()) == false) {
                throw new DomainDescriptorException("duplicated listener name: " + listenerType.getName());
            }
            if (ports.add(listenerType.getListenPort()) == false) {
                throw new DomainDescriptorException("duplicated listener port: " + listenerType.getListenPort());
            }
        }

        // 9-2. Reserved-thread-num
        if (serverType.isSetNamingServer()) {
            // Only the shared pool of naming-server contributes; each nesting level is checked
            // with isSet so that absent elements add nothing.
            if (serverType.getNamingServer().isSetPooling()) {
                if (serverType.getNamingServer().getPooling().isSetShared()) {
                    if (serverType.getNamingServer().getPooling().getShared().isSetReservedThreadNum()) {
                        sumReservedThreadNum(serverType.getNamingServer().getPooling().getShared().getReservedThreadNum());
                    }
                }

            }
        }

        // 9-3. Reserved-thread-num
        if (serverType.isSetScheduler()) {
            // Same rule for the scheduler: only a reserved-thread-num on its shared pool is
            // counted.
            if (serverType.getScheduler().isSetPooling()) {
                if (serverType.getScheduler().getPooling().isSetShared()) {
                    if (serverType.getScheduler().getPooling().getShared().isSetReservedThreadNum()) {
                        sumReservedThreadNum(serverType.getScheduler().getPooling().getShared().getReservedThreadNum());
                    }
                }
            }
        }

        // 9-4. Reserved-thread-num
        if (serverType.isSetTmConfig()) {
            // Same rule for tm-config; the transaction descriptor is then built from the full
            // server element.
            if (serverType.getTmConfig().isSetPooling()) {
                if (serverType.getTmConfig().getPooling().isSetShared()) {
                    if (serverType.getTmConfig().getPooling().getShared().isSetReservedThreadNum()) {
                        sumReservedThreadNum(serverType.getTmConfig().getPooling().getShared().getReservedThreadNum());
                    }
                }
            }
        }

        tmDesc = TransactionManagerDescriptorJB.getTransactionManagerDescriptor(serverType);

        // 11-1. Initialize EjbEngine member
        fillEjbEngineTypeWithDefaultValues();
        // EJB is registered unconditionally, after the EJB element has been created or completed.
        engineTypeList.add(JeusEngineType.EJB);

        // 11-3. JMS engine
        if (!serverType.isSetJmsEngine()) {
            // When the server has no JMS engine, one is created with a single service config named
            // default, so every server leaves setup with a JMS engine.
            JmsServerType jmsServerType = new JmsServerType();
            serverType.setJmsEngine(jmsServerType);

            ServiceConfig serviceConfig = XmlUtils.fillDefault(new ServiceConfig());
            serviceConfig.setName("default");
            jmsServerType.getServiceConfig().add(serviceConfig);
        }

        // Defaults are filled on the engine before its individual fields are inspected below.
        XmlUtils.fillDefault(serverType.getJmsEngine());
        JmsServerType jmsServerType = serverType.getJmsEngine();
        // JMS Thread Pool
        if (!jmsServerType.isSetThreadPool()) {
            // A default JMS thread pool is attached only when none is configured.
            JmsThreadPoolType threadPoolType = XmlUtils.fillDefault(new JmsThreadPoolType());
            jmsServerType.setThreadPool(threadPoolType);
        }
        // If jmsServer has no broker-name, it store as jeus server-name.
        if (!(jmsServerType.isSetBrokerName())) {
            // The broker name falls back to the server name, which is empty for an unnamed server.
            jmsServerType.setBrokerName(this.serverName);
        }

        // Fill out default value
        if (jmsServerType.isSetConnectionFactory()) {
            // A connection factory without an export name is exported under its own name.
            for (ConnectionFactoryType connectionFactoryType : jmsServerType.getConnectionFactory()) {
                if (!connectionFactoryType.isSetExportName()) {
                    connectionFactoryType.setExportName(connectionFactoryType.getName());
                }
            }
        }

        // JMS is registered unconditionally, in second place after EJB.
        engineTypeList.add(JeusEngineType.JMS);

        if (serverType.isSetJmsResource()) {
            // JMS resources are optional; when present, each destination without an export name is
            // exported under its own name.
            XmlUtils.fillDefault(serverType.getJmsResource());
            JmsResourceType jmsResourceType = serverType.getJmsResource();
            if (jmsResourceType.isSetDestination()) {
                for (DestinationType destinationType : jmsResourceType.getDestination()) {
                    if (!destinationType.isSetExportName()) {
                        destinationType.setExportName(destinationType.getName());
                    }
                }
            }
        }

        // 11-2. fill web engine default configurations
        fillWebEngineDefaultConfigurations();

        // SERVLET comes last, so the engine list always reads EJB, JMS, SERVLET after one
        // construction.
        engineTypeList.add(JeusEngineType.SERVLET);

        // Runs after all reserved counts are summed; it records whether max was configured before
        // the default max of 100 is written in.
        prepareSystemThreadPoolConfigurations();
        
        if(serverType.getJmxManager() != null){
        	// The JMX descriptor was already built from this element earlier in setup; this fills
        	// the remaining defaults in the bound element itself.
        	XmlUtils.fillDefault(serverType.getJmxManager());
        }

        if (serverType.isSetLifecycleInvocation()) {
            // Ids are completed and checked only when lifecycle invocations exist; a clash ends
            // construction with an exception.
            assignInvactionId();
        }    
    }

    /**
     * Ensures the web engine, its web connections, an admin HTTP listener, monitoring, access
     * logs, session config and JSP engine all exist, then fills schema defaults over the whole web
     * engine. It must run after the listeners are set up, because the generated admin listener is
     * bound to the base listener name.
     */
    private void fillWebEngineDefaultConfigurations() {
        // Either the configured web engine or a new one that is attached to the server before
        // anything else is added to it.
        WebContainerType webEngineType;
        if (serverType.isSetWebEngine()) {
            webEngineType = serverType.getWebEngine();
        } else {
            webEngineType = objectFactory.createWebContainerType();
            serverType.setWebEngine(webEngineType);
        }

        // admin http
        boolean needAdminHttpListener = true;
        WebConnectionsType webConnectionsType = webEngineType.getWebConnections();
        if (webConnectionsType == null) {
            webConnectionsType = objectFactory.createWebConnectionsType();
            webEngineType.setWebConnections(webConnectionsType);
        }

        // Every entry in this mixed list is cast to CommonWebListenerType below, so each kind of
        // web listener placed here has to be that type or the cast fails.
        List listeners = webConnectionsType.getWebtobConnectorOrTmaxConnectorOrAjp13Listener();
        if (!listeners.isEmpty()) {
            for (Object webListener : listeners) {
                CommonWebListenerType listenerType = (CommonWebListenerType) webListener;
                // The match is on the exact name, case included; a user-defined listener with this
                // name suppresses the generated one, whatever its settings.
                if (ADMIN_HTTP_LISTENER_NAME.equals(listenerType.getName())) {
                    needAdminHttpListener = false;
                    break;
                }
            }
        }

        if (needAdminHttpListener) {
            ListenersType listenersType = serverType.getListeners();
            String baseListenerName = listenersType.getBase();
            // The new listener is added to the same live list that was searched, so it becomes
            // part of the server's web connections.
            listeners.add(makeAdminHttpListener(webEngineType, baseListenerName));
        }

        //===========================================================================
        // fills starting default values
        // 1. fill 'monitoring' element default values
        if (webEngineType.isSetMonitoring()) {
            // Monitoring is either completed or created with defaults, so it is always present
            // afterwards.
            XmlUtils.fillDefault(webEngineType.getMonitoring());
        } else {
            MonitoringType monitoringType = objectFactory.createMonitoringType();
            XmlUtils.fillDefault(monitoringType);
            webEngineType.setMonitoring(monitoringType);
        }

        // 2. fill 'access-log' element default values
        AccessLogType accessLogType = webEngineType.getAccessLog();
        if (accessLogType == null) {
            accessLogType = objectFactory.createAccessLogType();
            XmlUtils.fillDefault(accessLogType);
            webEngineType.setAccessLog(accessLogType);
        }
        // Only the engine-level access log is forced off its parent handlers; the virtual host
        // access logs below keep whatever they declare or default to.
        accessLogType.setUseParentHandlers(false);
        // Adds a file handler named accessLogFileHandler only if this access log has no handlers
        // yet; the returned handler is not needed here.
        checkAndGetHandlerType(accessLogType, "accessLogFileHandler");

        if (webEngineType.isSetVirtualHost()) {
            // Each virtual host gets its own access log when missing, and a default file handler
            // when that log has no handlers.
            for (VirtualHostType virtualHostType : webEngineType.getVirtualHost()) {
                accessLogType = virtualHostType.getAccessLog();
                if (accessLogType == null) {
                    accessLogType = objectFactory.createAccessLogType();
                    XmlUtils.fillDefault(accessLogType);
                    virtualHostType.setAccessLog(accessLogType);
                }
                checkAndGetHandlerType(accessLogType, "accessLogFileHandler");
            }
        }

        // 3. fill 'session-config' element default values
        if (!webEngineType.isSetSessionConfig()) {
            // Session config, its tracking mode and its session cookie are created empty here,
            // then filled by the final fillDefault on the web engine.
            webEngineType.setSessionConfig(objectFactory.createSessionConfigType());
        }
        SessionConfigType sessionConfigType = webEngineType.getSessionConfig();
        if (!sessionConfigType.isSetTrackingMode()) {
            sessionConfigType.setTrackingMode(objectFactory.createSessionTrackingModeType());
        }
        if (!sessionConfigType.isSetSessionCookie()) {
            sessionConfigType.setSessionCookie(objectFactory.createSessionCookieConfigType());
        }

        // create JspEngine type
        if (!webEngineType.isSetJspEngine()) {
            // A missing JSP engine is created with its defaults already filled.
            JspEngineType jspEngineType = objectFactory.createJspEngineType();
            XmlUtils.fillDefault(jspEngineType);
            webEngineType.setJspEngine(jspEngineType);
        }

        // 4. fill entire web-engine element with default values
        XmlUtils.fillDefault(webEngineType);
        //===========================================================================
    }

    /**
     * Builds the admin HTTP listener bound to the given server listener, with a pool of 1 to 32
     * threads and a wait queue of 0. It attaches web connections itself when absent; the caller
     * adds the returned listener to the list.
     */
    private static HttpListenerType makeAdminHttpListener(WebContainerType webEngineType, String baseListenerName) {
        WebConnectionsType webConnectionsType;
        webConnectionsType = webEngineType.getWebConnections();
        if (webConnectionsType == null) {
            webConnectionsType = objectFactory.createWebConnectionsType();
            webEngineType.setWebConnections(webConnectionsType);
        }

        HttpListenerType adminHttpType = objectFactory.createHttpListenerType();
        adminHttpType.setName(ADMIN_HTTP_LISTENER_NAME);
        adminHttpType.setServerListenerRef(baseListenerName);
        ThreadPoolType threadPoolType = objectFactory.createThreadPoolType();
        threadPoolType.setMin(ADMIN_HTTP_LISTENER_INITIAL_THREAD_MIN);
        threadPoolType.setMax(ADMIN_HTTP_LISTENER_INITIAL_THREAD_MAX);
        threadPoolType.setMaxWaitQueue(ADMIN_HTTP_LISTENER_INITIAL_MAX_WAIT_QUEUE);
        adminHttpType.setThreadPool(threadPoolType);
        return adminHttpType;
    }

    /**
     * Gives an access log a handler element and, when that element holds no handlers, a file
     * handler with the given name, append off and schema defaults. An access log that already
     * lists any handler of any kind is left as it is.
     */
    private static HandlerType checkAndGetHandlerType(AccessLogType accessLogType, String fileHandlerName) {
        HandlerType handlerType = accessLogType.getHandler();
        if (handlerType == null) {
            handlerType = objectFactory.createHandlerType();
            accessLogType.setHandler(handlerType);
        }

        List handlers = handlerType.getFileHandlerOrSmtpHandlerOrSocketHandler();
        if (!handlers.isEmpty()) {
            return handlerType;
        }

        FileHandlerType fileHandler = objectFactory.createFileHandlerType();
        fileHandler.setName(fileHandlerName);
        fileHandler.setAppend(false);
        XmlUtils.fillDefault(fileHandler);
        handlers.add(fileHandler);
        return handlerType;
    }

    /**
     * Gives every lifecycle invocation an id unique within its class entry. The list of candidates
     * starts as 0 to n-1; explicitly set ids are removed from it, and unset invocations take the
     * remaining candidates in order. For three invocations where only the second has id 2, the
     * candidates shrink to [0, 1], so the first gets 0 and the third gets 1.
     */
    private void assignInvactionId() throws DomainDescriptorException {
        for (LifecycleInvocationType lifeCycleInvocation : serverType.getLifecycleInvocation()) {
            List<InvocationType> invocations = lifeCycleInvocation.getInvocation();
            List<Integer> candidateIdList = new ArrayList<Integer>(invocations.size());
            Set<Integer> resultIdList = new HashSet<Integer>(invocations.size());

            for (int i = 0; i < invocations.size(); i++) {
                candidateIdList.add(i);
            }

            for (InvocationType invocation : invocations) {
                if (invocation.isSetId()) {
                    Integer id = invocation.getId();
                    // id is an Integer, so this removes the value, not the element at that index;
                    // an explicit id outside 0 to n-1 removes nothing.
                    candidateIdList.remove(id);
                    resultIdList.add(id);
                }
            }

            int index = 0;
            for (InvocationType invocation : invocations) {
                if (!invocation.isSetId()) {
                    // Each explicit id removes at most one candidate, so at least as many
                    // candidates remain as there are unset invocations and this get stays in
                    // range.
                    Integer id = candidateIdList.get(index++);
                    invocation.setId(id);
                    resultIdList.add(id);
                }
            }

            // A size mismatch means two ids collided. For two invocations that both declare 5, the
            // set holds only {5}, size 1 against 2, and the exception names the invocation class.
            if (resultIdList.size() != invocations.size()) {
                throw new DomainDescriptorException(serverName + " has the same invocation id of lifecycle-invocation for " + lifeCycleInvocation.getClassName());
            }
        }
    }

    /**
     * Fill the missing values of ejb engine with default values.
     */
    private void fillEjbEngineTypeWithDefaultValues() {
        // After creating the EJB engine when missing, it also creates active management, a timer
        // service with a thread pool and an async service. It fills the remaining defaults last,
        // so every nested element is present before fillDefault runs.
        if (serverType != null) {
            ObjectFactory objectFactory = new ObjectFactory();
            if (!serverType.isSetEjbEngine()) {
                EjbEngineType ejbEngineType = objectFactory.createEjbEngineType();
                serverType.setEjbEngine(ejbEngineType);
            }
            EjbEngineType ejbEngineType = serverType.getEjbEngine();
            if (!ejbEngineType.isSetActiveManagement()) {
                ActiveManagementType activeManagementType = objectFactory.createActiveManagementType();
                ejbEngineType.setActiveManagement(activeManagementType);
            }
            if (!ejbEngineType.isSetTimerService()) {
                TimerServiceType timerServiceType = objectFactory.createTimerServiceType();
                ejbEngineType.setTimerService(timerServiceType);
            }
            TimerServiceType timerServiceType = ejbEngineType.getTimerService();
            if (!timerServiceType.isSetThreadPool()) {
                PoolingType poolingType = objectFactory.createPoolingType();
                timerServiceType.setThreadPool(poolingType);
            }

            if (!ejbEngineType.isSetAsyncService()) {
                AsyncServiceType asyncServiceType = objectFactory.createAsyncServiceType();
                ejbEngineType.setAsyncService(asyncServiceType);
            }

            XmlUtils.fillDefault(ejbEngineType);
        }
    }

    /**
     * The GMS element is always written back to the server, so a newly created one becomes part of
     * the bound configuration and getGmsType never returns null after construction.
     */
    private void prepareGmsConfigurations() {
        if (serverType.isSetGms()) {
            gmsType = serverType.getGms();
        } else {
            gmsType = objectFactory.createGmsType();
        }
        fillGmsTypeWithDefaultValues();
        serverType.setGms(gmsType);
    }

    /**
     * Each of the four GMS timing and retry values takes its schema default only when absent.
     */
    private void fillGmsTypeWithDefaultValues() {
        if (!gmsType.isSetFailureDetectionTries()) {
            gmsType.setFailureDetectionTries(gmsType.getDefaultFailureDetectionTries());
        }
        if (!gmsType.isSetFailureDetectionTimeout()) {
            gmsType.setFailureDetectionTimeout(gmsType.getDefaultFailureDetectionTimeout());
        }
        if (!gmsType.isSetFailureVerificationTimeout()) {
            gmsType.setFailureVerificationTimeout(gmsType.getDefaultFailureVerificationTimeout());
        }
        if (!gmsType.isSetDiscoveryTimeout()) {
            gmsType.setDiscoveryTimeout(gmsType.getDefaultDiscoveryTimeout());
        }
    }

    /**
     * Not set by the constructor; it stays null until setGroupCommunicationType is called.
     */
    public GroupCommunicationInfoType getGroupCommunicationInfoType() {
        return groupCommunicationInfoType;
    }

    public void setGroupCommunicationType(GroupCommunicationInfoType groupCommunicationInfoType) {
        this.groupCommunicationInfoType = groupCommunicationInfoType;
    }

    /**
     * Accumulates without bounds checks; validate catches a sum that reaches the pool max only
     * when max was configured.
     */
    private void sumReservedThreadNum(int reservedNum) {
        this.sumOfReservedNum += reservedNum;
    }

    public int getSumOfReservedThreadNum() {
        return sumOfReservedNum;
    }

    /**
     * Setup system logger configurations for this server.
     */
    public void prepareSystemLoggingConfiguration() {
        // Makes sure a jeus logger exists, then fills defaults on every logger. systemLoggingList
        // is the server element's own list, so loggers added here also become part of the bound
        // configuration.
        boolean jeusLogger = false;
        systemLoggingList = serverType.getSystemLogging();

        if (serverType.isSetSystemLogging()) {
            for (SystemLoggingType systemLoggingType : systemLoggingList) {
                String loggerName = systemLoggingType.getName();
                // A logger with no name, an empty name or the name jeus counts as the jeus logger,
                // so no extra logger is added.
                if (loggerName == null || loggerName.equals("") || loggerName.equals("jeus")) {
                    jeusLogger = true;
                    break;
                }
            }
            if (!jeusLogger) {
                SystemLoggingType systemLoggingType = objectFactory.createSystemLoggingType();
                // The added logger has no name; the fill pass below names it jeus.
                systemLoggingList.add(systemLoggingType);
            }
        } else {
            SystemLoggingType systemLoggingType = objectFactory.createSystemLoggingType();
            systemLoggingList.add(systemLoggingType);
        }

        fillSystemLoggingTypeWithDefaultValues();
    }

    /**
     * Fills the missing values of systemLoggingList with default values.
     */
    private void fillSystemLoggingTypeWithDefaultValues() {
        // Fills names, levels, parent-handler flags, formatters and handlers for each logger. A
        // non-jeus logger without handlers is skipped after the basic fields, while the jeus
        // logger always ends up with a handler element holding at least one handler.
        for (SystemLoggingType systemLoggingType : systemLoggingList) {
            if (!systemLoggingType.isSetName()) {
                systemLoggingType.setName("jeus");
            }
            if (!systemLoggingType.isSetLevel()) {
                systemLoggingType.setLevel(systemLoggingType.getDefaultLevel());
            }
            if (!systemLoggingType.isSetUseParentHandlers()) {
                systemLoggingType.setUseParentHandlers(systemLoggingType.getDefaultUseParentHandlers());
            }

            // The jeus logger never uses parent handlers, whatever was configured.
            if (systemLoggingType.getName().equals("jeus")) {
                systemLoggingType.setUseParentHandlers(false);
            } else if (!systemLoggingType.isSetUseParentHandlers() && !systemLoggingType.isSetHandler()) {
                systemLoggingType.setUseParentHandlers(systemLoggingType.getDefaultUseParentHandlers());
            }

            if (!systemLoggingType.isSetFormatterClass()) {
                systemLoggingType.setFormatterClass(systemLoggingType.getDefaultFormatterClass());
            }

            HandlerType handlerType;
            if (systemLoggingType.isSetHandler()) {
                handlerType = systemLoggingType.getHandler();
            } else if (systemLoggingType.getName().equals("jeus")) {
                handlerType = objectFactory.createHandlerType();
            } else {
                continue;
            }

            List<CommonHandlerType> handlerTypeList = handlerType.getFileHandlerOrSmtpHandlerOrSocketHandler();
            // An empty handler list gets one file handler named FileHandler; its file name comes
            // from the default logger setting when one exists for the logger name, otherwise from
            // the logger name, with .log appended.
            if (handlerTypeList.isEmpty()) {
                FileHandlerType fileHandlerType = objectFactory.createFileHandlerType();
                fileHandlerType.setName("FileHandler");
                fileHandlerType.setLevel(fileHandlerType.getDefaultLevel());
                // For the jeus logger, defaultLoggerSetting must have an entry for the logger
                // name. Its file name plus ".log" becomes the log file name. A logger without an
                // entry uses its own name instead.
                JeusLoggerConfiguration.LoggerSetting defaultSetting =
                        JeusLoggerConfiguration.defaultLoggerSetting.get(systemLoggingType.getName());
                fileHandlerType.setFileName((defaultSetting != null ? defaultSetting.fileName : systemLoggingType.getName()) + ".log");
                fileHandlerType.setEnableRotation(fileHandlerType.getDefaultEnableRotation());
                fileHandlerType.setRotationDir("${SERVER_HOME}/logs");
                fileHandlerType.setValidDay(fileHandlerType.getDefaultValidDay());
                fileHandlerType.setBufferSize(fileHandlerType.getDefaultBufferSize());
                fileHandlerType.setAppend(fileHandlerType.getDefaultAppend());
                handlerTypeList.add(fileHandlerType);
            } else {
                // Existing handlers only get missing values filled; none are added or removed.
                for (CommonHandlerType commonHandlerType : handlerTypeList) {
                    if (!commonHandlerType.isSetLevel()) {
                        commonHandlerType.setLevel(commonHandlerType.getDefaultLevel());
                    }

                    if (commonHandlerType instanceof FileHandlerType) {
                        FileHandlerType fileHandlerType = (FileHandlerType) commonHandlerType;
                        // If fileName is not assigned, it is derived from the logging name.
                        if (!fileHandlerType.isSetFileName()) {
                            // If FileHandler has no fileName, it will be fileName of default logging. 
                            JeusLoggerConfiguration.LoggerSetting loggerSetting =
                                    JeusLoggerConfiguration.defaultLoggerSetting.get(systemLoggingType.getName());
                            // A default setting with a null or empty file name is treated like no
                            // setting, so the logger name is used instead, giving for example
                            // mylogger.log for a logger named mylogger.
                            if (loggerSetting != null && loggerSetting.fileName != null && !loggerSetting.fileName.equals("")) {
                                // If there is default logging, it is default logging's filename.
                                fileHandlerType.setFileName(loggerSetting.fileName + ".log");
                            } else {
                                fileHandlerType.setFileName(systemLoggingType.getName() + ".log");
                            }
                        }

                        if (!fileHandlerType.isSetEnableRotation()) {
                            fileHandlerType.setEnableRotation(fileHandlerType.getDefaultEnableRotation());
                        }
                        if (!fileHandlerType.isSetRotationDir()) {
                            String logFileName = fileHandlerType.getFileName();
                            File logFile = new File(logFileName);

                            // The rotation directory follows the log file's location when the file
                            // name is absolute, for example /logs/app.log rotates in /logs. A
                            // relative name rotates under the server's logs directory.
                            if (logFile.isAbsolute()) {
                                fileHandlerType.setRotationDir(logFile.getParent());
                            } else {
                                fileHandlerType.setRotationDir("${SERVER_HOME}/logs");
                            }
                        }
                        // The default validity in days applies only when none of day, hour or size
                        // is configured, so a size-based rotation is not overridden.
                        if (!(fileHandlerType.isSetValidDay() || fileHandlerType.isSetValidHour() || fileHandlerType.isSetValidSize())) {
                            fileHandlerType.setValidDay(fileHandlerType.getDefaultValidDay());
                        }
                        if (!fileHandlerType.isSetBufferSize()) {
                            fileHandlerType.setBufferSize(fileHandlerType.getDefaultBufferSize());
                        }
                        if (!fileHandlerType.isSetAppend()) {
                            fileHandlerType.setAppend(fileHandlerType.getDefaultAppend());
                        }
                    } else if (commonHandlerType instanceof SmtpHandlerType) {
                        SmtpHandlerType smtpHandlerType = (SmtpHandlerType) commonHandlerType;
                        if (!smtpHandlerType.isSetSendForAllMessages()) {
                            smtpHandlerType.setSendForAllMessages(smtpHandlerType.getDefaultSendForAllMessages());
                        }
                    }
                }
            }
            // Needed for the jeus logger, whose handler element may have just been created; for
            // the others it sets back the element they already have.
            systemLoggingType.setHandler(handlerType);
        }
    }

    /**
     * Gets the system logger configurations for this server.
     * <p/>
     * Warning!!
     * <p>At default configurations, It contains jeus system logger.</p>
     *
     * @return system logger configurations for this server
     */
    public List<SystemLoggingType> getSystemLoggingList() {
        // The constructor has already filled this list, so the lazy creation matters only if it
        // was never prepared.
        if (systemLoggingList == null) {
            systemLoggingList = new ArrayList<SystemLoggingType>();
        }
        return systemLoggingList;
    }

    public JNDIServerDescriptor getJNDIServerDescriptor() {
        // Without a naming descriptor from setup, an empty default one is created and kept, so
        // later calls return the same object.
        if (nsDesc == null) {
            nsDesc = new JNDIServerDescriptor();
        }
        return nsDesc;
    }

    public SchedulerDescriptor getSchedulerDescriptor() {
        return schdulerDescrioptor;
    }

    public boolean isLogStdoutToRawFormat() {
        // False when the flag is unset; after setup it is always set, so this reflects the
        // configured value or its default.
        return serverType != null && serverType.isSetLogStdoutToRawFormat() && serverType.getLogStdoutToRawFormat();
    }

    /**
     * When clustered, only the cluster's value counts: a cluster without use-MEJB returns false
     * even if the server sets it to true.
     */
    public boolean useMEJB() {
        // cluster setting takes priority
        if (isClustered()) {
            return myClusterType.isSetUseMEJB() && myClusterType.getUseMEJB();
        }
        return (serverType != null && serverType.isSetUseMEJB() && serverType.getUseMEJB());
    }

    public boolean isClassFTPEnabled() {
        // cluster setting takes priority
        if (isClustered()) {
            // Same priority rule as useMEJB: an unset cluster flag means false, with no fallback
            // to the server.
            return myClusterType.isSetClassFtp() && myClusterType.getClassFtp();
        }
        return (serverType != null && serverType.isSetClassFtp() && serverType.getClassFtp());
    }

    /**
     * Returns null when the chosen source does not set interop; a clustered server does not fall
     * back to its own setting.
     */
    public EnableInteropType getEnableInterop() {
        if (isClustered()) {
            // cluster setting takes priority
            if (myClusterType.isSetEnableInterop()) {
                return myClusterType.getEnableInterop();
            }
        } else {
            if (serverType != null && serverType.isSetEnableInterop()) {
                return serverType.getEnableInterop();
            }
        }
        return null;
    }

    public List<JndiInfoType> getResourceRefs() {
        ResRefType resRefType = null;
        if (isClustered()) {
            if (myClusterType.isSetResRef()) {
                resRefType = myClusterType.getResRef();
            }
        } else {
            if (serverType != null && serverType.isSetResRef()) {
                resRefType = serverType.getResRef();
            }
        }

        // The empty list returned when nothing is configured is a new list, so adding to it
        // changes no configuration.
        if (resRefType != null) {
            if (resRefType.isSetJndiInfo()) {
                return resRefType.getJndiInfo();
            }
        }
        return new ArrayList<JndiInfoType>();
    }

    public GmsType getGmsType() {
        return gmsType;
    }

    public JMXManagerDescriptor getJMXManagerDescriptor() {
        return jmxDesc;
    }

    /**
     * Null until setClusterType is called; the constructor never sets it.
     */
    public ClusterType getClusterType() {
        return myClusterType;
    }
    
    public void setClusterType(final ClusterType clusterType) {
        this.myClusterType = clusterType;
    }
    
    /**
     * A cluster counts only when it has both a name and a servers element; any other cluster
     * object leaves the server's own settings in force.
     */
    public boolean isClustered() {
        return myClusterType != null && myClusterType.isSetName() && myClusterType.isSetServers();
    }
    
    public void setDomainWideSessionShareConfigType(SessionRouterConfigType sessionRouterConfigType) {
        this.domainWideSessionShareConfigType = sessionRouterConfigType;
    }

    public SessionRouterConfigType getDomainWideSessionShareConfigType() {
        return this.domainWideSessionShareConfigType;
    }

    /**
     * True once any session-router config has been injected; the config itself is not inspected.
     */
    public boolean isDomainWideSessionShared() {
        return this.domainWideSessionShareConfigType != null;
    }
    
    /*
     * Fields with associated getter methods
     */

    public ServerType getServerType() {
        return serverType;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Either the base listener's configured port or the default port substituted during setup.
     */
    public int getListenPort() {
        return listenPort;
    }

    public String getListenAddress() {
        return listenAddress;
    }

    public String getSpecifiedListenAddress() {
        // Returns null when the listen address is the wildcard, so callers can tell that no
        // specific address was configured.
        return ((listenAddress.equals(JEUSServerDescriptor.ANY_INETADDRESS)) ? null : listenAddress);
    }

    @Override
    public void validate() throws DomainDescriptorException {
        // 0. logging configuration
        assert systemLoggingList != null && !systemLoggingList.isEmpty();
        // Logger and handler names are checked first, then the naming, scheduler and JMX
        // descriptors that exist.
        validateSystemLogging(serverName);

        // 2. naming-server configuration
        if (nsDesc != null)
            nsDesc.validate();

        // 4. scheduler configuration
        if (schdulerDescrioptor != null)
            schdulerDescrioptor.validate(serverName);

        // 5. JMX configuration
        if (jmxDesc != null) {
            // Descriptors that were never built are skipped rather than reported.
            jmxDesc.validate();
        }

        // 6. Check system thread pool constraint
        assert systemThreadPoolType != null;
        // The thread pool checks apply only when max-size was set in the descriptor; the default
        // max written during setup never triggers them.
        if (hasSystemThreadPoolMaxConstraint) {
            int maxSize;
            if (systemThreadPoolType.isSetMax()) {
                maxSize = systemThreadPoolType.getMax();
            } else {
                maxSize = systemThreadPoolType.getDefaultMax();
            }
            if (systemThreadPoolType.isSetMin()) {
                int minSize = systemThreadPoolType.getMin();
                if (maxSize < minSize) {
                    // For example, min 50 with max 20 fails here before the reserved sum is
                    // checked.
                    throw new DomainDescriptorException("min-size (" + minSize + ") of system-thread-pool cannot exceed max-size (" + maxSize + ")");
                }
            }

            // The sum must stay below max, not merely not exceed it: with max 100, reserved counts
            // of 60 and 40 give 100 and fail.
            if (sumOfReservedNum >= maxSize) {
                throw new DomainDescriptorException("sum of <reserved-thread-num> cannot exceed max-size (" + maxSize + ") of system-thread-pool");
            }
        }

        // 7. Checking whether running set contains Ejb or JMS configuration
        if (domainDescriptor.getAdminServerName().equals(serverName) == false) {
            // Every server other than the admin server must carry an EJB or JMS engine; the admin
            // server is identified by name through the domain descriptor.
            if (getEjbEngineDescriptor() == null && getJmsEngineDescriptor() == null) {
                throw new DomainDescriptorException(JeusMessage_Server._324, serverName);
            }
        }

        // Validation for transaction manager object
        if (tmDesc != null) {
            try {
                // Transaction manager errors are rethrown as domain descriptor errors carrying
                // only the original message.
                tmDesc.validate();
            } catch (JeusException e) {
                throw new DomainDescriptorException(e.getMessage());
            }
        }
    }

    /**
     * Logger names must be unique within the server, handler names unique within each logger, and
     * a jeus logger must have a handler element. The final check rejects a configuration holding
     * both an unnamed logger and one named jeus.
     */
    private void validateSystemLogging(String serverName) throws DomainDescriptorException {
        Set<String> names = new HashSet<String>();
        // The logger's name must be unique for each logger.
        // This logic is applicable for each server-context.
        for (SystemLoggingType systemLoggingType : systemLoggingList) {
            String name = systemLoggingType.getName();
            if (names.add(name) == false) {
                throw new DomainDescriptorException("The logger name should be unique : " + name + ", for the server : " + serverName);
            }
            // The handler's name in a logger should be unique for each logger.
            Set<String> handlerNames = new HashSet<String>();
            HandlerType handlerType = systemLoggingType.getHandler();
            if (handlerType != null) {
                List<CommonHandlerType> commonHandlerTypeList = handlerType.getFileHandlerOrSmtpHandlerOrSocketHandler();
                for (CommonHandlerType commonHandlerType : commonHandlerTypeList) {
                    String handlerName = commonHandlerType.getName();
                    if (handlerNames.add(handlerName) == false) {
                        throw new DomainDescriptorException("The handler name in logger[" + name + "] should be unique : " + handlerName + ", for the server : " + serverName);
                    }
                }
            } else {
                // The jeus logger must have a handler.
                if (name.equals("jeus")) {
                    // Any logger named jeus without a handler element is rejected; a logger with
                    // another name may have none.
                    throw new DomainDescriptorException("The logger[jeus] should be have one more handlers.");
                }
            }
        }

        if (names.contains(null) && names.contains("jeus")) {
            throw new DomainDescriptorException("The logging name 'jeus' cannot be specified with the empty name which implies 'jeus' logger for the server  : " + serverName);
        }
    }

    /**
     * The max-constraint flag is read before defaults are filled, so it records only what the
     * descriptor declared. The pool is written back so the server element always holds a complete
     * system thread pool.
     */
    private void prepareSystemThreadPoolConfigurations() throws DomainDescriptorException {
        if (serverType.isSetSystemThreadPool()) {
            systemThreadPoolType = serverType.getSystemThreadPool();
            hasSystemThreadPoolMaxConstraint = systemThreadPoolType.isSetMax();
        } else {
            systemThreadPoolType = objectFactory.createSystemThreadPoolType();
        }

        fillSystemPoolTypeWithDefaultValues();

        serverType.setSystemThreadPool(systemThreadPoolType);
    }

    /**
     * Fills the missing values of systemThreadPoolType with default values.
     */
    private void fillSystemPoolTypeWithDefaultValues() {
        if (!systemThreadPoolType.isSetMin()) {
            systemThreadPoolType.setMin(systemThreadPoolType.getDefaultMin());
        }
        if (!systemThreadPoolType.isSetMax()) {
            // Max defaults to 100 here rather than to a schema default, while validate reads the
            // schema default only when max is unset.
            systemThreadPoolType.setMax(100);
        }
        if (!systemThreadPoolType.isSetKeepAliveTime()) {
            systemThreadPoolType.setKeepAliveTime(JeusThreadPoolProperties.THREAD_KEEP_ALIVE_TIME);
        }
        if (!systemThreadPoolType.isSetQueueSize()) {
            systemThreadPoolType.setQueueSize(JeusThreadPoolProperties.THREAD_POOL_QUEUE_SIZE);
        }

        // Stuck thread handling is always present afterwards; an unset action becomes
        // IGNORE_AND_REPLACE, and the max time and check period take their schema defaults.
        StuckThreadHandlingType stuckThreadHandlingType = null;
        if (systemThreadPoolType.isSetStuckThreadHandling()) {
            stuckThreadHandlingType = systemThreadPoolType.getStuckThreadHandling();
        } else {
            stuckThreadHandlingType = objectFactory.createStuckThreadHandlingType();
            systemThreadPoolType.setStuckThreadHandling(stuckThreadHandlingType);
        }
        if (!stuckThreadHandlingType.isSetMaxStuckThreadTime()) {
            stuckThreadHandlingType.setMaxStuckThreadTime(stuckThreadHandlingType.getDefaultMaxStuckThreadTime());
        }
        if (!stuckThreadHandlingType.isSetActionOnStuckThread()) {
            stuckThreadHandlingType.setActionOnStuckThread(ActionOnStuckThreadType.IGNORE_AND_REPLACE);
        }
        if (!stuckThreadHandlingType.isSetStuckThreadCheckPeriod()) {
            stuckThreadHandlingType.setStuckThreadCheckPeriod(stuckThreadHandlingType.getDefaultStuckThreadCheckPeriod());
        }
    }

    public boolean hasSystemThreadPoolMaxConstraint() {
        return hasSystemThreadPoolMaxConstraint;
    }

    public SystemThreadPoolType getSystemThreadPoolType() {
        return systemThreadPoolType;
    }

    /**
     * @return hash value of server name
     */
    public int getServerId() {
        return serverNameHash;
    }

    /**
     * Creates a hash value of the given container id, reduced modulo 128.
     *
     * @param containerId unique container id
     * @return hash value of unique container id
     */
    private int makeEngineContainerHashId(String containerId) {
        // The absolute value of the name's hash is reduced modulo 128, so ids range from 0 to 127
        // and different names can share an id. For Integer.MIN_VALUE the negation stays negative,
        // but that value is divisible by 128, so the result is still 0.
        int value = containerId.hashCode();
        if (value < 0) {
            value = -value;
        }
        return value % 128;
    }

    /**
     * The live list is returned, so callers see and could alter the engine order recorded during
     * setup.
     */
    public List<JeusEngineType> getEngineTypeList() {
        return engineTypeList;
    }

    public EjbEngineType getEjbEngineDescriptor() {
        // After construction both engines always exist, so these return null only if the element
        // is later removed from the server.
        if (serverType != null && serverType.isSetEjbEngine()) {
            return serverType.getEjbEngine();
        }
        return null;
    }

    public JmsServerType getJmsEngineDescriptor() {
        if (serverType != null && serverType.isSetJmsEngine()) {
            return serverType.getJmsEngine();
        }
        return null;
    }

    public TransactionManagerDescriptor getTransactionManagerDescriptor() {
        return tmDesc;
    }

    /**
     * Setup user logger configurations for this server.
     */
    public void prepareUserLoggingConfiguration() {
        // The field follows the server element: null when user logging is absent, in which case
        // nothing is filled and no handler is created.
        userLoggingType = serverType.getUserLogging();
        if (serverType.isSetUserLogging()) {
            fillUserLoggingTypeWithDefaultValues();
        }
    }

    /**
     * Fills the missing values of userLoggingType with default values.
     */
    private void fillUserLoggingTypeWithDefaultValues() {
        // Unlike system logging, an unnamed user logger becomes jeus.systemuser, and no default
        // handler is added when the logger has none.
        if (!userLoggingType.isSetName()) {
            userLoggingType.setName("jeus.systemuser");
        }
        if (!userLoggingType.isSetLevel()) {
            userLoggingType.setLevel(userLoggingType.getDefaultLevel());
        }
        if (!userLoggingType.isSetUseParentHandlers()) {
            userLoggingType.setUseParentHandlers(userLoggingType.getDefaultUseParentHandlers());
        }
        if (!userLoggingType.isSetFormatterClass()) {
            userLoggingType.setFormatterClass(userLoggingType.getDefaultFormatterClass());
        }

        if (userLoggingType.isSetHandler()) {
            HandlerType handlerType = userLoggingType.getHandler();
            List<CommonHandlerType> handlerTypeList = handlerType.getFileHandlerOrSmtpHandlerOrSocketHandler();

            for (CommonHandlerType commonHandlerType : handlerTypeList) {
                if (!commonHandlerType.isSetLevel()) {
                    commonHandlerType.setLevel(commonHandlerType.getDefaultLevel());
                }

                if (commonHandlerType instanceof FileHandlerType) {
                    FileHandlerType fileHandlerType = (FileHandlerType) commonHandlerType;
                    // A file handler without a file name writes to the system user logger file,
                    // named from the hierarchy constant plus .log.
                    if (!fileHandlerType.isSetFileName()) {
                        fileHandlerType.setFileName(JeusLoggerHierachy.SYSTEMUSER + ".log");
                    }
                    if (!fileHandlerType.isSetEnableRotation()) {
                        fileHandlerType.setEnableRotation(fileHandlerType.getDefaultEnableRotation());
                    }
                    if (!fileHandlerType.isSetRotationDir()) {
                        String logFileName = fileHandlerType.getFileName();
                        File logFile = new File(logFileName);

                        // The rotation rule matches system logging: the parent directory for an
                        // absolute file name, the server's logs directory otherwise.
                        if (logFile.isAbsolute()) {
                            fileHandlerType.setRotationDir(logFile.getParent());
                        } else {
                            fileHandlerType.setRotationDir("${SERVER_HOME}/logs");
                        }
                    }
                    if (!(fileHandlerType.isSetValidDay() || fileHandlerType.isSetValidHour() || fileHandlerType.isSetValidSize())) {
                        fileHandlerType.setValidDay(fileHandlerType.getDefaultValidDay());
                    }
                    if (!fileHandlerType.isSetBufferSize()) {
                        fileHandlerType.setBufferSize(fileHandlerType.getDefaultBufferSize());
                    }
                    if (!fileHandlerType.isSetAppend()) {
                        fileHandlerType.setAppend(fileHandlerType.getDefaultAppend());
                    }
                } else if (commonHandlerType instanceof SmtpHandlerType) {
                    SmtpHandlerType smtpHandlerType = (SmtpHandlerType) commonHandlerType;
                    if (!smtpHandlerType.isSetSendForAllMessages()) {
                        smtpHandlerType.setSendForAllMessages(smtpHandlerType.getDefaultSendForAllMessages());
                    }
                }
            }
            userLoggingType.setHandler(handlerType);
        }
    }

    public SystemLoggingType getUserLogging() {
        return userLoggingType;
    }

    public int getInvocationManagerAction() {
        if (serverType != null && serverType.isSetActionOnResourceLeak()) {
            // The configured action is converted to its integer form; setup always fills this
            // flag, so the fixed fallback applies only when the element is later unset.
            return DatabaseResourceJaxbHelper.convertToStaticInteger(serverType.getActionOnResourceLeak());
        } else {
            return 1;
        }
    }

    public List<LifecycleInvocationType> getLifecycleInvocationList() {
        if (serverType != null && serverType.isSetLifecycleInvocation()) {
            return serverType.getLifecycleInvocation();
        } else {
            // The fallback list is new and detached, so additions to it do not reach the
            // configuration.
            return new ArrayList<LifecycleInvocationType>();
        }
    }
}
