/*
 * Boots and runs one server process of a domain. mainMethod parses the options, builds the
 * ServerContext and loads the configuration, then creates a Server or DomainAdminServer and calls
 * init and start; the main thread then blocks on downSignal until a shutdown path releases it, and
 * System.exit ends the process. start brings the process up in a fixed order and ends in STANDBY,
 * and startOnStandby then distributes the registered applications and moves the server to RUNNING.
 * Every state change goes through changedServerState, which also reports the new state to the
 * domain admin server over GMS. The state transitions take serverStateLock with tryLock, and
 * distributedApplicationList and failedToDistributeApplicationList are the shared record of this
 * server's applications, updated by boot, by resynchronization with the admin server and by the
 * deploy callbacks.
 */
package jeus.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NamingException;

import jeus.corba.ORBManager;
import jeus.corba.ServerORBManager;
import jeus.deploy.ApplicationFileInfo;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.RegisteredFileNotFoundException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.descriptor.DomainDescriptorException;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.descriptor.bind.TransactionManagerDescriptorJB;
import jeus.ejb.ejbserver.EJBServerException;
import jeus.gms.JEUSGMSException;
import jeus.gms.JeusGMS;
import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.FailureSuspectedNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.Notification;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.jdbc.management.JDBCResourceInternal;
import jeus.jndi.jns.local.Service;
import jeus.launcher.JeusMessage_Launcher;
import jeus.launcher.Launcher;
import jeus.management.JMXManager;
import jeus.management.JMXUtility;
import jeus.management.enterprise.agent.ClusterChecker;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.J2EEDomain;
import jeus.management.j2ee.J2EEDomainMBean;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEResource;
import jeus.management.j2ee.J2EEServer;
import jeus.management.j2ee.J2EEServerMBean;
import jeus.management.j2ee.JTAResource;
import jeus.management.j2ee.JeusServerState;
import jeus.net.SocketStream;
import jeus.net.impl.NodeInfo;
import jeus.node.NodeManagerService;
import jeus.rmi.http.JEUSCheck;
import jeus.security.base.AnonymousSubject;
import jeus.security.base.Environment;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.spi.AuthorizationService;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.EncryptionUtil;
import jeus.server.admin.DomainAdminServer;
import jeus.server.admin.config.ConfigurationUtility;
import jeus.server.classloader.ApplicationRootClassLoader;
import jeus.server.classloader.RootClassLoader;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.server.config.ClusterAddRemoveHandler;
import jeus.server.config.ClusterTypeObserver;
import jeus.server.config.HandlerTypeListModifyHandler;
import jeus.server.config.ObserverFactory;
import jeus.server.config.ServerAddRemoveHandlerInMS;
import jeus.server.config.ServerTypeObserver;
import jeus.server.config.SystemLoggingTypeAddAndRemoveHandler;
import jeus.server.config.SystemLoggingTypeModifyHandler;
import jeus.server.config.TmConfigTypeObserver;
import jeus.server.config.UserLoggingTypeObserver;
import jeus.server.constants.SystemAppID;
import jeus.server.exceptions.DomainNotExistException;
import jeus.server.exceptions.MultipleDomainsException;
import jeus.server.filetransfer.FileSynchronizer;
import jeus.server.identity.JeusEngineType;
import jeus.server.service.ClassFTPService;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.service.SchedulerService;
import jeus.server.service.ThreadPoolManagementService;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.server.service.internal.DomainApplicationManagementService;
import jeus.server.service.internal.DomainApplicationManagementServiceMBean;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.server.service.internal.ServerDeploymentService;
import jeus.server.service.util.JeusServiceList;
import jeus.server.service.util.ManagedServerServiceList;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.StatisticManagedThreadPoolFactory;
import jeus.service.archive.ArchiveArrayClassLoader;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryManager;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.LibraryRef;
import jeus.transaction.TMException;
import jeus.transaction.TMService;
import jeus.transaction.TransactionManagerDescriptor;
import jeus.transport.TransportServer;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.CUtility;
import jeus.util.FileMonitor;
import jeus.util.HostInfo;
import jeus.util.JeusBootstrapProperties;
import jeus.util.JeusException;
import jeus.util.JeusPooledExecutorFactory;
import jeus.util.JeusPort;
import jeus.util.JeusRuntimeException;
import jeus.util.JeusVersion;
import jeus.util.LeftTime;
import jeus.util.LicenseException;
import jeus.util.OS;
import jeus.util.PooledExecutorFactory;
import jeus.util.ScheduledExecutor;
import jeus.util.StringUtil;
import jeus.util.UserLogger;
import jeus.util.console.ServerOptionParser;
import jeus.util.file.FileLockManager;
import jeus.util.logging.ConsoleHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.util.logging.SimpleFormatter;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;
import jeus.util.message.JeusMessage_Domain;
import jeus.util.message.JeusMessage_EJB8;
import jeus.util.message.JeusMessage_Security;
import jeus.util.message.JeusMessage_Server;
import jeus.util.message.JeusMessage_Server1;
import jeus.util.net.NetworkConstants;
import jeus.util.properties.JeusAppProperties;
import jeus.util.properties.JeusSecurityProperties;
import jeus.util.properties.JeusServerProperties;
import jeus.xml.binding.JeusJAXBException;
import jeus.xml.binding.jeusDD.AllTargetType;
import jeus.xml.binding.jeusDD.ApplicationTargetsType;
import jeus.xml.binding.jeusDD.ApplicationTypeType;
import jeus.xml.binding.jeusDD.ClassloadingType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DeploymentOptionsType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.EnableInteropType;
import jeus.xml.binding.jeusDD.InvocationType;
import jeus.xml.binding.jeusDD.JndiInfoType;
import jeus.xml.binding.jeusDD.LibraryRefType;
import jeus.xml.binding.jeusDD.LifecycleInvocationType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.MethodParamType;
import jeus.xml.binding.jeusDD.MethodParamsType;
import jeus.xml.binding.jeusDD.SecurityDomainType;
import jeus.xml.binding.jeusDD.SecurityDomainsType;
import jeus.xml.binding.jeusDD.SecurityManagerType;
import jeus.xml.binding.jeusDD.ServerTargetType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

/**
 * A managed server process: boots the services, engines and applications and
 * controls the server life cycle.
 */
public class Server implements ClusterChecker, FileMonitor {
	protected static final String fs = System.getProperty("file.separator");

	/**
	 * Both loggers are assigned in mainMethod right after Launcher.initializeLogger and are null
	 * until then, which is why the catch block of mainMethod and sendMsgToDas test logger for
	 * null. domainLogger carries the messages about reporting to the admin server and about
	 * switching between dependent and independent mode.
	 */
	protected static JeusLogger domainLogger;
	protected static JeusLogger logger;

	/**
	 * Gives startJeusServicesOnBoot the ordered service class names to start, and records every
	 * life-cycle service that started so that stopJeusLifeCycleServices can stop them newest
	 * first.
	 */
	protected JeusServiceList serviceList = new ManagedServerServiceList();

	/**
	 * Set to this at the end of the Server constructor. getInstance, changedServerState and the
	 * state checks inside the lock-guarded operations read it, and the finally block of mainMethod
	 * uses it to choose exit code -50 after a self-initiated shutdown.
	 */
	protected static Server server = null;

	/**
	 * The main thread of mainMethod waits on this after a successful boot. downServer, exit and a
	 * DownThread without a timeout count it down, after which mainMethod logs and calls
	 * System.exit, so releasing it ends the process.
	 */
	private static final CountDownLatch downSignal = new CountDownLatch(1);
	/**
	 * Counted down only by a DownThread whose positive timeout has elapsed. downServer waits on it
	 * before doing any work when it is called with a positive timeout.
	 */
	private static final CountDownLatch timeoutSignal = new CountDownLatch(1);

	/**
	 * Captured when the class is initialized, which happens before mainMethod runs, so getUpTime
	 * includes the time spent parsing options and booting.
	 */
	private static final long startedTime = System.currentTimeMillis();

	/**
	 * Assigned by initRootClassLoader during start. getClassLoader throws IllegalStateException
	 * while this is still null, whereas getRootClassLoader returns the null.
	 */
	private static ApplicationRootClassLoader rootClassLoader;
	/**
	 * Set by startJeusServicesOnBoot when the J2EEServer service starts and cleared near the end
	 * of downServer. Container and engine notifications, the JTA MBean parent and the parent
	 * object name for other services all come from it.
	 */
	private static J2EEServer j2eeServer;

	/**
	 * Kept by startJeusServicesOnBoot when a started service is a JDBCResourceInternal; it stays
	 * null until then.
	 */
	private static JDBCResourceInternal jdbcResourceInternal;

	/**
	 * Archive over the deployed directory, created in init; generatedDirArchive is its embedded
	 * _generated_ archive.
	 */
	private static FileArchive deployedDirArchive;
	private FileArchive generatedDirArchive;

	private final ServerContext serverContext;
	private final DomainContext domainContext;
	/**
	 * Permission objects for this server name: login checks boot, while shutdown,
	 * downServerForcibly and exit check down.
	 */
	private final JeusServerPermissions permissions;

	/**
	 * Volatile because getters and other threads, such as the GMS listener, read the state without
	 * serverStateLock. It starts as SHUTDOWN and changes only through changedServerState.
	 */
	private volatile JeusServerState serverState = JeusServerState.SHUTDOWN;
	/**
	 * Only stored by setHasPending. communicateWithDas sends it to the admin server as a one-byte
	 * payload with operation 0x01 when this server reconnects.
	 */
	private volatile boolean hasPending;

	private final String serverName;
	private final int listenPort;
	private final int idNumber;
	/**
	 * Name of the domain admin server from the domain descriptor. It is the GMS member that
	 * messages are sent to, the member whose events the listener reacts to, and the server whose
	 * host is used for JMX connections.
	 */
	private final String dasName;

	/**
	 * Credentials given on the command line and returned by login. They are reused for the
	 * SYSTEM_DOMAIN logins later in start and when reconnecting to the admin server, and they stay
	 * null when the server booted with an anonymous login.
	 */
	private String loginUserName;
	private String loginPassword;

	/**
	 * Guards the state transitions: start, startOnStandby, suspendServer, resumeServer and
	 * downServer take it with tryLock, and they log and return instead of waiting when another
	 * transition holds it. Because the lock is reentrant, start can call startOnStandby on the
	 * same thread while still holding it.
	 */
	private final ReentrantLock serverStateLock = new ReentrantLock();

	/**
	 * Tells handleException whether JMXManager.init succeeded, so rollback stops the JMX manager
	 * only if it was started.
	 */
	private boolean isJMXManagerStarted = false;

	/**
	 * Cached by registerResourceRefs so that unregisterResourceRefs unbinds the same names. Both
	 * fields are reset to null on unregister, which makes the next registration read the refs
	 * again.
	 */
	private InitialContext initialCtx;
	private List<JndiInfoType> resourceRefs;

	/**
	 * Caches the class loaded for each lifecycle-invocation entry. invokeMethod therefore loads
	 * each class at most once across the BOOT, BEFORE_DEPLOY, AFTER_DEPLOY, READY and undeploy
	 * phases, and a library class loader is built only on the first load.
	 */
	private Map<LifecycleInvocationType, Class> lifecycleClassMap = new HashMap<LifecycleInvocationType, Class>();

	private ExternalResourceHandler externalResourceHandler = new ExternalResourceHandler();

	/**
	 * Maps the main configuration file path to its last-modified time as a Date string;
	 * installConfigModifyInfo writes it at the end of start.
	 */
	private Map<String, String> configModifyDayList = new Hashtable<String, String>();

	/**
	 * Registered when the transaction manager starts and removed again by
	 * stopTransactionManagerService.
	 */
	private TmConfigTypeObserver tmObserver;

	/**
	 * startTransportServers returns the unified base server first. That server is kept here and
	 * the remaining entries go to transportServers, and shutdown pre-stops and stops them in that
	 * same order.
	 */
	private UnifiedTransportServer baseUnifiedTransportServer;
	private List<TransportServer> transportServers;

	/**
	 * Engines in creation order. Shutdown and suspension walk the list from the end, so the last
	 * engine created is the first one stopped.
	 */
	private final List<JeusEngine> jeusEngines = new CopyOnWriteArrayList<JeusEngine>();

	private final DeploymentAdministrator deploymentAdministrator = DeploymentAdministrator.getInstance();

	/**
	 * Descriptions of the applications distributed to this server. Entries move between this list
	 * and failedToDistributeApplicationList during boot, during resynchronization and through
	 * addApplication and removeApplication, and matching uses equals. Copy-on-write lets the loops
	 * over these lists add and remove entries while they iterate.
	 */
	private final List<ApplicationDeploymentDescription> distributedApplicationList = new CopyOnWriteArrayList<ApplicationDeploymentDescription>();

	/**
	 * Applications that failed to download or distribute. resyncApplication retries them, and
	 * startOnStandby refuses to go RUNNING while any remain unless it is forced.
	 */
	private final List<ApplicationDeploymentDescription> failedToDistributeApplicationList = new CopyOnWriteArrayList<ApplicationDeploymentDescription>();

	/**
	 * Lock file <serverName>.lck in the tmp directory, held from initJeusServerLogger until
	 * shutdown or exit. The static lock manager is the one every release path uses.
	 */
	private File lockFile;
	private static final FileLockManager lockManager = FileLockManager.getNIOFileLockManager(0L);

	/**
	 * Recorded by shutdown. When true, the process exits with code -50 and downServer asks the
	 * admin server to mark this server as needing a restart.
	 */
	private boolean selfdown = false;

	/**
	 * @return instance
	 */
	public static Server getInstance() {
		return server;
	}

	/**
	 * Gets classloader. This can be used to get generic class loadings of JEUS.
	 */
	public static ApplicationRootClassLoader getClassLoader() {
		// Throws instead of returning null, so a caller fails at once when it runs before start
		// has called initRootClassLoader.
		if (rootClassLoader == null) {
			throw new IllegalStateException("PROGRAM ERROR");
		}
		return rootClassLoader;
	}

	/**
	 * Gets j2eeServer instance.
	 */
	public static J2EEServer getMBeanInstance() {
		if (j2eeServer == null) {
			throw new IllegalStateException();
		}
		return j2eeServer;
	}

	/**
	 * @return jdbcResourceInternal instance
	 */
	public static JDBCResourceInternal getJdbcResourceMBean() {
		return jdbcResourceInternal;
	}

	/**
	 * @return rootClassLoader instance
	 */
	public static ApplicationRootClassLoader getRootClassLoader() {
		return rootClassLoader;
	}

	/**
	 * @return baseUnifiedTransportServer instance
	 */
	public UnifiedTransportServer getBaseUnifiedTransportServer() {
		return baseUnifiedTransportServer;
	}

	/**
	 * Entry point of a managed server process.
	 */
	public static void main(String[] args) {
		mainMethod(args, false);
	}

	/**
	 * Process body shared by managed and admin servers; every path ends in System.exit from the
	 * finally block. A boot failure prints the error marker to the saved stderr and exits with 1,
	 * and a normal shutdown exits with 0 after downSignal is released. In either case a
	 * self-initiated shutdown overrides the code with -50.
	 */
	protected static void mainMethod(String[] args, boolean isAdminServer) {
		int exitCode = 0;
		PrintStream stderr = System.err;
		ServerOptionParser serverOptionParser = new ServerOptionParser();
		serverOptionParser.checkArgumentsAndSetValues(args);

		String serverName = serverOptionParser.getServerName();

		Launcher.initializeLogger(serverName);

		logger = (JeusLogger)JeusLogger.getLogger("jeus");
		domainLogger = (JeusLogger)JeusLogger.getLogger("jeus.domain");

		try {
			if (JeusBootstrapProperties.JEUS_HOME == null) {
				throw new JeusServerException(JeusMessage_Server.MGR_10);
			}

			// create server runtime context
			ServerContext serverRuntimeContext = createServerRuntimeContext(serverOptionParser, isAdminServer);

			DomainContext domain = serverRuntimeContext.currentDomain();

			// An explicit jeus.security.default.domainName system property wins. Otherwise the
			// default application domain of the domain's security manager is used, and
			// SYSTEM_DOMAIN when neither is set.
			if (System.getProperty("jeus.security.default.domainName") == null) {
				SecurityManagerType securityManagerType = JEUSConfigurationRoot.getInstance().getDomainDescriptor()
						.getDomainType().getSecurityManager();
				if (securityManagerType != null && securityManagerType.getDefaultApplicationDomain() != null) { 
					System.setProperty("jeus.security.default.domainName",
							securityManagerType.getDefaultApplicationDomain());
				} else {
					System.setProperty("jeus.security.default.domainName", "SYSTEM_DOMAIN");
				}
			}

			serverRuntimeContext.setIndependentServerMode(serverOptionParser.isIndependentServerMode());
			serverRuntimeContext.setRollingPatch(serverOptionParser.isRollingPatch());

			// Installs the managed thread pool factory and the pooled executor factory before any
			// Server object is created and before boot starts.
			initializeSystemThreadPoolFacotry();

			Server server;
			// The admin server goes through the DomainAdminServer subclass; the calls after
			// construction are the same for both kinds of server.
			if (isAdminServer) {
				server = new DomainAdminServer(serverRuntimeContext);
			} else {
				server = new Server(serverRuntimeContext);
			}
			server.init();

			// Must run before start. It points RootClassLoaderHelper.loader at this class's
			// loader, which startJeusServicesOnBoot uses to load service classes, and it installs
			// the engine container loader that initRootClassLoader adopts on its first call.
			initializeClassLoader(domain);
			server.start(serverOptionParser);

			{
				// Reached only when start returned without throwing. The success line carries the
				// PID and the state start ended in: STANDBY when the standby option was given or
				// applications could not all be distributed, and RUNNING otherwise.
				stderr.println(makeStartSuccessMessage(server.getServerState()));
				if (logger.isLoggable(JeusMessage_Server._401_LEVEL))
					logger.log(JeusMessage_Server._401_LEVEL, JeusMessage_Server._401,
							Long.valueOf(server.getUpTime()));

				// Once startup has been reported, console logging is dropped unless the verbose
				// option was given.
				removeConsoleHandler(serverOptionParser.isVerbose());
			}

			if (isAdminServer) {
				NodeManagerService.getInstance().sendSignalToNodeMananager();
			}

			// Blocks the main thread for the whole life of the server, until a shutdown path
			// releases downSignal.
			downSignal.await();

			logger.log(JeusMessage_Server._99_LEVEL, JeusMessage_Server._99, serverName);
		} catch (Throwable ex) {
			if (logger != null && logger.isLoggable(JeusMessage_Server._102_LEVEL))
				logger.log(JeusMessage_Server._102_LEVEL, JeusMessage_Server._102, serverName, ex);
			// The error marker is printed after the cause is logged. The return still runs the
			// finally block, which exits with the code set here unless a self-down applies.
			stderr.println("973630error");
			stderr.flush();
			exitCode = 1;
			return;
		} finally {
			// Server.server is the last instance constructed. It is null when boot failed before
			// construction, and then the exit code stays 0 or 1.
			if (Server.server != null) {
				if (Server.server.isSelfdown()) {
					exitCode = -50;
				}
			}
			System.exit(exitCode);
		}
	}

	/**
	 * Removes only the first ConsoleHandler attached to the jeus logger and leaves handlers on
	 * other loggers untouched; when verbose output was requested, nothing is removed.
	 */
	private static void removeConsoleHandler(boolean isVerbose) {
		if (isVerbose)
			return;
		ConsoleHandler consoleHandler = null;
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			if (handler instanceof ConsoleHandler) {
				consoleHandler = (ConsoleHandler)handler;
				break;
			}
		}
		if (consoleHandler != null) {
			logger.removeHandler(consoleHandler);
		}
	}

	/**
	 * Builds the boot result line: the same marker token on both sides, around "ok(", the PID, ")"
	 * and the state's text. For PID 4321 the middle reads ok(4321) followed by the state.
	 */
	private static String makeStartSuccessMessage(JeusServerState serverState) {
		return new StringBuilder().append("973630")
				.append("ok(")
				.append(CUtility.thisProcessPID)
				.append(")")
				.append(serverState)
				.append("973630")
				.toString();
	}

	/**
	 * Uses the same framing as the start message but with "stop(" and no state, for example
	 * stop(4321) between the two markers.
	 */
	private static String makeStopSuccessMessage() {
		return new StringBuilder().append("973630")
				.append("stop(")
				.append(CUtility.thisProcessPID)
				.append(")")
				.append("973630")
				.toString();
	}

	/**
	 * Marks the process as running inside the server, adds the domain's application libraries to
	 * the root loader, and gives the root loader an empty ApplicationRootClassLoader with no URLs
	 * as its engine container loader. The casts require the loader of this class to be a
	 * RootClassLoader, otherwise a ClassCastException ends the boot.
	 */
	private static void initializeClassLoader(DomainContext domain) throws Exception {
		RootClassLoaderHelper.loader = Server.class.getClassLoader();
		RootClassLoaderHelper.inServer = true;
		RootClassLoaderHelper.addDomainApplicationLibsToRootCL(domain.getName(),
				(RootClassLoader)RootClassLoaderHelper.loader);
		((RootClassLoader)RootClassLoaderHelper.loader)
				.setEngineContainerClassLoader(new ApplicationRootClassLoader(new URL[0], RootClassLoaderHelper.loader));
	}

	private static void initializeSystemThreadPoolFacotry() {
		ManagedThreadPoolFactory.setDelegatedFactory(new StatisticManagedThreadPoolFactory());
		PooledExecutorFactory.setPooledExecutorFactory(new JeusPooledExecutorFactory());
	}

	/**
	 * Creates the server from the given server context and the loaded
	 * configuration.
	 */
	public Server(ServerContext contextServer) throws DomainDescriptorException {
		serverContext = contextServer;
		domainContext = serverContext.currentDomain();
		permissions = new JeusServerPermissions(serverContext.getServerName());
		serverName = serverContext.getServerName();

		JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();
		dasName = configurationRoot.getDomainDescriptor().getAdminServerName();

		JEUSServerDescriptor serverDesc = configurationRoot.getServerDescriptor();
		// A missing server descriptor aborts construction with a runtime exception.
		if (serverDesc == null) {
			throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_Server1._824));
		}
		listenPort = serverDesc.getListenPort();
		// The global base port is changed only when the configured listen port differs from the
		// JeusPort default.
		if (listenPort != JeusPort.JeusBase) {
			JeusPort.setBasePort(listenPort);
		}

		// The listen address is resolved here, and an unknown host becomes a JeusRuntimeException
		// that names the address.
		try {
			serverContext.setListenAddress(serverDesc.getListenAddress());
			serverContext.setListenPort(serverDesc.getListenPort());
			serverContext.setServerInfo();
		} catch (UnknownHostException e) {
			throw new JeusRuntimeException(" cannot find hostName mapped to " + serverDesc.getListenAddress());
		}

		// init ThreadPool
		ThreadPoolManagementService.initSystemThreadPool(serverDesc);

		idNumber = serverDesc.getServerId();
		// Published last, so getInstance returns the new object only after every final field is
		// set; a throw above leaves the previous value in place.
		server = this;
	}

	/**
	 * Server Initialization: Mode of Domain Admin Server and Managed Server
	 */
	protected void init() throws JeusServerException {
		JEUSCheck.isJEUS = true;
		try {
			// Creates archives over the deployed directory and the deployment plans directory,
			// then opens _generated_ inside the deployed one; any failure here is reported as
			// MGR_60.
			deployedDirArchive = FileArchiveFactory.createArchiveStatic(JeusEnvironment.currentServerContext()
					.getDeployedDirPath());
			FileArchiveFactory.createArchiveStatic(JeusEnvironment.currentServerContext().getDeploymentplansDirPath());
			generatedDirArchive = (FileArchive)deployedDirArchive.getEmbeddedArchive("_generated_");
		} catch (Throwable t) {
			throw new JeusServerException(JeusMessage_Server.MGR_60, t);
		}

		try {
			// Configures the user logger from the runtime descriptor and registers its observer; a
			// failure aborts init with MGR_62.
			initUserLogging();
			if (logger.isLoggable(JeusMessage_Server.MGR_61_LEVEL))
				logger.log(JeusMessage_Server.MGR_61_LEVEL, JeusMessage_Server.MGR_61);
		} catch (Throwable ex) {
			throw new JeusServerException(JeusMessage_Server.MGR_62, ex);
		}

		try {
			// Writes start and stop scripts into the server bin directory only when that directory
			// is empty or missing; a failure also aborts init with MGR_60.
			createServerBinScript();
		} catch (Throwable t) {
			throw new JeusServerException(JeusMessage_Server.MGR_60, t);
		}
	}

	/**
	 * Boots the server. The state lock protects against a double boot.
	 */
	public void start(ServerOptionParser serverOptionParser) throws JeusServerException {
		// With tryLock, a second start on another thread returns at once with a log message
		// instead of waiting. The lock is held for the whole boot, including the call to
		// startOnStandby further down.
		if (serverStateLock.tryLock()) {
			try {
				changedServerState(JeusServerState.STARTING);

				// Records how far boot got, for handleException: it becomes 3 when the ORB and
				// transaction manager steps begin and 8 once they are done. It stays 0 when JMX
				// setup, the services or the deployment setup fail first.
				int processedStep = 0;

				// Takes the per-server lock file before configuring loggers, so a second process
				// for the same server stops here with a runtime exception.
				initJeusServerLogger();

				printServerInfo();

				JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();
				JEUSDomainDescriptor domainDesc = configurationRoot.getDomainDescriptor();
				JEUSServerDescriptor serverDesc = configurationRoot.getServerDescriptor();
				if (serverDesc == null) {
					throw new JeusServerException(JeusMessageBundles.getMessage(JeusMessage_Server1._824));
				}

				// Failures from here up to the code-subject login below leave start directly
				// through the outer finally. Only failures inside the following try reach the
				// rollback in handleException.
				initializeSecurityKey(domainContext);

				try {
					// Transport servers start before security is installed. A BindException means
					// the listen port is taken and gets its own message; anything else is wrapped
					// as MGR_395.
					CommonProcessInitializer.init(serverDesc);

					List<TransportServer> result = CommonProcessInitializer.startTransportServers(serverDesc
							.getServerType());
					// The first element is the unified base server and the rest are kept
					// separately. The local InetAddress used for networking is then taken from the
					// base server's address.
					this.baseUnifiedTransportServer = (UnifiedTransportServer)result.get(0);
					this.transportServers = result.subList(1, result.size());
					NetworkConstants.setLocalInetAddress(this.baseUnifiedTransportServer.getAddress());
				} catch (Exception ex) {
					if (ex instanceof BindException) {
						throw new JeusServerException(JeusMessage_Server._631, ex);
					}
					throw new JeusServerException(JeusMessage_Server.MGR_395, ex);
				}

				installSecurity(domainDesc, serverDesc);

				// Authenticates the command-line user, or logs in anonymously, and checks the boot
				// permission. The credentials are kept for the later SYSTEM_DOMAIN logins.
				String[] loginfo = login(serverOptionParser);
				loginUserName = loginfo[0];
				loginPassword = loginfo[1];

				String serverName = getServerName();

				// Joins the domain GMS and registers the admin server life-cycle listener; one
				// ClusterTypeObserver is then registered per configured cluster.
				initializeGMS(domainDesc, serverDesc);

				if (domainDesc.getDomainType().isSetClusters()) {
					for (ClusterType clusterType : domainDesc.getDomainType().getClusters().getCluster()) {
						String clusterName = clusterType.getName();
						ConfigurationManagerAgentService.addDomainListener(new ClusterTypeObserver(clusterName));
					}
				}

				// The code subject stays logged in for the whole boot and is logged out in the
				// outer finally. A second SYSTEM_DOMAIN login with the boot credentials is layered
				// on top of it and undone in the inner finally.
				SecurityCommonService.loginCodeSubjectWithRuntimeException();
				try {

					// isJMXManagerStarted is set only after init returns, so rollback does not
					// stop a JMX manager whose init failed.
					JMXManager.init(serverDesc.getJMXManagerDescriptor(), serverName);
					isJMXManagerStarted = true;

					// The class FTP and scheduler services are switched off before the service
					// loop when the descriptor disables them.
					filterServices(serverDesc);
					startJeusServicesOnBoot();

					// The deployment administrator gets j2eeServer, which startJeusServicesOnBoot
					// has just set.
					deploymentAdministrator.init(j2eeServer);

					ResourceLeakManager.init(serverDesc.getInvocationManagerAction());

					SecurityCommonService.loginWithRuntimeException(Subject.makeSubject("SYSTEM_DOMAIN", loginUserName,
							loginPassword));

					try {
						processedStep = 3;
						initORBManager(serverDesc);
						startTransactionManagerService();
						processedStep = 4;
						processedStep = 5;

						processedStep = 6;
						processedStep = 7;
						processedStep = 8;

						// The class loader, resource refs and BOOT invocations come after the
						// transaction manager. Engines come after the boot notification, followed
						// by system applications, transaction recovery and the domain listeners,
						// and only then does the server become STANDBY.
						initRootClassLoader();
						registerResourceRefs();

						invokeMethod("BOOT");
						j2eeServer.sendNotification("jeus.enginecontainer.boot", "container started", serverName);

						createEngines(serverDesc);
						deploySystemApp();
						startTransactionRecovery();
						addDomainListeners();
						changedServerState(JeusServerState.STANDBY);
						// Without the standby option the server goes straight on to distribution
						// and RUNNING. With it, the server stays STANDBY until startOnStandby is
						// called separately.
						if (!serverOptionParser.isStandby()) {
							invokeMethod("BEFORE_DEPLOY");
							j2eeServer.sendNotification("jeus.enginecontainer.prestart", "container starting", null);
							// startOnStandby tries serverStateLock again, and reentrancy lets this
							// thread get it. A false result is only logged: start still returns
							// normally and the server stays STANDBY.
							boolean result = startOnStandby(serverOptionParser.isStartForce());
							if (!result) {
								if (logger.isLoggable(JeusMessage_Server._250_LEVEL))
									logger.log(JeusMessage_Server._250_LEVEL, JeusMessage_Server._250, serverName);
							}
						} else {
							if (logger.isLoggable(JeusMessage_Server._251_LEVEL))
								logger.log(JeusMessage_Server._251_LEVEL, JeusMessage_Server._251, serverName);
						}
					} finally {
						SecurityCommonService.logoutWithRuntimeException();
					}
				} catch (Throwable ex) {
					// SHUTTING_DOWN is reported while handleException rolls back. handleException
					// ends by throwing, so the exception leaves start through the finally blocks.
					changedServerState(JeusServerState.SHUTTING_DOWN);

					if (logger.isLoggable(JeusMessage_Server._243_LEVEL))
						logger.log(JeusMessage_Server._243_LEVEL, JeusMessage_Server._243);

					handleException(processedStep, ex);

					changedServerState(JeusServerState.SHUTDOWN);
				} finally {
					SecurityCommonService.logoutWithRuntimeException();

					// Runs on success and on failure alike, after the code subject has been logged
					// out.
					installConfigModifyInfo();
				}
			} finally {
				serverStateLock.unlock();
			}
		} else {
			logger.log(JeusMessage_Server._726_LEVEL, JeusMessage_Server._726, "start", serverName, server
					.getServerState());
		}
	}

	/**
	 * Distributes and starts the registered applications and moves the server from STANDBY to
	 * RUNNING. It returns false and leaves the server STANDBY in these cases: the lock is held,
	 * the server is not STANDBY, an application failed to distribute and force is false, the admin
	 * server could not be asked for the application list, or an exception occurs.
	 */
	public boolean startOnStandby(boolean force) {
		if (serverStateLock.tryLock()) {
			try {

				if (!server.isStandby()) {
					logger.log(JeusMessage_Server._726_LEVEL, JeusMessage_Server._726, "start", serverName, server
							.getServerState());
					return false;
				}

				changedServerState(JeusServerState.STARTING);
				try {
					List<DeployedApplicationType> registeredApplicationList = this.initializeRegisteredApplicationList();
					// Distribution is skipped when there are as many distributed applications as
					// registered ones; for example, 4 registered and 4 already distributed go
					// straight to the checks below. Only the two counts are compared.
					if (registeredApplicationList.size() != this.distributedApplicationList.size()) {
						// A concurrent boot first downloads plans and applications in parallel and
						// then distributes them by group. Otherwise each application is
						// distributed in turn on this thread.
						if (JeusAppProperties.CONCURRENT_BOOT_DEPLOY) {
							List<ApplicationDeploymentDescription> appDDList = this
									.downloadDeploymentPlansAndApplications(registeredApplicationList);
							this.distributeRegisteredApplicationsInParallel(appDDList);
						} else {
							this.distributeRegisteredApplications(registeredApplicationList);
						}
					}

					// force ignores distribution failures, but the admin server list check still
					// has to succeed.
					if (force || this.failedToDistributeApplicationList.isEmpty()) {
						// In independent mode this returns true without contacting the admin
						// server. Otherwise it copies the admin server's flags into the
						// distributed entries before they are started.
						boolean dasRunning = this.getApplicationListFromDASOnBootTime();
						if (dasRunning) {
							// Starts the applications and engines, then reports READY to GMS and
							// dumps the transport servers before RUNNING is announced.
							this.postDistributeOnStart();
							this.reportGMSReady();
							UnifiedTransportServer.dumpUnifiedTransportServers();
							if (this.serverContext.isIndependentMode()) {
								logger.log(JeusMessage_Server._249_LEVEL, JeusMessage_Server._249);
							} else {
								logger.log(JeusMessage_Server._242_LEVEL, JeusMessage_Server._242);
							}
							changedServerState(JeusServerState.RUNNING);
							return true;
						} else {
							if (!this.failedToDistributeApplicationList.isEmpty()) {
								logger.log(JeusMessage_Server._300_LEVEL, JeusMessage_Server._300,
										failedToDistributeApplicationList);
							}
							changedServerState(JeusServerState.STANDBY);
							return false;
						}
					} else {
						logger.log(JeusMessage_Server._300_LEVEL, JeusMessage_Server._300,
								failedToDistributeApplicationList);
						changedServerState(JeusServerState.STANDBY);
						return false;
					}
				} catch (Exception e) {
					logger.log("failed to start server", e);
					changedServerState(JeusServerState.STANDBY);
					return false;
				}
			} finally {
				serverStateLock.unlock();
			}
		} else {
			logger.log(JeusMessage_Server._726_LEVEL, JeusMessage_Server._726, "start", serverName, server
					.getServerState());
			return false;
		}
	}

	/**
	 * Prepares a concurrent boot. It downloads every deployment plan the registered applications
	 * reference, then sorts the applications not yet distributed into those needing a file
	 * download and the rest. It returns their descriptions in registration order, and a failed
	 * plan download aborts with _409 listing the failed plan names.
	 */
	private List<ApplicationDeploymentDescription> downloadDeploymentPlansAndApplications(
			List<DeployedApplicationType> registeredApplicationList) throws IOException, JeusDeploymentException {
		// A set, so a plan shared by several applications is downloaded only once.
		Set<String> deploymentPlanNameSet = new HashSet<String>();
		for (DeployedApplicationType deployedApplicationType : registeredApplicationList) {
			if (deployedApplicationType.isSetOptions() && deployedApplicationType.getOptions().isSetPlan()) {
				deploymentPlanNameSet.add(deployedApplicationType.getOptions().getPlan());
			}
		}

		Set<String> deploymentPlanNameSetDownloadFailed = deploymentAdministrator
				.downloadDeploymentPlans(deploymentPlanNameSet);
		if (!deploymentPlanNameSetDownloadFailed.isEmpty()) {
			throw new JeusServerException(JeusMessage_Deploy._409, deploymentPlanNameSetDownloadFailed.toString());
		}

		List<ApplicationDeploymentDescription> noDownloadAppList = new LinkedList<ApplicationDeploymentDescription>();
		List<ApplicationDeploymentDescription> downloadableAppList = new ArrayList<ApplicationDeploymentDescription>();
		List<String> orderedAppID = new ArrayList<String>();

		// Applications already DISTRIBUTED are only recorded. Every other application has its ID
		// appended to orderedAppID, which later fixes the order of the returned list.
		for (DeployedApplicationType appType : registeredApplicationList) {
			ApplicationDeploymentDescription appDD = this.getDeploymentDescription(appType);
			String applicationId = appDD.getApplicationId();

			ApplicationState state = ServerDeploymentService.getInstance().getApplicationState(applicationId);

			if (state != null && state == ApplicationState.DISTRIBUTED) {
				this.distributedApplicationList.add(appDD);
			} else {
				// Applications that need no file download are resolved at once on this thread. A
				// null result means downloadApplication has already recorded the failure, and the
				// application is left out.
				if (deploymentAdministrator.isDownloadAppFile(appDD)) {
					downloadableAppList.add(appDD);
				} else {
					ApplicationDeploymentDescription applicationDeploymentDescription = this.downloadApplication(appDD,
							false);
					if (applicationDeploymentDescription != null) {
						noDownloadAppList.add(applicationDeploymentDescription);
					}
				}
				orderedAppID.add(applicationId);
			}
		}

		// With nothing to download, the admin server is not contacted.
		if (downloadableAppList.isEmpty()) {
			return noDownloadAppList;
		}

		DomainApplicationManagementServiceMBean domainAppMBean = getDomainApplicationManagementServiceMBean();

		DomainContext domainCtx = JeusEnvironment.currentDomain();
		String downloadedAppDir = domainCtx.getDownloadedAppDirName();

		Map<String, ApplicationFileInfo> appFileInfoMap = new HashMap<String, ApplicationFileInfo>();
		for (ApplicationDeploymentDescription appDD : downloadableAppList) {
			String appId = appDD.getApplicationId();
			ApplicationFileInfo appFileInfo = new ApplicationFileInfo();

			String appPathOnDAS = appDD.getDASApplicationPath();
			File appFileOnDAS = new File(appPathOnDAS);

			String applicationFileName = downloadedAppDir + File.separator + appId + File.separator
					+ appFileOnDAS.getName();

			File appFile = new File(applicationFileName);
			if (!appFile.exists()) {
				appFileInfoMap.put(appId, new ApplicationFileInfo());
				continue;
			} else {
				appFileInfo.setLastModifiedTime(appFile.lastModified());
				appFileInfo.setFilesize(appFile.length());
				appFileInfoMap.put(appId, appFileInfo);
			}
		}

		List<ApplicationDeploymentDescription> appListFromDas = domainAppMBean
				.getDownloadableApplication(appFileInfoMap);

		// Applications the admin server did not return are processed without download, and their
		// own descriptions are added to noDownloadAppList. For example, 5 file infos and 3
		// returned descriptions leave 2 to be handled here.
		if (appListFromDas.size() < appFileInfoMap.size()) {
			for (ApplicationDeploymentDescription appDD : downloadableAppList) {
				int idx = appListFromDas.indexOf(appDD);
				if (idx < 0) {
					downloadApplication(appDD, false);
					noDownloadAppList.add(appDD);
				}
			}
		}

		// Downloads the returned applications in parallel and merges all results in orderedAppID
		// order.
		return new DownloadAppTask(appListFromDas, noDownloadAppList, orderedAppID).compute();
	}

	/**
	 * Applications start before AFTER_DEPLOY and before the engines start, and READY runs last.
	 * The method returns true or throws, and startOnStandby turns a throw into STANDBY.
	 */
	private boolean postDistributeOnStart() throws Exception {
		startupApplications();
		invokeMethod("AFTER_DEPLOY");
		for (JeusEngine jeusEngine : jeusEngines) {
			jeusEngine.startEngine();
		}
		j2eeServer.sendNotification("jeus.enginecontainer.poststart", "container started", null);
		invokeMethod("READY");
		return true;
	}

	/**
	 * Registers the server and cluster configuration observers with the
	 * ConfigurationManagerAgentService.
	 */
	public void addDomainListeners() {
		// ServerTypeObserver and the cluster add/remove observer are registered for every server,
		// but the server add/remove handler only when isAdminServer is false.
		ConfigurationManagerAgentService.addDomainListener(new ServerTypeObserver());

		if (isAdminServer() == false) {
			ConfigurationManagerAgentService.addDomainListener(ObserverFactory
					.getObserver(new ServerAddRemoveHandlerInMS()));
		}
		ConfigurationManagerAgentService.addDomainListener(ObserverFactory.getObserver(new ClusterAddRemoveHandler()));
	}

	/**
	 * Initializes the GMS and registers the listener for the admin server's
	 * life cycle.
	 */
	protected void initializeGMS(JEUSDomainDescriptor domainDesc, JEUSServerDescriptor serverDesc)
			throws JeusServerException {
		// Joins the domain GMS with the domain ID and registers the listener that tracks the admin
		// server; any failure aborts boot.
		try {
			JEUSGroupManagementService.initJeusGMS(domainDesc.getDomainId(), false);
			JEUSGroupManagementService.getJeusDomainGMS().registerListener(new AdminServerLifeCycleListener(), null);
		} catch (Throwable t) {
			throw new JeusServerException("failed to initialize Group Management Service", t);
		}
	}

	/**
	 * Reports to the GMS that this server is ready.
	 */
	protected void reportGMSReady() throws JeusException {
		JEUSGroupManagementService.reportReady();
	}

	/*
	 * Creates the configured engines and notifies their boot results.
	 */
	private void createEngines(JEUSServerDescriptor serverDesc) throws JeusServerException {
		// Engines are loaded by class name through reflection, and each gets an argument list
		// starting with <serverName>_<engineType>; the servlet engine also gets the base transport
		// server's name. The first engine that fails sends a fail notification and aborts boot
		// with _155, while the engines created before it stay in jeusEngines.
		for (JeusEngineType engineType : serverDesc.getEngineTypeList()) {
			try {
				j2eeServer.sendNotification("jeus.engine.preboot", "engine is booting", engineType.toString());
				List<String> args = new ArrayList<String>();
				args.add(JeusEnvironment.getCurrentServerName() + "_" + engineType);

				JeusEngine engine = null;
				if (engineType == JeusEngineType.SERVLET) {
					Class<?> clazz = Class.forName("jeus.servlet.engine.WebContainer");
					engine = (JeusEngine)clazz.newInstance();
					args.add(getBaseUnifiedTransportServer().getName());
					engine.createEngine(args);
				} else if (engineType == JeusEngineType.EJB) {
					Class<?> clazz = Class.forName("jeus.ejb.EJBEngine");
					engine = (JeusEngine)clazz.newInstance();
					engine.createEngine(args);
				} else if (engineType == JeusEngineType.JMS) {
					Class clazz = Class.forName("jeus.jms.server.JMSServer");
					engine = (JeusEngine)clazz.newInstance();
					engine.createEngine(args);
				} else {
					throw new JeusServerException(JeusMessage_Server._111, engineType.toString());
				}
				logger.log(JeusMessage_Server._112_LEVEL, JeusMessage_Server._112, engineType);
				j2eeServer.sendNotification("jeus.engine.postboot.success", "succeeded to start engine", engineType);

				if (engine != null)
					jeusEngines.add(engine);
			} catch (Throwable t) {
				// A failure to send the fail notification is only logged, so the engine's cause is
				// still the one thrown.
				try {
					j2eeServer.sendNotification("jeus.engine.postboot.fail", "failed to start engine", new Object[] {
							engineType, t });
				} catch (Throwable th) {
					logger.log(JeusMessage_Server1._471_LEVEL, JeusMessage_Server1._471, engineType, th);
				}
				throw new JeusServerException(JeusMessage_Server._155, engineType.toString(), t);
			}
		}
	}

	/**
	 * Called when an application becomes distributed; if the application was in the failed list,
	 * that entry is removed and the recovery is logged with _301.
	 */
	public void addApplication(ApplicationDeploymentDescription deploymentDescription) {
		distributedApplicationList.add(deploymentDescription);

		if (failedToDistributeApplicationList.remove(deploymentDescription)) {
			logger.log(JeusMessage_Server._301_LEVEL, JeusMessage_Server._301, deploymentDescription
					.getApplicationId());
		}
	}

	/**
	 * Drops the description from both lists, matching by equals.
	 */
	public void removeApplication(ApplicationDeploymentDescription deploymentDescription) {
		distributedApplicationList.remove(deploymentDescription);
		failedToDistributeApplicationList.remove(deploymentDescription);
	}

	/*
	 * Sets the server state and reports it to the DAS
	 */
	public void changedServerState(JeusServerState newState) {
		// Reports every change to the admin server as operation 0x00 with the state's text as
		// bytes. The state is read back through the static server field, not taken from newState.
		serverState = newState;
		if (logger.isLoggable(JeusMessage_Server._248_LEVEL)) {
			logger.log(JeusMessage_Server._248_LEVEL, JeusMessage_Server._248, newState);
		}

		sendMsgToDas((byte)0x00, server.getServerState().toString().getBytes());
	}

	/*
	 * Send message to DAS
	 */
	private void sendMsgToDas(byte op, byte[] message) {
		// A message goes out only when a server context exists, the server is not independent, the
		// domain GMS exists and the admin server is alive in it. The first byte is the operation
		// and the rest is the payload, so a 7-byte payload becomes an 8-byte message. Send errors
		// are logged, never thrown.
		ServerContext serverContext = JeusEnvironment.currentServerContext();
		if (serverContext == null)
			return;

		if (!serverContext.isIndependentMode()) {
			JeusGMS jeusGMS = JEUSGroupManagementService.getJeusDomainGMS();

			if (jeusGMS == null)
				return;

			if (jeusGMS.isMemberAlive(dasName)) {
				byte[] messages = new byte[message.length + 1];
				messages[0] = op;
				System.arraycopy(message, 0, messages, 1, message.length);
				try {
					jeusGMS.sendMessage("DomainAdminServer", dasName, messages);
					switch (op) {
						case 0x00: // change Server State
							if (domainLogger.isLoggable(JeusMessage_Domain._100_LEVEL)
									&& serverContext.isAdminServer() == false)
								domainLogger.log(JeusMessage_Domain._100_LEVEL, JeusMessage_Domain._100, server
										.getServerName(), server.getServerState());
							break;
						// Operation 0x01 carries the hasPending flag and needs no extra logging.
						case 0x01: // change hasPending State
							break;
					}
				} catch (JEUSGMSException e) {
					if (logger != null && logger.isLoggable(JeusMessage_Server._103_LEVEL))
						logger.log(JeusMessage_Server._103_LEVEL, JeusMessage_Server._103);
				}
			} else {
				if (logger != null && logger.isLoggable(JeusMessage_Server._104_LEVEL))
					logger.log(JeusMessage_Server._104_LEVEL, JeusMessage_Server._104);
				return;
			}
		}
	}

	/**
	 * Sets the flag on every equal entry of both lists, since an application may be in either one.
	 */
	public void setOnlyDistributeApplication(ApplicationDeploymentDescription applicationDeploymentDescription,
			boolean setOnlyDistribute) {
		for (ApplicationDeploymentDescription deploymentDescription : distributedApplicationList) {
			if (deploymentDescription.equals(applicationDeploymentDescription)) {
				deploymentDescription.setOnlyDistribute(setOnlyDistribute);
			}
		}
		for (ApplicationDeploymentDescription deploymentDescription : failedToDistributeApplicationList) {
			if (deploymentDescription.equals(applicationDeploymentDescription)) {
				deploymentDescription.setOnlyDistribute(setOnlyDistribute);
			}
		}
	}

	/**
	 * GMS listener that reacts only to events of the admin server member. A join while independent
	 * reconnects, and a planned shutdown or a failure switches the server to independent mode. A
	 * suspected failure starts a verifier thread, which reconnects once the admin server answers
	 * over JMX.
	 */
	private class AdminServerLifeCycleListener extends ServerContextImpl.ServerLifeCycleListener {
		/*
		 * @see jeus.server.ServerContextImpl.ServerLifeCycleListener#doJoin(jeus.gms.listener.JoinNotification)
		 */
		@Override
		public void doJoin(JoinNotification notification) {
			// A join is acted on only while this server is independent; a dependent server is
			// already talking to the admin server.
			if (isDasEvent(notification)) {
				if (serverContext.isIndependentMode()) {
					communicateWithDas(notification);
				}
			}
		}

		/**
		 * Switches to dependent mode first so that sendMsgToDas really sends, then reports the
		 * state and the pending flag. It then resynchronizes configuration and applications under
		 * a SYSTEM_DOMAIN login, and any failure during the resync returns the server to
		 * independent mode.
		 */
		private void communicateWithDas(Notification notification) {
			serverContext.setServerMode(ServerModeType.DEPENDENT);
			if (domainLogger.isLoggable(JeusMessage_Domain._101_LEVEL))
				domainLogger.log(JeusMessage_Domain._101_LEVEL, JeusMessage_Domain._101, serverName);

			sendMsgToDas((byte)0x00, server.getServerState().toString().getBytes());
			sendMsgToDas((byte)0x01, new byte[] { hasPending ? (byte) 0x01 : (byte) 0x00 });
			SecurityCommonService.loginWithRuntimeException(Subject.makeSubject("SYSTEM_DOMAIN", loginUserName,
					loginPassword));
			try {
				resyncConfiguration(notification);
				resyncApplication();
			} catch (Exception e) {
				if (domainLogger.isLoggable(JeusMessage_Domain._105_LEVEL))
					domainLogger.log(JeusMessage_Domain._105_LEVEL, JeusMessage_Domain._105, serverName, e);
				serverContext.setServerMode(ServerModeType.INDEPENDENT);
			} finally {
				SecurityCommonService.logoutWithRuntimeException();
			}
		}

		/*
		 * @see jeus.server.ServerContextImpl.ServerLifeCycleListener#doPlannedShutdown(jeus.gms.listener.PlannedShutdownNotification)
		 */
		@Override
		public void doPlannedShutdown(PlannedShutdownNotification notification) {
			if (isDasEvent(notification)) {
				// Stops a running verifier loop, then switches to independent mode if the server
				// is not independent already.
				this.verifierStop = true;

				if (domainLogger.isLoggable(JeusMessage_Domain._110_LEVEL))
					domainLogger.log(JeusMessage_Domain._110_LEVEL, JeusMessage_Domain._110);
				if (!serverContext.isIndependentMode()) {
					serverContext.setServerMode(ServerModeType.INDEPENDENT);

					if (domainLogger.isLoggable(JeusMessage_Domain._102_LEVEL))
						domainLogger.log(JeusMessage_Domain._102_LEVEL, JeusMessage_Domain._102, serverName);
				}
			}
		}

		/*
		 * @see jeus.server.ServerContextImpl.ServerLifeCycleListener#doFailureSuspected(jeus.gms.listener.FailureSuspectedNotification)
		 */
		@Override
		public void doFailureSuspected(FailureSuspectedNotification notification) {
			// Only a dependent server starts verifying; the verifier keeps checking the admin
			// server's MBean.
			if (isDasEvent(notification)) {
				if (!serverContext.isIndependentMode()) {
					if (domainLogger.isLoggable(JeusMessage_Domain._103_LEVEL))
						domainLogger.log(JeusMessage_Domain._103_LEVEL, JeusMessage_Domain._103, serverName);

					startVerifierThread(notification);
				}
			}
		}

		/*
		 * @see jeus.server.ServerContextImpl.ServerLifeCycleListener#doFailure(jeus.gms.listener.FailureNotification)
		 */
		@Override
		public void doFailure(FailureNotification notification) {
			if (isDasEvent(notification)) {
				this.verifierStop = true;

				if (domainLogger.isLoggable(JeusMessage_Domain._110_LEVEL))
					domainLogger.log(JeusMessage_Domain._110_LEVEL, JeusMessage_Domain._110);
				if (!serverContext.isIndependentMode()) {
					serverContext.setServerMode(ServerModeType.INDEPENDENT);

					if (domainLogger.isLoggable(JeusMessage_Domain._104_LEVEL))
						domainLogger.log(JeusMessage_Domain._104_LEVEL, JeusMessage_Domain._104, serverName);
				}
			}
		}

		/*
		 * @see jeus.server.ServerContextImpl.ServerLifeCycleListener#makeVerifierThread(jeus.gms.listener.Notification)
		 */
		@Override
		protected Thread makeVerifierThread(Notification notification) {
			ServerStateVerifier verifier = new AdminServerStateVerifier(notification);
			return new Thread(verifier, "AdminServerStateVerifier");
		}

		/**
		 * Each verify call looks up the admin server's J2EEServer MBean. If it is found, verify
		 * logs its state, reconnects through communicateWithDas and sets verifierStop. If it is
		 * not found and the verifier was not stopped, verify sleeps one second before the next
		 * call.
		 */
		private class AdminServerStateVerifier extends ServerStateVerifier {
			private Notification dasNotification;

			public AdminServerStateVerifier(Notification notification) {
				this.dasNotification = notification;
			}

			@Override
			protected void verify() throws InterruptedException {
				J2EEServerMBean serverMBean = AdminServerLifeCycleListener.this.getJ2EEServerMBean(dasName);

				if (serverMBean != null) {
					JeusServerState state = serverMBean.getCurrentStatus();
					if (domainLogger.isLoggable(JeusMessage_Domain._111_LEVEL))
						domainLogger.log(JeusMessage_Domain._111_LEVEL, JeusMessage_Domain._111, state);

					communicateWithDas(dasNotification);

					AdminServerLifeCycleListener.this.verifierStop = true;

					if (domainLogger.isLoggable(JeusMessage_Domain._110_LEVEL))
						domainLogger.log(JeusMessage_Domain._110_LEVEL, JeusMessage_Domain._110);
				} else {
					if (!AdminServerLifeCycleListener.this.verifierStop) {
						Thread.sleep(1000L);
					}
				}
			}
		}

		/**
		 * Compares the event's GMS member token with the admin server's name.
		 */
		private boolean isDasEvent(Notification notification) {
			String serverName = notification.getMemberToken();
			return serverName.equals(Server.this.dasName);
		}

		/**
		 * Brings the application lists in line with the admin server after a reconnect, and does
		 * nothing unless the server is RUNNING. The steps run in order: refresh flags from the
		 * admin server, undeploy or stop marked applications, retry failed distributions, drop
		 * undeployed failures, and finally redeploy applications whose plan or file changed.
		 */
		private void resyncApplication() {
			if (!isRunning()) {
				return;
			}

			List<ApplicationDeploymentDescription> undeployedAppList = new ArrayList<ApplicationDeploymentDescription>();

			/* Resynchronization of Application */
			getApplicationListFromDASOnReSyncTime();
			// Undeployed entries are collected and removed after the loop, while onlyDistribute
			// entries are stopped but stay distributed. Each failure is logged and the loop goes
			// on.
			for (ApplicationDeploymentDescription deploymentDescription : Server.this.distributedApplicationList) {
				try {
					if (deploymentDescription.isUndeployed()) {
						Server.this.deploymentAdministrator.undeploy(deploymentDescription);
						undeployedAppList.add(deploymentDescription);
					}
				} catch (Exception e) {
					// When the message's own level is disabled, a WARNING without the stack trace
					// is logged instead; the later retry and redeploy loops follow the same
					// pattern.
					if (logger.isLoggable(JeusMessage_Server._302_LEVEL)) {
						logger.log(JeusMessage_Server._302_LEVEL, JeusMessage_Server._302, deploymentDescription
								.getApplicationId(), e);
					} else {
						logger.log(Level.WARNING, JeusMessage_Server._302, deploymentDescription.getApplicationId());
					}
				}

				try {
					if (deploymentDescription.isOnlyDistribute()) {
						if (logger.isLoggable(JeusMessage_Server._303_LEVEL))
							logger.log(JeusMessage_Server._303_LEVEL, JeusMessage_Server._303, deploymentDescription
									.getApplicationId());

						Server.this.deploymentAdministrator.stop(deploymentDescription);
					}
				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_Server._304_LEVEL)) {
						logger.log(JeusMessage_Server._304_LEVEL, JeusMessage_Server._304, deploymentDescription
								.getApplicationId(), e);
					} else {
						logger.log(Level.WARNING, JeusMessage_Server._304, deploymentDescription.getApplicationId());
					}
				}
			}
			for (ApplicationDeploymentDescription deploymentDescription : undeployedAppList) {
				Server.this.removeApplication(deploymentDescription);
			}

			if (!Server.this.failedToDistributeApplicationList.isEmpty()) {
				if (logger.isLoggable(JeusMessage_Server._305_LEVEL))
					logger.log(JeusMessage_Server._305_LEVEL, JeusMessage_Server._305,
							Server.this.failedToDistributeApplicationList);

				// Entries that distribute successfully are gathered here and removed from the
				// failed list in a second pass. Those marked onlyDistribute are then started if
				// the server is RUNNING.
				List<ApplicationDeploymentDescription> distributedFailedAppList = new CopyOnWriteArrayList<ApplicationDeploymentDescription>();

				for (ApplicationDeploymentDescription deploymentDescription : Server.this.failedToDistributeApplicationList) {
					try {
						// Applications the admin server marked undeployed are not retried; the
						// loop after this one removes them.
						if (deploymentDescription.isUndeployed()) {
							continue;
						}

						Server.this.deploymentAdministrator.distribute(deploymentDescription);
						Server.this.distributedApplicationList.add(deploymentDescription);
						distributedFailedAppList.add(deploymentDescription);
					} catch (Exception e) {
						if (logger.isLoggable(JeusMessage_Server._306_LEVEL)) {
							logger.log(JeusMessage_Server._306_LEVEL, JeusMessage_Server._306, deploymentDescription
									.getApplicationId(), e);
						} else {
							logger.log(Level.WARNING, JeusMessage_Server._306, deploymentDescription.getApplicationId());
						}
					}
				}

				for (ApplicationDeploymentDescription deploymentDescription : distributedFailedAppList) {
					try {
						Server.this.failedToDistributeApplicationList.remove(deploymentDescription);

						if (deploymentDescription.isOnlyDistribute()) {
							if (Server.this.serverState == JeusServerState.RUNNING) {
								Server.this.deploymentAdministrator.start(deploymentDescription);
							}
						}
					} catch (Exception e) {
						if (logger.isLoggable(JeusMessage_Server._307_LEVEL)) {
							logger.log(JeusMessage_Server._307_LEVEL, JeusMessage_Server._307, deploymentDescription
									.getApplicationId(), e);
						} else {
							logger.log(Level.WARNING, JeusMessage_Server._307, deploymentDescription.getApplicationId());
						}
					}
				}
			}

			// Failed entries now marked undeployed are removed from both lists.
			for (ApplicationDeploymentDescription deploymentDescription : Server.this.failedToDistributeApplicationList) {
				if (deploymentDescription.isUndeployed()) {
					Server.this.removeApplication(deploymentDescription);
				}
			}

			// Names of plans whose download reported a change. Every application using one of
			// these plans is redeployed below, even when its own file did not change.
			Set<String> changedDeploymentPlanSet = new HashSet<String>();
			for (ApplicationDeploymentDescription deploymentDescription : Server.this.distributedApplicationList) {
				try {
					if (Server.this.deploymentAdministrator.downloadDeploymentPlan(deploymentDescription)) {
						changedDeploymentPlanSet.add(deploymentDescription.getDeploymentPlanName());
					}
				} catch (Exception exception) {
					if (logger.isLoggable(JeusMessage_Server._821_LEVEL)) {
						logger.log(JeusMessage_Server._821_LEVEL, JeusMessage_Server._821, deploymentDescription
								.getDeploymentPlanName(), exception);
					}
				}
			}

			List<ApplicationDeploymentDescription> changedAppList = new CopyOnWriteArrayList<ApplicationDeploymentDescription>();
			for (ApplicationDeploymentDescription deploymentDescription : Server.this.distributedApplicationList) {
				try {
					// downloadAppFile runs first, so the file is refreshed even when a changed
					// plan alone already forces the redeploy.
					boolean needToRedeploy = Server.this.deploymentAdministrator.downloadAppFile(deploymentDescription)
							|| changedDeploymentPlanSet.contains(deploymentDescription.getDeploymentPlanName());

					if (needToRedeploy) {
						if (logger.isLoggable(JeusMessage_Server._815_LEVEL)) {
							logger.log(JeusMessage_Server._815_LEVEL, JeusMessage_Server._815, deploymentDescription
									.getApplicationId());
						}

						changedAppList.add(deploymentDescription);
						Server.this.deploymentAdministrator.redeploy(deploymentDescription);
					}
				} catch (Exception e) {
					// Only deployment failures move the application to the failed list; the loop
					// after this removes such entries from the distributed list, so each
					// application ends up in only one list.
					if (e instanceof JeusDeploymentException) {
						Server.this.failedToDistributeApplicationList.add(deploymentDescription);
					}
					if (logger.isLoggable(JeusMessage_Server._816_LEVEL)) {
						logger.log(JeusMessage_Server._816_LEVEL, JeusMessage_Server._816, deploymentDescription
								.getApplicationId(), e);
					} else {
						logger.log(Level.WARNING, JeusMessage_Server._816, deploymentDescription.getApplicationId());
					}
				}
			}

			for (ApplicationDeploymentDescription deploymentDescription : changedAppList) {
				if (Server.this.failedToDistributeApplicationList.contains(deploymentDescription))
					Server.this.distributedApplicationList.remove(deploymentDescription);
			}
		}

		/**
		 * Takes the admin server's host and base port from the join notification and pulls its
		 * configuration from there.
		 */
		private void resyncConfiguration(Notification notification) throws Exception {
			NodeInfo dasNodeInfo = notification.getSourceNodeInfo();
			HostInfo dasHostInfo = new HostInfo(dasNodeInfo.getHost(), dasNodeInfo.getBasePort());
			ConfigurationUtility.resynchronizeWithDas(dasHostInfo);
			if (logger.isLoggable(JeusMessage_Server._308_LEVEL))
				logger.log(JeusMessage_Server._308_LEVEL, JeusMessage_Server._308);
		}
	}

	/**
	 * Initializes the container ORB.
	 */
	private void initORBManager(JEUSServerDescriptor serverDesc) throws JeusException {
		// Interop is enabled exactly when the enable-interop element exists, and only then is its
		// SSL configuration passed on.
		EnableInteropType enableInteropType = serverDesc.getEnableInterop();
		boolean enableInterop = enableInteropType != null;

		ServerORBManager.initContainerORB(enableInterop, enableInterop ? enableInteropType.getInteropSslConfig()
				: null);
	}

	private void printServerInfo() {
		logger.log(JeusMessage_Server._0_LEVEL, JeusMessage_Server._0, JeusVersion.getVersion(),
				JeusVersion.getFullVersion());

		if (logger.isLoggable(JeusMessage_Server._1_LEVEL)) {
			String specVersion = System.getProperty("java.specification.version");
			String runtimeVersion = System.getProperty("java.runtime.version");
			String vendor = System.getProperty("java.vm.vendor");

			logger.log(JeusMessage_Server._1_LEVEL, JeusMessage_Server._1, new Object[] { specVersion, runtimeVersion,
					vendor });
		}
		if (logger.isLoggable(JeusMessage_Server._2_LEVEL))
			logger.log(JeusMessage_Server._2_LEVEL, JeusMessage_Server._2, new Object[] { getDomainName(),
					getServerName(), Integer.valueOf(listenPort), Integer.valueOf(CUtility.thisProcessPID) });

		logger.log(JeusMessage_Server._4_LEVEL, JeusMessage_Server._4, Calendar.getInstance().getTimeZone());
	}

	/**
	 * Rolls back the boot steps done so far and rethrows the failure.
	 */
	private void handleException(int processedStep, Throwable ex) throws JeusServerException {
		// Trying to rollback change for the module in the boot.
		invokeMethod("BEFORE_UNDEPLOY");
		// Rollback first shuts down any applications already distributed, with timeout -1, between
		// the BEFORE_UNDEPLOY and AFTER_UNDEPLOY invocations.
		shutdownApplications(-1L);
		invokeMethod("AFTER_UNDEPLOY");

		// Cases fall through. Steps 4 to 8 stop the transaction manager and continue into step 3,
		// which destroys the server MBean and stops JMX if it was started; steps 0 to 2 undo
		// nothing more. For example, a failure in createEngines has step 8 and runs both blocks,
		// while a failure in initORBManager has step 3 and runs only the second.
		switch (processedStep) {
			case 8:
			case 7:
			case 6:
			case 5:
			case 4:
				try {
					stopTransactionManagerService();
				} catch (Throwable t) {
					if (logger.isLoggable(JeusMessage_Server._75_LEVEL))
						logger.log(JeusMessage_Server._75_LEVEL, JeusMessage_Server._75, t);
				}
			case 3:
				try {
					if (j2eeServer != null) {
						j2eeServer.destroyMBean();
					}
					if (isJMXManagerStarted == true) {
						JMXManager.stop();
					}
				} catch (Throwable t) {
					if (logger.isLoggable(JeusMessage_Server._76_LEVEL))
						logger.log(JeusMessage_Server._76_LEVEL, JeusMessage_Server._76, t);
				} finally {
					isJMXManagerStarted = false;
				}
			case 1:
			case 2:
		}

		logger.flush();

		// Always throws: a JeusServerException is rethrown as it is, and anything else is wrapped
		// as _79 with the server name.
		if (ex instanceof JeusServerException)
			throw (JeusServerException)ex;
		else
			throw new JeusServerException(JeusMessage_Server._79, serverName, ex);
	}

	private void initJeusServerLogger() throws JeusServerException {
		// Holds the server lock file first; each configured system logger then gets its settings
		// and two modify observers, followed by one add/remove observer for all of them.
		acquireServerLock();

		JEUSServerDescriptor serverDescriptor = JEUSConfigurationRoot.getInstance().getServerDescriptor();
		try {
			if (serverDescriptor == null) {
				throw new Exception(JeusMessageBundles.getMessage(JeusMessage_Server1._824));
			}

			List<SystemLoggingType> systemLogging = serverDescriptor.getSystemLoggingList();

			for (SystemLoggingType logging : systemLogging) {
				String loggerName = logging.getName();
				Logger logger;
				// Names starting with jeus go through JeusLogger and all others through
				// java.util.logging. Inside the loop, this local variable shadows the static
				// logger field.
				if (loggerName.startsWith("jeus"))
					logger = JeusLogger.getLogger(loggerName);
				else
					logger = Logger.getLogger(loggerName);

				JeusLoggerConfiguration.configLogger(logger, logging);
				ConfigurationManagerAgentService.addDomainListener(ObserverFactory
						.getObserver(new SystemLoggingTypeModifyHandler(loggerName)));
				ConfigurationManagerAgentService.addDomainListener(ObserverFactory
						.getObserver(new HandlerTypeListModifyHandler(loggerName)));
			}

			ConfigurationManagerAgentService.addDomainListener(ObserverFactory
					.getObserver(new SystemLoggingTypeAddAndRemoveHandler()));

			// Raw stdout formatting defaults to true and is overridden only when the descriptor
			// sets it.
			boolean logStdoutToRawFormat = true;
			if (serverDescriptor.getServerType().isSetLogStdoutToRawFormat()) {
				logStdoutToRawFormat = serverDescriptor.isLogStdoutToRawFormat();
			}
			SimpleFormatter.setLogStdoutToRawFormat(logStdoutToRawFormat);
		} catch (Throwable e) {
			throw new JeusServerException("failed to initialize jeus logger", e);
		}
	}

	private void acquireServerLock() {
		String tmpDirPath = serverContext.getTmpDirPath();
		File tmpdir = new File(tmpDirPath);
		// The lock file lives in the server's tmp directory, which is created when it is missing.
		if (!tmpdir.exists()) {
			tmpdir.mkdirs();
		}

		lockFile = new File(tmpdir, this.serverName + ".lck");

		boolean acquireLock = false;
		try {
			// An interruption and a lock that cannot be acquired both end boot with a runtime
			// exception naming the lock file path.
			acquireLock = lockManager.acquireLock(lockFile);
		} catch (InterruptedException e) {
			throw new JeusRuntimeException(JeusMessage_Server._80, lockFile.getAbsolutePath(), e);
		}
		if (!acquireLock) {
			throw new JeusRuntimeException(JeusMessage_Server._81, lockFile.getAbsolutePath());
		}

		if (logger.isLoggable(JeusMessage_Server._82_LEVEL))
			logger.log(JeusMessage_Server._82_LEVEL, JeusMessage_Server._82, lockFile);
	}

	private void initializeSecurityKey(DomainContext domainContext) throws JeusServerException {
		EncryptionUtil.init(domainContext.getSecurityDirPath(), CommonProcessInitializer.PROVIDER);
		// A master password is needed only when the secret keys are protected. When the master
		// password property is set, that value is validated and used. Otherwise the first line of
		// the master password file is used, and the file is deleted afterwards whether the read
		// succeeded or not.
		if (EncryptionUtil.isProtected()) {
			String master = JeusSecurityProperties.MASTER_PASSWORD;
			File tempFile = null;
			if (master == null) {
				try {
					tempFile = new File(domainContext.getMasterPasswordFilePath());
					FileReader fr = new FileReader(tempFile);
					BufferedReader br = new BufferedReader(fr);
					try {
						EncryptionUtil.setMasterPasswordEncoded(br.readLine());
					} finally {
						br.close();
						fr.close();
					}
				} catch (IOException e) {
					if (logger.isLoggable(JeusMessage_Security._119_LEVEL))
						logger
								.log(
										JeusMessage_Security._119_LEVEL,
										"An exception occurred while reading the master password from the temporary file [{0}].",
										EncryptionUtil.getSecretKeyPath());
					throw new JeusServerException(JeusMessageBundles.getMessage(JeusMessage_Security._119));
				} finally {
					if (tempFile != null && tempFile.exists())
						tempFile.delete();
				}
			} else {
				if (!EncryptionUtil.masterPasswordValidation(master)) {
					if (logger.isLoggable(JeusMessage_Security._53_LEVEL))
						logger.log(JeusMessage_Security._53_LEVEL,
								"[ERROR] The master password is incorrect. Unable to use the secret keys in {0}.",
								EncryptionUtil.getSecretKeyPath());
					throw new JeusServerException(JeusMessageBundles.getMessage(JeusMessage_Security._53, EncryptionUtil
							.getSecretKeyPath()));
				}
				EncryptionUtil.setMasterPassword(master);
			}
		}
		// Encryption info is cached in both cases, including when the keys are not protected.
		EncryptionUtil.cacheEncryptionInfo();
	}

	private void installSecurity(JEUSDomainDescriptor domainDesc, JEUSServerDescriptor serverDesc)
			throws JeusServerException {
		try {
			DomainType domainType = domainDesc.getDomainType();
			// Fills the master Environment with the retry count, the configured security domain
			// names and their descriptors keyed by name, and a single host and port pair for this
			// server.
			Environment env = Environment.getMasterConfiguration();
			SecurityManagerType securityManagerType = null;
			if (domainType != null && domainType.isSetSecurityManager()) {
				securityManagerType = domainType.getSecurityManager();
			}
			if (securityManagerType != null) {
				if (securityManagerType.isSetConnectRetries()) {
					env.setRetries(securityManagerType.getConnectRetries());
				}
				SecurityDomainsType securityDomainsType = securityManagerType.getSecurityDomains();
				if (securityDomainsType != null) {
					List<SecurityDomainType> domains = securityDomainsType.getSecurityDomain();
					Iterator<SecurityDomainType> iter = domains.iterator();
					List<String> domainNames = new ArrayList<String>();
					while (iter.hasNext()) {
						SecurityDomainType securityDomainType = iter.next();
						domainNames.add(securityDomainType.getName());
						env.getDomainsInfoMap().put(securityDomainType.getName(), securityDomainType);
					}
					env.domains = domainNames.toArray(new String[domainNames.size()]);
				}
			}
			String[] hostList = new String[1];
			int[] portList = new int[1];
			int i = 0;
			hostList[i] = JeusEnvironment.currentServerContext().getLocalHostName();
			portList[i] = JeusEnvironment.currentServerContext().getListenPort();
			env.remoteBaseSecurityPorts = portList;
			env.hostNames = hostList;
			// Security is on unless the jeus.security.enable property holds something other than
			// true, with case ignored.
			env.securitySwitch = Boolean.valueOf(System.getProperty("jeus.security.enable", "true"));
			SecurityInstaller.installSecurity(env);
		} catch (Throwable ex) {
			throw new JeusServerException(JeusMessage_Server._185, ex);
		}
	}

	/**
	 * Logs in with the given credentials (or anonymously) and checks the boot
	 * permission.
	 */
	private String[] login(ServerOptionParser serverOptionParser) throws JeusServerException {
		// A named login needs both username and password; with either one missing, the boot runs
		// as an anonymous SYSTEM_DOMAIN subject. The boot permission is checked for whoever logged
		// in, and the login is undone before the method returns.
		String username = serverOptionParser.getUsername();
		String password = serverOptionParser.getPassword();
		if (username != null && password != null) {
			try {
				SecurityCommonService.loginWithRuntimeException(Subject.makeSubject("SYSTEM_DOMAIN", username, password));
			} catch (Exception e) {
				// The cause is attached only when the logger level is FINE or finer; otherwise the
				// exception carries just the message.
				if (logger.getLevel().intValue() <= Level.FINE.intValue()) {
					throw new JeusServerException(JeusMessage_Security._83, e);
				}

				throw new JeusServerException(JeusMessage_Security._83);
			}
		} else {
			SecurityCommonService.loginWithRuntimeException(new AnonymousSubject("SYSTEM_DOMAIN"));
		}

		try {
			AuthorizationService.authorize("default", permissions.boot, SecurityCommonService.getCurrentSubject());
		} catch (ServiceException e) {
			throw new JeusServerException(e.getMessage());
		} catch (jeus.security.base.SecurityException e) {
			throw new JeusServerException(e.getMessage());
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
		return new String[] { username, password };
	}

	/**
	 * Loads the class through RootClassLoaderHelper.loader and calls its static getInstance. A
	 * JDBCResourceInternal is registered under the server MBean and returns without a life-cycle
	 * start. A LicenseException is logged and the service skipped; any other failure destroys an
	 * MBean the instance created and is rethrown.
	 */
	public void startJeusService(String serviceName) throws JeusServerException {
		Object instance = null;
		try {
			Class serviceClass = RootClassLoaderHelper.loader.loadClass(serviceName);
			try {
				Method getInstanceMethod = serviceClass.getMethod("getInstance");
				instance = getInstanceMethod.invoke(null);
				if (isServiceMBean(instance)) {
					if (instance instanceof JDBCResourceInternal) {
						((JDBCResourceInternal)instance).createMBean(getServerName(), getObjectName());
						return;
					} else {
						// The parent type chooses the MBean parent: 0 none, 1 the domain MBean, 2
						// this server's MBean. Type 2 and the JDBC case call getObjectName, which
						// dereferences j2eeServer, so such services must start after the
						// J2EEServer service has been recorded.
						if (((JEUSService)instance).getParentType() == 0)
							((JEUSService)instance).createMBean(null, null);
						else if (((JEUSService)instance).getParentType() == 1)
							((JEUSService)instance).createMBean(getServerName(), getDomainMBeanObjectName());
						else if (((JEUSService)instance).getParentType() == 2)
							((JEUSService)instance).createMBean(getServerName(), getObjectName());
					}
				}
				if (isLifeCycle(instance)) {
					((JeusLifeCycleService)instance).startService();
					// Only life-cycle services are recorded, so only they are stopped later by
					// stopJeusLifeCycleServices.
					serviceList.addStartedService((JeusLifeCycleService)instance);
				}

				if (logger.isLoggable(JeusMessage_Server._244_LEVEL))
					logger.log(JeusMessage_Server._244_LEVEL, JeusMessage_Server._244, serviceName);

			} catch (LicenseException e) {
				logger.log(Level.SEVERE, e.getMessage());
				return;
			}
		} catch (Exception e) {
			logger.log(JeusMessage_Server._245_LEVEL, JeusMessage_Server._245, serviceName, e);
			if (isServiceMBean(instance))
				((J2EEManagedObject)instance).destroyMBean();
			if (e instanceof JeusServerException)
				throw (JeusServerException)e;
			throw new JeusServerException(JeusMessage_Server._245, serviceName, e);
		}
	}

	protected boolean isServiceMBean(Object service) {
		return (service instanceof JEUSService || service instanceof J2EEResource);
	}

	protected boolean isLifeCycle(Object service) {
		return (service instanceof JeusLifeCycleService);
	}

	/**
	 * Boots JEUS Services
	 */
	private void startJeusServicesOnBoot() throws JeusServerException {
		// getInstance is resolved here to decide whether to start the service, and again inside
		// startJeusService. The J2EEDomain, J2EEServer and JDBC resource instances are captured
		// after they start. The first failure stops all started life-cycle services newest first
		// and is rethrown.
		try {
			for (String service : serviceList.getServices()) {
				Class serviceClass = RootClassLoaderHelper.loader.loadClass(service);
				Method getInstanceMethod = serviceClass.getMethod("getInstance");
				Object instance = getInstanceMethod.invoke(null);
				if (isStartOnBooting(instance)) {
					startJeusService(service);

					if (instance instanceof J2EEDomain) {
						setDomainMBean(instance);
					}

					if (instance instanceof J2EEServer) {
						j2eeServer = (J2EEServer)instance;
						// The server context gets the J2EEServer's object name as soon as that
						// service exists.
						serverContext.setRuntimeObjectName(j2eeServer.getObjectName());
					}

					if (instance instanceof JDBCResourceInternal) {
						jdbcResourceInternal = (JDBCResourceInternal)instance;
					}
				}
			}
		} catch (Exception e) {
			logger.log(JeusMessage_Server._241_LEVEL, JeusMessage_Server._241, e);
			stopJeusLifeCycleServices();
			if (e instanceof JeusServerException)
				throw (JeusServerException)e;
			throw new JeusServerException(JeusMessage_Server._241, e);
		}
	}

	/**
	 * Hook for subclasses to keep the domain MBean.
	 */
	protected void setDomainMBean(Object instance) {
	}

	protected boolean isStartOnBooting(Object service) {
		// Services that are not life-cycle services always start; life-cycle services start only
		// when their start-on-boot flag is set.
		return !(service instanceof JeusLifeCycleService) || ((JeusLifeCycleService)service).isStartOnBoot();
	}

	private void filterServices(JEUSServerDescriptor serverDesc) {
		// Class FTP is disabled unless the descriptor enables it, and the scheduler is disabled
		// unless a scheduler descriptor exists and is enabled.
		if (!serverDesc.isClassFTPEnabled()) {
			ClassFTPService.getInstance().setStartOnBoot(false);
		}

		if (serverDesc.getSchedulerDescriptor() == null || !serverDesc.getSchedulerDescriptor().isEnabled()) {
			SchedulerService.getInstance().setStartOnBoot(false);
		}
	}

	private void stopJeusLifeCycleServices() throws JeusServerException {
		List<JeusLifeCycleService> services = serviceList.getStartedServices();
		// Indices go downward, so services stop newest first: started services [A, B, C] are
		// stopped in the order C, B, A. The first failure is thrown and the remaining services
		// stay running.
		for (int i = services.size(); i > 0; i--) {
			stopJeusLifeCycleService(services.get(i - 1));
		}
	}

	public void stopJeusLifeCycleService(String serviceName) throws JeusServerException {
		List<JeusLifeCycleService> services = serviceList.getStartedServices();
		for (JeusLifeCycleService aService : services) {
			// Every started service with a matching name is stopped.
			if (aService.getServiceName().equals(serviceName)) {
				stopJeusLifeCycleService(aService);
			}
		}
	}

	private void stopJeusLifeCycleService(JeusLifeCycleService service) throws JeusServerException {
		try {
			// A service leaves the started list only after stopService and the MBean destruction
			// succeed. Any Throwable is wrapped as _247 with the service name.
			service.stopService();

			if (isServiceMBean(service)) {
				((JEUSService)service).destroyMBean();
			}

			serviceList.removeStartedService(service);

			if (logger.isLoggable(JeusMessage_Server._246_LEVEL))
				logger.log(JeusMessage_Server._246_LEVEL, JeusMessage_Server._246, service.getServiceName());
		} catch (Throwable e) {
			throw new JeusServerException(JeusMessage_Server._247, service.getServiceName(), e);
		}
	}

	/**
	 * Sets up the application root class loader, replacing the previous one if
	 * it was already initialized.
	 */
	public static void initRootClassLoader() throws EJBServerException {
		try {
			ApplicationRootClassLoader loader;
			// The first call adopts the empty loader set up by initializeClassLoader. Later calls
			// detach and clear the current loader and install a new empty one as the engine
			// container loader.
			if (ApplicationRootClassLoader.isInitialized() == false) {
				loader = (ApplicationRootClassLoader)((RootClassLoader)RootClassLoaderHelper.loader)
						.getEngineContainerClassLoader();
				ApplicationRootClassLoader.setInitialized();
			} else {
				loader = (ApplicationRootClassLoader)((RootClassLoader)RootClassLoaderHelper.loader)
						.unsetEngineContainerClassLoader();
				loader.clear();
				loader = new ApplicationRootClassLoader(new URL[0], RootClassLoaderHelper.loader);
				((RootClassLoader)RootClassLoaderHelper.loader).setEngineContainerClassLoader(loader);
			}
			rootClassLoader = loader;
		} catch (Throwable ex) {
			// Failures are logged and rethrown as EJBServerException with _5079.
			logger.log(JeusMessage_EJB8._5079_LEVEL, JeusMessage_EJB8._5079, ex);
			throw new EJBServerException(JeusMessage_EJB8._5079, ex);
		}
	}

	/**
	 * Runs the configured lifecycle invocations for one phase name, such as BOOT or READY. For
	 * each entry and each of its invocations whose type value equals the phase, it loads the class
	 * once, resolves the method from the declared parameter types and calls it statically or on a
	 * new instance. Exceptions from an invocation are logged and skipped, so a failing invocation
	 * does not stop boot or shutdown.
	 */
	private void invokeMethod(String invocationType) {
		JEUSServerDescriptor desc = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
		if (desc == null) {
			throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_Server1._824));
		}
		List<LifecycleInvocationType> invokeList = desc.getLifecycleInvocationList();
		for (LifecycleInvocationType lifecycleInvocationType : invokeList) {
			try {
				String className = lifecycleInvocationType.getClassName();
				Class appClass = lifecycleClassMap.get(lifecycleInvocationType);
				List<InvocationType> invocationList = lifecycleInvocationType.getInvocation();
				for (InvocationType type : invocationList) {
					try {
						if (type.getInvocationType().value().equals(invocationType)) {
							if (appClass == null) {
								ClassLoader loader;
								// With library references the class comes from a dedicated loader
								// over those libraries; otherwise it comes from the root loader.
								if (lifecycleInvocationType.isSetLibraryRef()) {
									List<LibraryRefType> list = lifecycleInvocationType.getLibraryRef();
									List<LibraryRef> libraryRefList = new ArrayList<LibraryRef>();
									for (LibraryRefType r : list) {
										libraryRefList.add(new LibraryRef(r));
									}

									loader = createClassLoaderForLibrary(libraryRefList, className);
								} else {
									loader = RootClassLoaderHelper.loader;
								}
								appClass = loader.loadClass(className);
								lifecycleClassMap.put(lifecycleInvocationType, appClass);
							}
							Class[] paramClasses;
							MethodParamType method = type.getInvocationMethod();
							MethodParamsType paramsType = method.getMethodParams();

							if (paramsType != null) {
								List<String> params = paramsType.getMethodParam();
								paramClasses = new Class[params.size()];
								// Parameter types are limited to primitives, String and String[];
								// any other type throws and the invocation is skipped. The
								// invocation argument string is then converted to values of these
								// types.
								for (int k = 0; k < params.size(); k++) {
									String paramName = params.get(k);
									paramClasses[k] = StringUtil.getClassFromString(paramName,
											RootClassLoaderHelper.loader);
									if (!paramClasses[k].isPrimitive() && paramClasses[k] != java.lang.String.class
											&& !(paramClasses[k].isArray() && (paramClasses[k].getComponentType() == java.lang.String.class))) {
										throw new EJBServerException(JeusMessage_EJB8._5087, paramClasses[k].getName());
									}
								}
							} else {
								paramClasses = new Class[0];
							}
							Method invokeMethod = appClass.getMethod(method.getMethodName(), paramClasses);
							Object args[] = jeus.ejb.util.StringUtil.getArgumentObjectsFromString(paramClasses, type
									.getInvocationArgument());
							if (Modifier.isStatic(invokeMethod.getModifiers())) {
								invokeMethod.invoke(null, args);
							} else {
								// Instance methods are called on a new object from the no-argument
								// constructor each time.
								invokeMethod.invoke(appClass.newInstance(), args);
							}
						}
					} catch (Exception ex) {
						if (logger.isLoggable(JeusMessage_Server1._408_LEVEL))
							logger.log(JeusMessage_Server1._408_LEVEL, JeusMessage_Server1._408, ex);
					}
				}
			} catch (Exception ex) {
				if (logger.isLoggable(JeusMessage_Server1._408_LEVEL))
					logger.log(JeusMessage_Server1._408_LEVEL, JeusMessage_Server1._408, ex);
			}
		}
	}

	/**
	 * Refreshes the library manager, opens an archive for each class path entry of each referenced
	 * library, and creates an ArchiveArrayClassLoader over them with rootClassLoader as parent. An
	 * unknown library fails with JeusDeploymentException, an entry that cannot be opened is
	 * printed and skipped, and a library with no entries is ignored.
	 */
	private ClassLoader createClassLoaderForLibrary(List<LibraryRef> libraryRefList, String className)
			throws JeusDeploymentException {
		LibraryManager libraryManager = LibraryManager.getInstance();
		libraryManager.refresh();

		ArrayList<AbstractArchive> classpathArchiveList = new ArrayList<AbstractArchive>();

		for (LibraryRef libraryRef : libraryRefList) {
			try {
				List<ClassPathEntry> entries = libraryManager.getClassPathEntries(libraryRef);
				if (entries == null) {
					continue;
				}
				for (ClassPathEntry path : entries) {
					try {
						AbstractArchive archive = path.openArchive();

						classpathArchiveList.add(archive);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (LibraryNotFoundException ex) {
				throw new JeusDeploymentException(ex.getMessage(), ex);
			}
		}

		ClassLoader loader = ArchiveArrayClassLoader.createClassLoader(className, classpathArchiveList
				.toArray(AbstractArchive.nullArray), rootClassLoader, true,
				DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.NONE);

		return loader;
	}

	public void suspendApplications() {
		// Applications are taken newest first, and only those whose state is RUNNING are
		// suspended.
		for (int i = distributedApplicationList.size(); i > 0; i--) {
			ApplicationDeploymentDescription deploymentDescription = distributedApplicationList.get(i - 1);
			ApplicationState state = ServerDeploymentService.getInstance().getApplicationState(
					deploymentDescription.getApplicationId());
			if (state == ApplicationState.RUNNING) {
				deploymentAdministrator.suspendApplication(deploymentDescription);
			}
		}
	}

	public void shutdownApplications(long shutdownTimeout) {
		// The timeout arrives in milliseconds and each application gets it in seconds: 30000
		// becomes 30, while 0 and negative values pass unchanged. After each application the
		// remaining time is checked again, and once a non-zero budget is used up the rest get -1.
		long remainedTime = shutdownTimeout > 0 ? shutdownTimeout / 1000 : shutdownTimeout;
		LeftTime leftTime = new LeftTime(remainedTime);
		for (int i = distributedApplicationList.size(); i > 0; i--) {
			ApplicationDeploymentDescription deploymentDescription = distributedApplicationList.get(i - 1);
			deploymentAdministrator.shutdownApplication(deploymentDescription, remainedTime);

			remainedTime = leftTime.check();
			if (shutdownTimeout != 0 && remainedTime <= 0) {
				remainedTime = -1L;
			}
		}
	}

	public void waitUntilEjbRequestDone(long remainedTimeout) {
		LeftTime leftTime = new LeftTime(remainedTimeout);
		// Waits on each application in reverse order, passing each one whatever is left of a
		// single shared budget.
		for (int i = distributedApplicationList.size(); i > 0; i--) {
			ApplicationDeploymentDescription deploymentDescription = distributedApplicationList.get(i - 1);
			deploymentAdministrator.waitUntilEjbRequestDone(deploymentDescription, leftTime.leftTime());
			leftTime.check();
		}
	}

	public boolean shutdown(long shutdownTimeout) throws Throwable {
		return shutdown(false, shutdownTimeout);
	}

	/**
	 * Checks the down permission and shuts the server down. The timeout is
	 * given in seconds.
	 */
	public boolean shutdown(boolean selfdown, long shutdownTimeout) throws Throwable {
		// shutdownTimeout arrives in seconds and is turned into milliseconds. With 30 seconds,
		// DownThread sleeps 30000 ms and then releases timeoutSignal, while downServer waits on
		// that signal and then stops with timeout -1; with 0 or less, downServer proceeds at once.
		// A Throwable during shutdown is logged and true is returned.
		this.selfdown = selfdown;

		// The caller needs the down permission before anything changes, except that selfdown has
		// already been recorded.
		SecurityCommonService.checkPermissionWithCodeSubject(this.getPermissions().down);

		try {
			shutdownTimeout *= 1000L;
			new DownThread(this, shutdownTimeout).start();
			return downServer(shutdownTimeout);
		} catch (Throwable th) {
			logger.log(JeusMessage_Server._559_LEVEL, JeusMessage_Server._559, th);
			return true;
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	private ObjectName getDomainMBeanObjectName() throws MalformedObjectNameException {
		// Builds the name JEUS:j2eeType=J2EEDomain,JMXManager=<admin server>,name=<domain>, which
		// addresses the domain MBean on the admin server.
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("j2eeType", "J2EEDomain");
		props.put("JMXManager", dasName);
		props.put("name", getDomainName());
		return new ObjectName("JEUS", props);
	}

	/**
	 * Waits out the shutdown timeout, then releases the lock file and one signal. For a positive
	 * timeout it releases timeoutSignal so the waiting downServer can go on; otherwise it releases
	 * downSignal, which lets mainMethod exit. An interrupted sleep is logged and treated as
	 * elapsed.
	 */
	public static class DownThread extends Thread {
		Server server;
		long shutdownTimeout;

		public DownThread(Server server, long shutdownTimeout) {
			super("Server Down Waiter");
			this.server = server;
			this.shutdownTimeout = shutdownTimeout;
		}

		public void run() {
			long actualTimeout = (shutdownTimeout > 0) ? shutdownTimeout : Long.MAX_VALUE;
			try {
				Thread.sleep(actualTimeout);
			} catch (Exception e) {
				logger.log(JeusMessage_Server._560_LEVEL, JeusMessage_Server._560, e);
			}

			logger.log(JeusMessage_Server._561_LEVEL, JeusMessage_Server._561, server.getServerName(), Long
					.valueOf(shutdownTimeout));

			if (server.lockFile != null) {
				lockManager.releaseLock(server.lockFile);
			}

			if (shutdownTimeout > 0) {
				timeoutSignal.countDown(); // reserve down
			} else {
				downSignal.countDown();
			}
		}
	}

	/**
	 * Takes serverStateLock with a blocking lock, unlike the other transitions, and shuts down
	 * with timeout -1; downServer's tryLock then succeeds because the lock is reentrant.
	 */
	public boolean downServerForcibly() throws Throwable {
		SecurityCommonService.checkPermissionWithCodeSubject(this.getPermissions().down);
		try {
			this.serverStateLock.lock();
			return this.downServer(-1);
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	/**
	 * Full stop sequence, run under serverStateLock: pre-stop transports, suspend engines and
	 * applications, shut down applications and system apps, destroy engines, unbind resources, and
	 * stop the transaction manager and ORB. Services, security, transports and JMX follow, then
	 * SHUTDOWN is reported. The lock file is released and downSignal counted down even if a step
	 * throws.
	 */
	private boolean downServer(long shutdownTimeout) throws Throwable {
		// A positive timeout makes shutdown wait here until DownThread releases timeoutSignal,
		// after which it goes on as a forced shutdown with -1.
		if (shutdownTimeout > 0) {
			timeoutSignal.await(); 
			shutdownTimeout = -1; 
		}

		if (serverStateLock.tryLock()) {
			try {
				changedServerState(JeusServerState.SHUTTING_DOWN);

				// Any non-zero timeout sets the socket grace closing timeout to 0; only a timeout
				// of 0 keeps it.
				if (shutdownTimeout != 0)
					SocketStream.GRACE_CLOSING_TIMEOUT = 0;

				try {
					// Transports are pre-stopped here and fully stopped near the end; failures in
					// either phase are ignored so that shutdown continues.
					baseUnifiedTransportServer.preStop();
				} catch (Throwable ignore) {
				}

				try {
					for (TransportServer server : transportServers) {
						server.preStop();
					}
				} catch (Throwable ignore) {
				}
				logger.log(JeusMessage_Server._261_LEVEL, JeusMessage_Server._261, Long.valueOf(shutdownTimeout));

				// Clears this thread's interrupted status before the stop steps begin.
				Thread.interrupted(); 

				try {
					long remainedTime = preUndistributeOnShutdown(shutdownTimeout);

					invokeMethod("BEFORE_UNDEPLOY");
					shutdownApplications(remainedTime);
					invokeMethod("AFTER_UNDEPLOY");

					logger.flush();

					shutdownSystemApps();

					try {
						// Engines are destroyed newest first, the same order in which they were
						// suspended.
						for (int i = jeusEngines.size() - 1; i >= 0; i--) {
							JeusEngine jeusEngine = jeusEngines.get(i);
							jeusEngine.destroyEngine();
						}

						unregisterResourceRefs();
						try {
							stopTransactionManagerService();
						} catch (Throwable ex) {
							if (logger.isLoggable(JeusMessage_Server._96_LEVEL))
								logger.log(JeusMessage_Server._96_LEVEL, JeusMessage_Server._96, ex);
						}

						try {
							ORBManager.destroy();
						} catch (Throwable e) {
							e.printStackTrace();
						}

						// After a self-initiated shutdown, a managed server in dependent mode asks
						// the admin server's domain MBean to mark it as needing a restart; any
						// failure there is ignored.
						if (selfdown) {
							if (!this.isAdminServer()) {
								if (!serverContext.isIndependentMode()) {
									ObjectName objectName = getDomainMBeanObjectName();
									HostInfo dasHostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(
											this.dasName);
									MBeanServerConnection mbeanServerConn = MBeanServerConnectionManager2
											.getInstance().get(dasHostInfo);
									try {
										J2EEDomainMBean j2EEDomain = MBeanServerInvocationHandler
												.newProxyInstance(mbeanServerConn, objectName, J2EEDomainMBean.class,
														false);
										j2EEDomain.setServerNeedToRestart(this.serverName, true);
									} catch (Exception e) {
									}
								}
							}
						}

						// The poststop notification is sent before j2eeServer is cleared.
						j2eeServer.sendNotification("jeus.enginecontainer.poststop", "engine container stopped",
								JeusEnvironment.getCurrentServerName());

						if (j2eeServer != null) {
							j2eeServer = null;
						}

						// Services stop only after the engines and the transaction manager. A
						// JeusServerException from any step in this block is logged, and the steps
						// after the block still run.
						stopJeusLifeCycleServices();

						ConnectionPoolManager.destroy();

						UserLogger.flush();
						UserLogger.close();
					} catch (JeusServerException e) {
						logger.log(JeusMessage_Server1._501_LEVEL, JeusMessage_Server1._501, e);
					}
					ScheduledExecutor.getInstance().cancelAll();

					try {
						SecurityCommonService.securityDown();

						logger.log(JeusMessage_Server._186_LEVEL, JeusMessage_Server._186);
					} catch (Exception e) {
						logger.log(JeusMessage_Server._187_LEVEL, JeusMessage_Server._187, e);
					}

					try {
						baseUnifiedTransportServer.stop();
					} catch (Throwable ignore) {
					}

					try {
						for (TransportServer server : transportServers) {
							server.stop();
						}
					} catch (Throwable ignore) {
					}

					try {
						JMXManager.stop();
					} catch (JeusServerException e) {
						logger.log(JeusMessage_Server1._501_LEVEL, JeusMessage_Server1._501, e);
					}

					changedServerState(JeusServerState.SHUTDOWN);
					if (logger.isLoggable(JeusMessage_Server._265_LEVEL))
						logger.log(JeusMessage_Server._265_LEVEL, JeusMessage_Server._265);
					return true;
				} finally {
					// Runs on every exit from the stop sequence, so that mainMethod can finish and
					// the lock file is free for a restart.
					if (lockFile != null) {
						lockManager.releaseLock(lockFile);
					}
					downSignal.countDown();
				}
			} finally {
				serverStateLock.unlock();
			}
		} else {
			logger.log(JeusMessage_Server._726_LEVEL, JeusMessage_Server._726, "shutdown", serverName, server
					.getServerState());
			return false;
		}
	}

	private long preUndistributeOnShutdown(long shutdownTimeout) {
		// jeusEngine.notifyServerShutdown() must be called
		// before jeusEngine.stopEngine()

		for (int i = jeusEngines.size() - 1; i >= 0; i--) {
			JeusEngine jeusEngine = jeusEngines.get(i);
			jeusEngine.notifyServerShutdown();
		}

		long remainedTime;

		remainedTime = shutdownTimeout;
		// The time left after the engines stop is the budget handed on to shutdownApplications.
		remainedTime = suspendEngines(shutdownTimeout);

		j2eeServer.sendNotification("jeus.enginecontainer.prestop", "container stopping", null);

		suspendApplications();

		j2eeServer.sendNotification("jeus.container.down", "container is downed", null);
		return remainedTime;
	}

	/*
	 * Blocks new requests on all engines, then stops them in reverse order.
	 */
	private long suspendEngines(long shutdownTimeout) {
		// All engines block new requests before any engine is stopped, so no engine takes new
		// requests while the others stop. Each engine then stops, newest first, with the time the
		// previous one left, and once a positive budget runs out the rest get -1.
		long remainedTimeout = shutdownTimeout;
		for (int i = jeusEngines.size() - 1; i >= 0; i--) {
			JeusEngine jeusEngine = jeusEngines.get(i);
			jeusEngine.blockNewRequests();
		}
		for (int i = jeusEngines.size() - 1; i >= 0; i--) {
			JeusEngine jeusEngine = jeusEngines.get(i);
			remainedTimeout = jeusEngine.stopEngine(remainedTimeout);
			if (shutdownTimeout > 0 && remainedTimeout <= 0) {
				remainedTimeout = -1;
			}
		}
		return remainedTimeout;
	}

	public boolean suspendServer(long suspendTimeout) {
		// Suspends only from RUNNING: engines block and stop, and running applications are
		// suspended, going through SUSPENDING to SUSPENDED.
		if (serverStateLock.tryLock()) {
			try {
				if (server.isRunning() == false) {
					logger.log(JeusMessage_Server._726_LEVEL, JeusMessage_Server._726, "suspend", serverName, server
							.getServerState());
					return false;
				}

				changedServerState(JeusServerState.SUSPENDING);

				suspendEngines(suspendTimeout);
				suspendApplications();

				changedServerState(JeusServerState.SUSPENDED);
				return true;
			} finally {
				serverStateLock.unlock();
			}
		} else {
			logger.log(JeusMessage_Server._726_LEVEL, JeusMessage_Server._726, "suspend", serverName, server
					.getServerState());
			return false;
		}
	}

	public boolean resumeServer() {
		// Resumes only from SUSPENDED by starting the distributed applications again, going
		// through RESUMING to RUNNING.
		if (serverStateLock.tryLock()) {
			try {
				if (server.isSuspended() == false) {
					logger.log(JeusMessage_Server._726_LEVEL, JeusMessage_Server._726, "resume", serverName, server
							.getServerState());
					return false;
				}

				changedServerState(JeusServerState.RESUMING);
				startupApplications();
				changedServerState(JeusServerState.RUNNING);
				return true;
			} finally {
				serverStateLock.unlock();
			}
		} else {
			logger.log(JeusMessage_Server._726_LEVEL, JeusMessage_Server._726, "resume", serverName, server
					.getServerState());
			return false;
		}
	}

	public static int getPID() {
		return CUtility.thisProcessPID;
	}

	public long getUpTime() {
		// Clamped at 0 in case the system clock moved back since startedTime.
		long time = System.currentTimeMillis() - startedTime;
		if (time <= 0)
			time = 0L;
		return time;
	}

	/**
	 * @return startedTime
	 */
	public static long getStartedTime() {
		return startedTime;
	}

	/**
	 * Releases the server lock and exits the process.
	 */
	public void exit() {
		// Needs the down permission. It releases the lock file and downSignal and exits directly,
		// without the stop sequence, with -50 after a self-initiated shutdown and 0 otherwise.
		SecurityCommonService.checkPermissionWithCodeSubject(permissions.down);

		try {
			if (lockFile != null) {
				lockManager.releaseLock(lockFile);
			}
			downSignal.countDown();

			int exitCode = 0;
			if (selfdown) {
				exitCode = -50;
			}
			System.exit(exitCode);
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	/**
	 * Mainly called from StartOnStandby
	 */
	private void distributeRegisteredApplications(List<DeployedApplicationType> registeredApplicationList) {
		// Sequential boot distribution. Entries already DISTRIBUTED are skipped, and each success
		// is recorded and clears any earlier failure entry. Each failure is added to the failed
		// list once and, for a clustered dependent server, reported to the admin server for retry;
		// postDistribute runs once after the loop.
		for (DeployedApplicationType deployedApplicationType : registeredApplicationList) {
			String applicationId = deployedApplicationType.getId();

			ApplicationState state = ServerDeploymentService.getInstance().getApplicationState(applicationId);
			if (state != null && state == ApplicationState.DISTRIBUTED) {
				continue;
			}

			ApplicationDeploymentDescription applicationDeploymentDescription = this
					.getDeploymentDescription(deployedApplicationType);

			try {
				deploymentAdministrator.distribute(applicationDeploymentDescription);
				distributedApplicationList.add(applicationDeploymentDescription);

				if (failedToDistributeApplicationList.remove(applicationDeploymentDescription)) {
					if (logger.isLoggable(JeusMessage_Server._309_LEVEL)) {
						logger.log(JeusMessage_Server._309_LEVEL, JeusMessage_Server._309, applicationId);
					}
				}
			} catch (Throwable t) {
				JEUSServerDescriptor serverDesc = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
				try {
					if (serverDesc.isClustered()) {
						if (!JeusEnvironment.currentServerContext().isIndependentMode()) {
							DomainApplicationManagementServiceMBean domainAppManagementService = getDomainApplicationManagementServiceMBean();
							domainAppManagementService.setRetryToDeployApplication(applicationId);
						}
					}
				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_Server._310_LEVEL)) {
						logger.log(JeusMessage_Server._310_LEVEL, JeusMessage_Server._310, applicationId);
					}
				}
				if (!failedToDistributeApplicationList.contains(applicationDeploymentDescription)) {
					failedToDistributeApplicationList.add(applicationDeploymentDescription);
				}
				if (logger.isLoggable(JeusMessage_Server1._405_LEVEL)) {
					logger.log(JeusMessage_Server1._405_LEVEL, JeusMessage_Server1._405, applicationId, t);
				}
			}
		}
		deploymentAdministrator.postDistribute();
	}

	private void distributeRegisteredApplicationsInParallel(
			List<ApplicationDeploymentDescription> applicationDeploymentDescriptionList) {
		this.innerConcurrentDistribute(applicationDeploymentDescriptionList);
		deploymentAdministrator.postDistribute();
	}

	/**
	 * Splits the descriptions into three groups. Resource adapters (RAR) are distributed first,
	 * one by one on this thread; shared class-loading applications then go together in one pool
	 * task; every other application gets a task of its own. For [rar1, sharedA, sharedB, war1],
	 * rar1 runs here, then one task takes sharedA and sharedB and another takes war1.
	 */
	private void innerConcurrentDistribute(List<ApplicationDeploymentDescription> appDDlist) {
		LinkedList<ApplicationDeploymentDescription> group1 = new LinkedList<ApplicationDeploymentDescription>();
		LinkedList<ApplicationDeploymentDescription> group2 = new LinkedList<ApplicationDeploymentDescription>();
		LinkedList<ApplicationDeploymentDescription> group3 = new LinkedList<ApplicationDeploymentDescription>();

		for (ApplicationDeploymentDescription appDD : appDDlist) {
			// Null entries come from applications whose download failed, and they are skipped.
			if (appDD != null) {
				if (appDD.getApplicationType().equals(JeusModuleType.RAR)) {
					group1.add(appDD);
				} else if (appDD.getClassLoading().equals(ClassLoading.SHARED)) {
					group2.add(appDD);
				} else {
					group3.add(appDD);
				}
			}
		}

		for (ApplicationDeploymentDescription appDD : group1) {
			this.innerSingleDistribute(appDD);
		}

		new DistributeAppTask(group2, group3).compute();
	}

	/**
	 * Distributes the shared applications in one task and every other
	 * application in its own task, then waits for all of them.
	 */
	private class DistributeAppTask {
		/**
		 * Named after the groups in innerConcurrentDistribute: group2 holds the shared
		 * applications and group3 all the others.
		 */
		private final LinkedList<ApplicationDeploymentDescription> group2;
		private final LinkedList<ApplicationDeploymentDescription> group3;
		private final ManagedThreadPool systemThreadPool = ThreadPoolManagementService.getSystemThreadPool();

		DistributeAppTask(LinkedList<ApplicationDeploymentDescription> list1,
				LinkedList<ApplicationDeploymentDescription> list2) {
			this.group2 = list1;
			this.group3 = list2;
		}

		/**
		 * Waits for every task. An interrupt or a task failure ends the wait silently, and later
		 * tasks are then not waited for. Failures inside a distribution are recorded by
		 * innerSingleDistribute, not here.
		 */
		void compute() {
			List<Future> tasks = new ArrayList<Future>();
			try {
				tasks.add(this.systemThreadPool.submit(new InnerDistributeAppTask(group2)));

				// distribute each normal app in their own thread
				for (ApplicationDeploymentDescription appDD : group3) {
					List<ApplicationDeploymentDescription> appList = new LinkedList<ApplicationDeploymentDescription>();
					appList.add(appDD);
					tasks.add(this.systemThreadPool.submit(new InnerDistributeAppTask(appList)));
				}

				for (Future f : tasks) {
					f.get();
				}

			} catch (InterruptedException ignore) {
			} catch (ExecutionException ignore) {
			}
		}
	}

	/**
	 * Distributes the given applications one after another.
	 */
	private class InnerDistributeAppTask implements Runnable {
		private final List<ApplicationDeploymentDescription> appList;

		InnerDistributeAppTask(List<ApplicationDeploymentDescription> list) {
			this.appList = list;
		}

		/**
		 * Each task logs the code subject in on its pool thread around its distributions and logs
		 * it out afterwards.
		 */
		public void run() {
			SecurityCommonService.loginCodeSubjectWithRuntimeException();
			try {
				for (ApplicationDeploymentDescription appDD : appList) {
					innerSingleDistribute(appDD);
				}
			} finally {
				SecurityCommonService.logoutWithRuntimeException();
			}
		}
	}

	/**
	 * Download application in parallel.
	 */
	private class DownloadAppTask {
		private final List<ApplicationDeploymentDescription> downloadApplicationList;
		private final List<ApplicationDeploymentDescription> noDownloadApplicationList;
		private final List<String> orderedAppID;
		private final ManagedThreadPool systemThreadPool = ThreadPoolManagementService.getSystemThreadPool();

		DownloadAppTask(List<ApplicationDeploymentDescription> downloadAppList,
				List<ApplicationDeploymentDescription> noDownloadAppList, List<String> orderedAppID) {
			this.downloadApplicationList = downloadAppList;
			this.noDownloadApplicationList = noDownloadAppList;
			this.orderedAppID = orderedAppID;
		}

		/**
		 * Prepares FileSynchronizer with the number of downloads and the admin server's host,
		 * submits one InnerDownloadAppTask per application and merges their one-entry maps. The
		 * no-download descriptions are added next, and the result is built by walking
		 * orderedAppID, so an ID without a description yields null. Every exit path, including
		 * failures, clears FileSynchronizer and logs out.
		 */
		List<ApplicationDeploymentDescription> compute() {
			List<ApplicationDeploymentDescription> appDDListResult = new LinkedList<ApplicationDeploymentDescription>();
			Map<String, ApplicationDeploymentDescription> downResult = new HashMap<String, ApplicationDeploymentDescription>();

			List<Future<Map<String, ApplicationDeploymentDescription>>> appFutures = new LinkedList<Future<Map<String, ApplicationDeploymentDescription>>>();

			SecurityCommonService.loginCodeSubjectWithRuntimeException();
			try {
				FileSynchronizer.bootTimeInit(this.downloadApplicationList.size(), JeusEnvironment
						.currentServerContext().getDasHostInfo());

				for (ApplicationDeploymentDescription appDD : this.downloadApplicationList) {
					appFutures.add(this.systemThreadPool.submit(new InnerDownloadAppTask(appDD)));
				}

				// Futures are awaited in submission order. The first failure leaves the loop, and
				// the results gathered so far still go into the returned list.
				for (Future<Map<String, ApplicationDeploymentDescription>> f : appFutures) {
					downResult.putAll(f.get());
				}

			} catch (InterruptedException ignore) {
				this.postAppDown();
				for (ApplicationDeploymentDescription app : this.noDownloadApplicationList) {
					downResult.put(app.getApplicationId(), app);
				}
				for (String id : this.orderedAppID) {
					appDDListResult.add(downResult.get(id));
				}
				SecurityCommonService.logoutWithRuntimeException();
				return appDDListResult;
			} catch (ExecutionException ignore) {
				this.postAppDown();
				for (ApplicationDeploymentDescription app : this.noDownloadApplicationList) {
					downResult.put(app.getApplicationId(), app);
				}

				for (String id : this.orderedAppID) {
					appDDListResult.add(downResult.get(id));
				}
				SecurityCommonService.logoutWithRuntimeException();
				return appDDListResult;
			} catch (Throwable e) {
				this.postAppDown();
				for (ApplicationDeploymentDescription app : this.noDownloadApplicationList) {
					downResult.put(app.getApplicationId(), app);
				}
				for (String id : this.orderedAppID) {
					appDDListResult.add(downResult.get(id));
				}

				SecurityCommonService.logoutWithRuntimeException();
				throw e;
			}

			this.postAppDown();

			for (ApplicationDeploymentDescription app : noDownloadApplicationList) {
				downResult.put(app.getApplicationId(), app);
			}

			for (String id : this.orderedAppID) {
				appDDListResult.add(downResult.get(id));
			}

			SecurityCommonService.logoutWithRuntimeException();

			return appDDListResult;
		}

		private void postAppDown() {
			FileSynchronizer.bootTimeClear();
		}
	}

	/**
	 * Downloads a single application; run by DownloadAppTask.
	 */
	private class InnerDownloadAppTask implements Callable<Map<String, ApplicationDeploymentDescription>> {
		private final ApplicationDeploymentDescription appDD;

		InnerDownloadAppTask(ApplicationDeploymentDescription appDD) {
			this.appDD = appDD;
		}

		/**
		 * Returns a one-entry map from the application ID to the resolved description, which is
		 * null when the download failed.
		 */
		public Map<String, ApplicationDeploymentDescription> call() {
			Map<String, ApplicationDeploymentDescription> result = new HashMap<String, ApplicationDeploymentDescription>();
			ApplicationDeploymentDescription resultDD = null;

			SecurityCommonService.loginCodeSubjectWithRuntimeException();
			try {
				resultDD = downloadApplication(this.appDD, true);
			} finally {
				SecurityCommonService.logoutWithRuntimeException();
			}

			result.put(appDD.getApplicationId(), resultDD);

			return result;
		}
	}

	/**
	 * Downloads the application file and determines its deployment
	 * description; returns null and records the failure if that fails.
	 */
	private ApplicationDeploymentDescription downloadApplication(ApplicationDeploymentDescription appDD,
			boolean needToDownload) {
		// With needToDownload false, the description is resolved without fetching the file. A
		// missing registered file, a JeusJAXBException cause (logged as needing the upgrade
		// option) and other errors are logged differently. All are then recorded as failed and
		// reported for retry on a clustered dependent server, and the method returns null.
		try {
			deploymentAdministrator.downloadAppFile(appDD, true, needToDownload);
			return deploymentAdministrator.determineApplicationDeploymentDescription(appDD, false);
		} catch (Exception e) {
			if (e instanceof RegisteredFileNotFoundException) {
				DeploymentAdministrator.getLogger().log(JeusMessage_Deploy._28_LEVEL, JeusMessage_Deploy._28,
						appDD.getApplicationId(), e.toString());
			} else {
				if (e.getCause() instanceof JeusJAXBException) {
					DeploymentAdministrator.getLogger().log(JeusMessage_Deploy._28_LEVEL, JeusMessage_Deploy._28,
							appDD.getApplicationId(),
							"WARNING: This application is a previous version. Deploy it using the upgrade(-u) option.");
				} else {
					DeploymentAdministrator.getLogger().log(JeusMessage_Deploy._27_LEVEL, JeusMessage_Deploy._27,
							appDD.getApplicationId(), e);
				}
			}

			JEUSServerDescriptor serverDesc = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
			try {
				if (serverDesc.isClustered()) {
					if (!JeusEnvironment.currentServerContext().isIndependentMode()) {
						DomainApplicationManagementServiceMBean domainAppManagementService = getDomainApplicationManagementServiceMBean();
						domainAppManagementService.setRetryToDeployApplication(appDD.getApplicationId());
					}
				}
			} catch (Exception ex) {
				if (logger.isLoggable(JeusMessage_Server._310_LEVEL)) {
					logger.log(JeusMessage_Server._310_LEVEL, JeusMessage_Server._310, appDD.getApplicationId());
				}
			}
			if (!failedToDistributeApplicationList.contains(appDD)) {
				failedToDistributeApplicationList.add(appDD);
			}
			if (logger.isLoggable(JeusMessage_Server1._405_LEVEL)) {
				logger.log(JeusMessage_Server1._405_LEVEL, JeusMessage_Server1._405, appDD.getApplicationId(), e);
			}
			return null;
		}
	}

	/**
	 * Distributes a single application and records the failure if it fails.
	 */
	private void innerSingleDistribute(ApplicationDeploymentDescription appDD) {
		// Used by the concurrent paths. It calls distribute(appDD, true) and records success and
		// failure the same way distributeRegisteredApplications does.
		try {
			deploymentAdministrator.distribute(appDD, true);
			distributedApplicationList.add(appDD);
			boolean goingToLog = failedToDistributeApplicationList.remove(appDD);
			if (goingToLog) {
				if (logger.isLoggable(JeusMessage_Server._309_LEVEL)) {
					logger.log(JeusMessage_Server._309_LEVEL, JeusMessage_Server._309, appDD.getApplicationId());
				}
			}
		} catch (Throwable t) {
			JEUSServerDescriptor serverDesc = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
			try {
				if (serverDesc.isClustered()) {
					if (!JeusEnvironment.currentServerContext().isIndependentMode()) {
						DomainApplicationManagementServiceMBean domainAppManagementService = getDomainApplicationManagementServiceMBean();
						domainAppManagementService.setRetryToDeployApplication(appDD.getApplicationId());
					}
				}
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_Server._310_LEVEL)) {
					logger.log(JeusMessage_Server._310_LEVEL, JeusMessage_Server._310, appDD.getApplicationId());
				}
			}
			if (!failedToDistributeApplicationList.contains(appDD)) {
				failedToDistributeApplicationList.add(appDD);
			}
			if (logger.isLoggable(JeusMessage_Server1._405_LEVEL)) {
				logger.log(JeusMessage_Server1._405_LEVEL, JeusMessage_Server1._405, appDD.getApplicationId(), t);
			}
		}
	}

	/**
	 * System applications deployed at boot and removed at shutdown, each constant deciding from
	 * the descriptors whether it applies. MEJB applies when the server uses MEJB; WEBADMIN and
	 * JSONCOMMAND apply only on the admin server and only when enabled in the domain. The static
	 * fields are read when the enum is first used, during deploySystemApp in start, so
	 * Server.getInstance must already be set by then.
	 */
	private enum SystemAppType {
		MEJB(SystemAppID.MEJB.id, JeusModuleType.EJB) {
			@Override
			void start() throws Exception {
				if (SystemAppType.serverDes.useMEJB()) {
					if (SystemAppType.deploymentAdministrator.isDeployable(this.getAppID())) {
						startupSystemApp(SystemAppType.MEJB);
					}
				}
			}

			@Override
			void shutdown() {
				if (SystemAppType.serverDes.useMEJB()) {
					if (SystemAppType.deploymentAdministrator.isUndeployable(this.getAppID())) {
						SystemAppType.shutdownSystemApp(this.getAppID());
					}
				}
			}
		},

		WEBADMIN(SystemAppID.WEBADMIN.id, JeusModuleType.WAR) {
			@Override
			void start() throws Exception {
				// With background deployment, a placeholder fakeWebadmin.war is first deployed as
				// a non-system app under the WEBADMIN ID. A separate thread then redeploys the
				// real archive with logging switched off for that thread.
				if (SystemAppType.domainDes.isEnableWebAdmin() && SystemAppType.isAdminServer) {
					if (SystemAppType.deploymentAdministrator.isDeployable(this.getAppID())) {
						if (!JeusServerProperties.BACKGROUND_WEBADMIN) {
							startupSystemApp(SystemAppType.WEBADMIN);
							return;
						}
						startupSystemApp("fakeWebadmin.war", SystemAppType.WEBADMIN, false);

						final SystemAppType type = this;
						new Thread(new Runnable() {
							public void run() {
								try {
									JeusLogger.setLogOffInThread();

									SecurityCommonService.loginCodeSubjectWithRuntimeException();
									redeploySystemApp(type);
								} finally {
									SecurityCommonService.logoutWithRuntimeException();
									JeusLogger.unsetLogOffInThread();
								}
							}
						}, "Background Webadmin Deploy").start();
					}
				}
			}

			@Override
			void shutdown() {
				if (SystemAppType.domainDes.isEnableWebAdmin() && SystemAppType.isAdminServer) {
					if (SystemAppType.deploymentAdministrator.isUndeployable(this.getAppID())) {
						SystemAppType.shutdownSystemApp(this.getAppID());
					}
				}
			}
		},

		JSONCOMMAND(SystemAppID.JSONCOMMAND.id, JeusModuleType.WAR) {
			@Override
			void start() throws Exception {
				if (SystemAppType.domainDes.isEnableJsonCommand() && SystemAppType.isAdminServer) {
					if (SystemAppType.deploymentAdministrator.isDeployable(this.getAppID())) {
						startupSystemApp(SystemAppType.JSONCOMMAND);
					}
				}
			}

			@Override
			void shutdown() {
				if (SystemAppType.domainDes.isEnableJsonCommand() && SystemAppType.isAdminServer) {
					if (SystemAppType.deploymentAdministrator.isUndeployable(this.getAppID())) {
						SystemAppType.shutdownSystemApp(this.getAppID());
					}
				}
			}
		};

		/**
		 * isAdminServer is fixed at first use. serverDes and domainDes are replaced by
		 * setRuntimeDD before shutdown, so the shutdown checks see the current runtime
		 * descriptors.
		 */
		private static final boolean isAdminServer = Server.getInstance().isAdminServer();
		private static final DeploymentAdministrator deploymentAdministrator = DeploymentAdministrator.getInstance();
		private static JEUSServerDescriptor serverDes = JEUSConfigurationRoot.getInstance()
				.getRuntimeServerDescriptor();
		private static JEUSDomainDescriptor domainDes = JEUSConfigurationRoot.getInstance()
				.getRuntimeDomainDescriptor();

		private final String appID;
		private final String appFileName;
		private final JeusModuleType moduleType;

		SystemAppType(String appID, JeusModuleType moduleType) {
			this.moduleType = moduleType;
			this.appID = appID;
			// The file name is the ID plus the module type's extension, and that name is looked up
			// in the system apps directory.
			this.appFileName = appID + JeusModuleType.getModuleType(moduleType).getModuleExtension();
		}

		abstract void start() throws Exception;

		abstract void shutdown();

		String getAppID() {
			return appID;
		}

		String getAppFileName() {
			return appFileName;
		}

		JeusModuleType getModuleType() {
			return moduleType;
		}

		static void setRuntimeDD(JEUSServerDescriptor sDes, JEUSDomainDescriptor dDes) {
			serverDes = sDes;
			domainDes = dDes;
		}

		private static void startupSystemApp(SystemAppType type) throws Exception {
			startupSystemApp(type.getAppFileName(), type, true);
		}

		private static void startupSystemApp(String systemAppFileName, SystemAppType type, boolean isSystemApp)
				throws Exception {
			ApplicationDeploymentDescription applicationDeploymentDescription = createSystemAppDD(systemAppFileName,
					type, isSystemApp);
			deploymentAdministrator.deploy(applicationDeploymentDescription);
		}

		private static void redeploySystemApp(SystemAppType type) {
			try {
				ApplicationDeploymentDescription applicationDeploymentDescription = createSystemAppDD(type
						.getAppFileName(), type, true);
				deploymentAdministrator.redeploy(applicationDeploymentDescription);
				// Uses logRegardlessOfLogOffContext because this runs on the thread whose logging
				// was switched off.
				logger.logRegardlessOfLogOffContext(JeusMessage_Server._822_LEVEL, JeusMessage_Server._822, type
						.getAppID());
			} catch (Exception ex) {
				JeusServerState state = Server.getInstance().getServerState();
				// Failures are logged only while the server is neither shutting down nor shut
				// down.
				if (!state.isShuttingDown() && !state.isShutdown()) {
					logger.logRegardlessOfLogOffContext(JeusMessage_Server._820_LEVEL, JeusMessage_Server._820, type
							.getAppID());
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Only the ID is needed to shut a system app down.
		 */
		private static void shutdownSystemApp(String appID) {
			ApplicationDeploymentDescription deploymentDescription = new ApplicationDeploymentDescription();
			deploymentDescription.setApplicationId(appID);
			deploymentAdministrator.shutdownSystemApp(deploymentDescription);
		}

		/**
		 * Describes the archive found in the system apps directory and targets it only at this
		 * server. Both archives are closed before returning, and an error while closing the
		 * embedded one is ignored.
		 */
		private static ApplicationDeploymentDescription createSystemAppDD(String systemAppFileName, SystemAppType type,
				boolean isSystemApp) throws Exception {
			FileArchive systemAppArchive = FileArchiveFactory.openArchiveStatic(JeusEnvironment.currentServerContext()
					.getSystemAppsDirPath());

			AbstractArchive archive = systemAppArchive.getEmbeddedArchive(systemAppFileName);

			ApplicationDeploymentDescription applicationDeploymentDescription;
			try {
				applicationDeploymentDescription = new ApplicationDeploymentDescription();
				applicationDeploymentDescription.setApplicationId(type.getAppID());
				applicationDeploymentDescription.setDASApplicationPath(archive.getArchiveUri());
				applicationDeploymentDescription.setApplicationType(type.getModuleType());

				Set<String> targetServer = new HashSet<String>();
				targetServer.add(Server.getInstance().serverName);

				applicationDeploymentDescription.setServerNames(targetServer);
				applicationDeploymentDescription.setSystemApp(isSystemApp);
				applicationDeploymentDescription.setApplicationName(type.getAppID());
			} finally {
				systemAppArchive.close();
				if (archive != null) {
					try {
						archive.close();
					} catch (IOException e) {
					}
				}
			}
			return applicationDeploymentDescription;
		}
	}

	private void deploySystemApp() throws Exception {
		// Constants start in declaration order, MEJB, WEBADMIN, JSONCOMMAND; an exception stops
		// the rest and aborts boot.
		for (SystemAppType type : SystemAppType.values()) {
			type.start();
		}
	}

	private void shutdownSystemApps() {
		SystemAppType.setRuntimeDD(JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor(), JEUSConfigurationRoot
				.getInstance().getRuntimeDomainDescriptor());
		for (SystemAppType type : SystemAppType.values()) {
			type.shutdown();
		}
	}

	/**
	 * Unlike the enum's shutdown and start, these public entry points skip the descriptor checks
	 * and test only deployability; the web tools still require the admin server.
	 */
	public void shutdownMEJB() {
		String appId = SystemAppType.MEJB.getAppID();
		if (deploymentAdministrator.isUndeployable(appId)) {
			SystemAppType.shutdownSystemApp(appId);
		}
	}

	public void startupMEJB() throws Exception {
		String appId = SystemAppType.MEJB.getAppID();
		if (deploymentAdministrator.isDeployable(appId)) {
			SystemAppType.startupSystemApp(SystemAppType.MEJB);
		}
	}

	public void startupWebAdmin() throws Exception {
		String appId = SystemAppType.WEBADMIN.getAppID();
		if (isAdminServer() && deploymentAdministrator.isDeployable(appId)) {
			SystemAppType.startupSystemApp(SystemAppType.WEBADMIN);
		}
	}

	public void startupJsonCommand() throws Exception {
		String appId = SystemAppType.JSONCOMMAND.getAppID();
		if (isAdminServer() && deploymentAdministrator.isDeployable(appId)) {
			SystemAppType.startupSystemApp(SystemAppType.JSONCOMMAND);
		}
	}

	/**
	 * Builds a deployment description from a registered application of the
	 * domain configuration.
	 *
	 * @param deployedApplicationType
	 * @return applicationDeploymentDescription
	 */
	public ApplicationDeploymentDescription getDeploymentDescription(DeployedApplicationType deployedApplicationType) {
		// Maps a registered application to a deployment description: type, targets and options.
		// Types other than EAR, EJB, WAR, RAR and CAR leave the type unset.
		ApplicationDeploymentDescription applicationDeploymentDescription = new ApplicationDeploymentDescription();
		applicationDeploymentDescription.setApplicationId(deployedApplicationType.getId());
		applicationDeploymentDescription.setDASApplicationPath(deployedApplicationType.getPath());

		if (deployedApplicationType.getType().equals(ApplicationTypeType.EAR)) {
			applicationDeploymentDescription.setApplicationType(JeusModuleType.EAR);
		} else if (deployedApplicationType.getType().equals(ApplicationTypeType.EJB)) {
			applicationDeploymentDescription.setApplicationType(JeusModuleType.EJB);
		} else if (deployedApplicationType.getType().equals(ApplicationTypeType.WAR)) {
			applicationDeploymentDescription.setApplicationType(JeusModuleType.WAR);
		} else if (deployedApplicationType.getType().equals(ApplicationTypeType.RAR)) {
			applicationDeploymentDescription.setApplicationType(JeusModuleType.RAR);
		} else if (deployedApplicationType.getType().equals(ApplicationTypeType.CAR)) {
			applicationDeploymentDescription.setApplicationType(JeusModuleType.CAR);
		}

		ApplicationTargetsType deploymentTargets = deployedApplicationType.getTargets();
		// An all-target sets the all-target flag and ignores the server and cluster lists.
		// Otherwise both name sets are filled, possibly empty.
		if (deploymentTargets.isSetAllTarget() == true) {
			AllTargetType allTarget = deploymentTargets.getAllTarget();
			applicationDeploymentDescription.setAllTarget(true);
			if (allTarget.isSetVirtualHost()) {
				String virtualHostName = allTarget.getVirtualHost().getName();
				applicationDeploymentDescription.setVirtualHostName(virtualHostName);
			}
		} else {
			Set<String> serverNames = new HashSet<String>();
			if (deploymentTargets.isSetServer()) {
				List<ServerTargetType> serverTargetList = deploymentTargets.getServer();
				for (ServerTargetType serverTargetType : serverTargetList) {
					serverNames.add(serverTargetType.getName());
					// Only one virtual host is kept, so the last target that has one wins, with
					// server targets read before cluster targets. With ms1 on vhostA and cluster
					// c1 on vhostB, the result is vhostB.
					if (serverTargetType.isSetVirtualHost()) {
						String virtualHostName = serverTargetType.getVirtualHost().getName();
						applicationDeploymentDescription.setVirtualHostName(virtualHostName);
					}
				}
			}
			applicationDeploymentDescription.setServerNames(serverNames);

			Set<String> clusterNames = new HashSet<String>();
			if (deploymentTargets.isSetCluster()) {
				List<ServerTargetType> clusterTargetList = deploymentTargets.getCluster();
				for (ServerTargetType serverTargetType : clusterTargetList) {
					clusterNames.add(serverTargetType.getName());
					if (serverTargetType.isSetVirtualHost()) {
						String virtualHostName = serverTargetType.getVirtualHost().getName();
						applicationDeploymentDescription.setVirtualHostName(virtualHostName);
					}
				}
			}
			applicationDeploymentDescription.setClusterNames(clusterNames);
		}

		// Each option is copied only when it is set, and the description keeps its defaults
		// otherwise.
		if (deployedApplicationType.isSetOptions()) {
			DeploymentOptionsType deploymentOptions = deployedApplicationType.getOptions();
			if (deploymentOptions.isSetClassloading()) {
				if (deploymentOptions.getClassloading().equals(ClassloadingType.ISOLATED)) {
					applicationDeploymentDescription.setClassLoading(ClassLoading.ISOLATED);
				} else if (deploymentOptions.getClassloading().equals(ClassloadingType.SHARED)) {
					applicationDeploymentDescription.setClassLoading(ClassLoading.SHARED);
				}
			}
			if (deploymentOptions.isSetFastDeploy()) {
				applicationDeploymentDescription.setFastDeploy(deploymentOptions.getFastDeploy());
			}
			if (deploymentOptions.isSetKeepGenerated()) {
				applicationDeploymentDescription.setKeepGenerated(deploymentOptions.getKeepGenerated());
			}
			if (deploymentOptions.isSetShared()) {
				applicationDeploymentDescription.setShared(deploymentOptions.getShared());
			}
			if (deploymentOptions.isSetSecurityDomainName() == true) {
				applicationDeploymentDescription.setSecurityDomainName(deploymentOptions.getSecurityDomainName());
			}
			if (deploymentOptions.isSetAutoRedeployInterval() == true) {
				applicationDeploymentDescription.setAutoRedeployInterval(deploymentOptions.getAutoRedeployInterval());
			}
			if (deploymentOptions.isSetPlan()) {
				applicationDeploymentDescription.setDeploymentPlanName(deploymentOptions.getPlan());
			}
			if (deploymentOptions.isSetContextPath()) {
				applicationDeploymentDescription.setContextPath(deploymentOptions.getContextPath());
			}
		}

		return applicationDeploymentDescription;
	}

	/**
	 * Distributed applications starts for each application.
	 * 
	 */
	private void startupApplications() {
		// Applications marked onlyDistribute stay distributed but are not started. Each failure is
		// logged and the remaining applications still start.
		for (ApplicationDeploymentDescription applicationDeploymentDescription : this.distributedApplicationList) {

			try {
				if (applicationDeploymentDescription.isOnlyDistribute() == false) {
					this.deploymentAdministrator.start(applicationDeploymentDescription);
				}
			} catch (Throwable t) {

				if (logger.isLoggable(JeusMessage_Server1._406_LEVEL)) {
					logger.log(JeusMessage_Server1._406_LEVEL, JeusMessage_Server1._406, applicationDeploymentDescription
							.getApplicationId(), t);
				}
			}
		}
	}

	/**
	 * Independent servers skip the admin server. Otherwise the admin server's view of each
	 * application overwrites the undeployed, onlyDistribute, staging and path fields of the
	 * matching distributed entry, or only onlyDistribute for a failed entry, and unknown
	 * applications are logged with _313. Any exception returns false, which keeps startOnStandby
	 * in STANDBY.
	 */
	private boolean getApplicationListFromDASOnBootTime() {
		if (JeusEnvironment.currentServerContext().isIndependentMode())
			return true;
		try {
			DomainApplicationManagementServiceMBean domainAppManagementService = getDomainApplicationManagementServiceMBean();
			List<ApplicationDeploymentDescription> appListInDas = domainAppManagementService
					.getApplicationsStatusToServer(this.distributedApplicationList);

			for (ApplicationDeploymentDescription applicationDeploymentDescription : appListInDas) {
				int index = this.distributedApplicationList.indexOf(applicationDeploymentDescription);
				if (index >= 0) {
					ApplicationDeploymentDescription deploymentDescription = this.distributedApplicationList
							.get(index);
					deploymentDescription.setUndeployed(applicationDeploymentDescription.isUndeployed());
					deploymentDescription.setOnlyDistribute(applicationDeploymentDescription.isOnlyDistribute());
					deploymentDescription.setStagingMode(applicationDeploymentDescription.isStagingMode());
					deploymentDescription.setDASApplicationPath(applicationDeploymentDescription
							.getDASApplicationPath());
					continue;
				}
				if (this.failedToDistributeApplicationList.contains(applicationDeploymentDescription)) {
					int failedIndex = this.failedToDistributeApplicationList.indexOf(applicationDeploymentDescription);
					ApplicationDeploymentDescription deploymentDescription = this.failedToDistributeApplicationList
							.get(failedIndex);
					deploymentDescription.setOnlyDistribute(applicationDeploymentDescription.isOnlyDistribute());
				} else {
					if (logger.isLoggable(JeusMessage_Server._313_LEVEL))
						logger.log(JeusMessage_Server._313_LEVEL, JeusMessage_Server._313,
								applicationDeploymentDescription.getApplicationId(), serverName);
				}
			}
			return true;
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_Server._311_LEVEL)) {
				logger.log(JeusMessage_Server._311_LEVEL, JeusMessage_Server._311);
			}
			return false;
		}
	}

	/**
	 * Merges like the boot-time version, but also sends the failed list and copies the undeployed
	 * flag into failed entries. An application missing from both lists is added to the failed list
	 * when this server is clustered, so resyncApplication tries to distribute it. Errors are
	 * logged and the lists are left as they were.
	 */
	private void getApplicationListFromDASOnReSyncTime() {
		try {
			DomainApplicationManagementServiceMBean domainAppManagementService = getDomainApplicationManagementServiceMBean();
			List<ApplicationDeploymentDescription> appListInDas = domainAppManagementService
					.getApplicationsStatusToServer(this.serverName, this.distributedApplicationList,
							this.failedToDistributeApplicationList);
			for (ApplicationDeploymentDescription applicationDeploymentDescription : appListInDas) {
				int index = this.distributedApplicationList.indexOf(applicationDeploymentDescription);
				if (index >= 0) {
					ApplicationDeploymentDescription deploymentDescription = this.distributedApplicationList
							.get(index);
					deploymentDescription.setUndeployed(applicationDeploymentDescription.isUndeployed());
					deploymentDescription.setOnlyDistribute(applicationDeploymentDescription.isOnlyDistribute());
					deploymentDescription.setStagingMode(applicationDeploymentDescription.isStagingMode());
					deploymentDescription.setDASApplicationPath(applicationDeploymentDescription
							.getDASApplicationPath());
					continue;
				}
				if (this.failedToDistributeApplicationList.contains(applicationDeploymentDescription)) {
					int failedIndex = this.failedToDistributeApplicationList.indexOf(applicationDeploymentDescription);
					ApplicationDeploymentDescription deploymentDescription = this.failedToDistributeApplicationList
							.get(failedIndex);
					deploymentDescription.setUndeployed(applicationDeploymentDescription.isUndeployed());
					deploymentDescription.setOnlyDistribute(applicationDeploymentDescription.isOnlyDistribute());
				} else {
					if (logger.isLoggable(JeusMessage_Server._313_LEVEL))
						logger.log(JeusMessage_Server._313_LEVEL, JeusMessage_Server._313,
								applicationDeploymentDescription.getApplicationId(), serverName);
					JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();
					JEUSDomainDescriptor domainDesc = configurationRoot.getDomainDescriptor();
					JEUSServerDescriptor serverDesc = domainDesc.getServerDescriptor(serverName);
					if (serverDesc.isClustered()) {
						String clusterName = domainDesc.getClusterNameOf(serverName);
						if (logger.isLoggable(JeusMessage_Server._314_LEVEL))
							logger.log(JeusMessage_Server._314_LEVEL, JeusMessage_Server._314, clusterName,
									applicationDeploymentDescription.getApplicationId());
						this.failedToDistributeApplicationList.add(applicationDeploymentDescription);
					}
				}
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_Server._311_LEVEL)) {
				logger.log(JeusMessage_Server._311_LEVEL, JeusMessage_Server._311, e);
			} else {
				logger.log(Level.WARNING, JeusMessage_Server._311, e);
			}
		}
	}

	/**
	 * The admin server uses its local service instance. A managed server looks up the service's
	 * object name over a connection to the admin server's host and builds a JMX proxy for it.
	 */
	private DomainApplicationManagementServiceMBean getDomainApplicationManagementServiceMBean() throws IOException {
		DomainApplicationManagementServiceMBean domainAppManagementService;
		if (isAdminServer()) {
			domainAppManagementService = DomainApplicationManagementService.getInstance();
		} else {
			HostInfo dasHostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(this.dasName);
			MBeanServerConnection mbeanServerConn = MBeanServerConnectionManager2.getInstance().get(dasHostInfo);

			ObjectName objectName = JMXUtility.queryDomainDeploymentService(mbeanServerConn);
			domainAppManagementService = MBeanServerInvocationHandler
					.newProxyInstance(mbeanServerConn, objectName, DomainApplicationManagementServiceMBean.class,
							false);
		}
		return domainAppManagementService;
	}

	public J2EEServer getServerMBean() {
		return j2eeServer;
	}

	/**
	 * @return runtimeContext
	 */
	public ServerContext getRuntimeContext() {
		return serverContext;
	}

	/**
	 * @return domainName
	 */
	public String getDomainName() {
		return domainContext.getName();
	}

	/**
	 * @return serverName
	 */
	public String getServerName() {
		return serverName;
	}

	/**
	 * @return listenPort
	 */
	public int getListenPort() {
		return listenPort;
	}

	/**
	 * Uses a context with local and forced bindings, created once. Each configured resource ref is
	 * bound as a LinkRef from its ref name to its export name, and then the external resources are
	 * bound. A name that cannot be bound throws NamingException and aborts boot.
	 */
	private void registerResourceRefs() throws NamingException, JeusServerException {
		JndiInfoType info;
		if (this.initialCtx == null) {
			Hashtable<String, String> envs = new Hashtable<String, String>();
			envs.put("jeus.jndi.jns.localbindings", "true");
			envs.put("jeus.jndi.jns.forcedbindings", "true");
			this.initialCtx = new InitialContext(envs);
		}

		if (this.resourceRefs == null) {
			JEUSServerDescriptor desc = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
			if (desc == null) {
				throw new JeusServerException(JeusMessageBundles.getMessage(JeusMessage_Server1._824));
			}
			this.resourceRefs = desc.getResourceRefs();
		}

		for (Iterator<JndiInfoType> it = this.resourceRefs.iterator(); it.hasNext();) {
			info = it.next();
			this.initialCtx.bind(info.getRefName(), new LinkRef(info.getExportName()));
		}
		JEUSServerDescriptor desc = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
		if (desc == null) {
			throw new JeusServerException(JeusMessageBundles.getMessage(JeusMessage_Server1._824));
		}
		this.externalResourceHandler.bindResources(desc.getServerType().getExternalResource());
	}

	private void unregisterResourceRefs() {
		// Nothing is unbound unless registerResourceRefs ran, and unbind errors are logged at
		// FINE. Clearing initialCtx and resourceRefs makes a later registration read the
		// descriptor again.
		if (this.initialCtx == null || this.resourceRefs == null)
			return;

		JndiInfoType info;
		for (Iterator<JndiInfoType> it = this.resourceRefs.iterator(); it.hasNext();) {
			info = it.next();
			try {
				this.initialCtx.unbind(info.getRefName());
			} catch (NamingException e) {
				logger.log(Level.FINE, "failed to unbind " + info.getRefName(), e);
			}
		}
		this.initialCtx = null;
		this.resourceRefs = null;
		this.externalResourceHandler.destroyResources();
		Service.clearLocalBindings();
	}

	private void startTransactionManagerService() throws JeusServerException {
		JEUSServerDescriptor desc = JEUSConfigurationRoot.getInstance().getServerDescriptor();
		if (desc == null) {
			throw new JeusServerException(JeusMessageBundles.getMessage(JeusMessage_Server1._824));
		}
		TransactionManagerDescriptor tmDesc = desc.getTransactionManagerDescriptor();
		// A missing transaction manager descriptor is replaced with a default one.
		if (tmDesc == null) tmDesc = new TransactionManagerDescriptor();
		String txLogDir = tmDesc.getTxLogDir();
		String defaultTxLogDir = TransactionManagerDescriptorJB.defaultTxLogDir;

		// The configured log directory is placed under the server's tm log directory when it is
		// missing, equal to the default, or starts with the default; any other value is used as
		// given. For a default D and a configured D/extra, the result is <tmLogDir>/extra.
		if (txLogDir == null || txLogDir.equals(defaultTxLogDir)) {
			tmDesc.setTxLogDir(JeusEnvironment.currentServerContext().getTmLogDirPath());
		} else if (txLogDir.startsWith(defaultTxLogDir)) {
			tmDesc.setTxLogDir(JeusEnvironment.currentServerContext().getTmLogDirPath()
					+ txLogDir.substring(defaultTxLogDir.length()));
		}

		try {
			TMService.initTMServer(tmDesc, serverName, listenPort, idNumber);
		} catch (TMException ex) {
			throw new JeusServerException(JeusMessage_Server.MGR_69, ex);
		}

		// The JTA MBean is registered under the server MBean only when j2eeServer exists; a name
		// that is already registered aborts boot.
		J2EEServer parent = Server.this.j2eeServer;
		if (parent != null) {
			try {
				JTAResource.createMBean(serverName, parent.getObjectName());
			} catch (InstanceAlreadyExistsException iaee) {
				throw new JeusServerException(JeusMessage_Server.MGR_69, iaee);
			}
		}

		// Automatic recovery runs as a service only for clustered servers with automaticRecovery
		// set.
		if (tmDesc != null && tmDesc.isAutomaticRecovery() && desc.isClustered()) {
			AutomatedTransactionRecoveryService automatedTxRecoveryService = AutomatedTransactionRecoveryService
					.getInstance();
			automatedTxRecoveryService.startService(serverName, null);
		}
		tmObserver = new TmConfigTypeObserver();
		ConfigurationManagerAgentService.addDomainListener(tmObserver);
	}

	private void stopTransactionManagerService() {
		// Mirrors startTransactionManagerService using the runtime descriptor: the recovery
		// service is stopped under the same conditions before the TM server is destroyed.
		JEUSServerDescriptor serverDesc = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
		if (serverDesc == null) {
			throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_Server1._824));
		}
		TransactionManagerDescriptor tmDesc = serverDesc.getTransactionManagerDescriptor();
		if (tmDesc != null && tmDesc.isAutomaticRecovery() && serverDesc.isClustered()) {
			AutomatedTransactionRecoveryService automatedTxRecoveryService = AutomatedTransactionRecoveryService
					.getInstance();
			automatedTxRecoveryService.stopService();
		}

		TMService.destroyTMServer();
		ConfigurationManagerAgentService.removeDomainListener(tmObserver);
	}

	private void startTransactionRecovery() throws TMException {
		JEUSServerDescriptor serverDesc = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
		if (serverDesc == null) {
			throw new TMException(JeusMessageBundles.getMessage(JeusMessage_Server1._824));
		}

		TransactionManagerDescriptor tmDesc = serverDesc.getTransactionManagerDescriptor();
		// Clustered servers with automatic recovery check the recovery fence through the cluster
		// GMS before local recovery starts.
		if (tmDesc != null && tmDesc.isAutomaticRecovery() && serverDesc.isClustered()) {
			AutomatedTransactionRecoveryService.checkIfFenceLowered(JEUSGroupManagementService
					.getJeusClusterGMS(), serverName);
		}

		TMService.startRecovery();
	}

	/*
	 * @see jeus.management.enterprise.agent.ClusterChecker#isInWorkingCluster(java.lang.String)
	 */
	public boolean isInWorkingCluster(String serverName) {
		return JEUSGroupManagementService.getInstance().isMemberAlive(serverName);
	}

	public static FileArchive getDeploymentHome() {
		return deployedDirArchive;
	}

	public FileArchive getGeneratedDirHome() {
		return generatedDirArchive;
	}

	public static AbstractArchive getArchiveFromDeploymentHome(String path) throws IOException {
		return deployedDirArchive.getEmbeddedArchive(path);
	}

	private void initUserLogging() throws Exception {
		// The user logger is configured only when the descriptor has a user logging element, but
		// the observer is registered either way.
		JeusLogger logger = (JeusLogger)JeusLogger.getLogger(UserLogger.USER_LOGGER_NAME);
		JEUSServerDescriptor desc = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
		if (desc == null) {
			throw new Exception(JeusMessageBundles.getMessage(JeusMessage_Server1._824));
		}
		SystemLoggingType userLogging = desc.getUserLogging();
		if (userLogging != null) {
			JeusLoggerConfiguration.configLogger(logger, userLogging);
		}
		ConfigurationManagerAgentService.addDomainListener(new UserLoggingTypeObserver());
	}

	private void createServerBinScript() throws IOException {
		// Scripts are generated only when the server bin directory is missing or empty, so an
		// existing script set is never overwritten; list returns null for a missing directory.
		File f = new File(JeusEnvironment.currentServerContext().getServerBinDirPath());
		if (f.list() == null || f.list().length == 0) {
			f.mkdirs();
		} else {
			return;
		}

		String tempJeusFileName;
		String tempStartMSfileName;
		String tempStopfileName;
		String jeusFileName;
		String startMSfileName;
		String stopfileName;

		String serverName = JeusEnvironment.currentServerContext().getServerName();
		String domainName = JeusEnvironment.currentServerContext().getDomainName();

		// On Windows both templates use @server_name@ and @domain_name@, while on UNIX and Linux
		// the stop template uses @@servername@@ instead. In both cases only one start script is
		// written, either the admin one or the managed one.
		if (OS.isWindows()) {
			tempJeusFileName = JeusEnvironment.currentServerContext().getSetupBinServerhomeWinDirPath()
					+ File.separator + "startDomainAdminServer.cmd";
			tempStartMSfileName = JeusEnvironment.currentServerContext().getSetupBinServerhomeWinDirPath()
					+ File.separator + "startManagedServer.cmd";
			tempStopfileName = JeusEnvironment.currentServerContext().getSetupBinServerhomeWinDirPath() + File.separator
					+ "stopServer.cmd";

			jeusFileName = JeusEnvironment.currentServerContext().getServerBinDirPath() + File.separator
					+ "startDomainAdminServer.cmd";
			startMSfileName = JeusEnvironment.currentServerContext().getServerBinDirPath() + File.separator
					+ "startManagedServer.cmd";
			stopfileName = JeusEnvironment.currentServerContext().getServerBinDirPath() + File.separator
					+ "stopServer.cmd";

			String[] after = { serverName, domainName };
			String[] before = { "@server_name@", "@domain_name@" };

			replaceFilterInFile(tempStopfileName, stopfileName, before, after);
			if (isAdminServer()) {
				replaceFilterInFile(tempJeusFileName, jeusFileName, before, after);
			} else {
				replaceFilterInFile(tempStartMSfileName, startMSfileName, before, after);
			}
		} else if (OS.isUNIX() || OS.isLinux()) {
			tempJeusFileName = JeusEnvironment.currentServerContext().getSetupBinServerhomeUnixDirPath()
					+ File.separator + "startDomainAdminServer";
			tempStartMSfileName = JeusEnvironment.currentServerContext().getSetupBinServerhomeUnixDirPath()
					+ File.separator + "startManagedServer";
			tempStopfileName = JeusEnvironment.currentServerContext().getSetupBinServerhomeUnixDirPath() + File.separator
					+ "stopServer";

			jeusFileName = JeusEnvironment.currentServerContext().getServerBinDirPath() + File.separator
					+ "startDomainAdminServer";
			startMSfileName = JeusEnvironment.currentServerContext().getServerBinDirPath() + File.separator
					+ "startManagedServer";
			stopfileName = JeusEnvironment.currentServerContext().getServerBinDirPath() + File.separator + "stopServer";

			String[] after = { serverName };
			String[] before = { "@@servername@@" };
			replaceFilterInFile(tempStopfileName, stopfileName, before, after);
			after = new String[] { serverName, domainName };
			before = new String[] { "@server_name@", "@domain_name@" };
			if (isAdminServer())
				replaceFilterInFile(tempJeusFileName, jeusFileName, before, after);
			else
				replaceFilterInFile(tempStartMSfileName, startMSfileName, before, after);
		} else {
			// Other operating systems get no scripts, only a log message.
			if (logger.isLoggable(JeusMessage_Server._814_LEVEL))
				logger.log(JeusMessage_Server._814_LEVEL, JeusMessage_Server._814);
		}
	}

	/**
	 * Copies the template line by line, applies each before/after pair in array order, and ends
	 * every line with \n whatever the platform.
	 */
	private void replaceFilterInFile(String tempFileName, String fileName, String[] before, String[] after)
			throws IOException {
		FileReader fr = new FileReader(tempFileName);
		try {
			FileWriter fw = new FileWriter(fileName);
			try {
				BufferedReader br = new BufferedReader(fr);
				BufferedWriter bw = new BufferedWriter(fw);

				String str;
				int i;

				do {
					str = br.readLine();
					if (str == null)
						break;

					for (i = 0; i < before.length; i++)
						str = str.replace(before[i], after[i]);

					bw.write(str + "\n");
				} while (str != null);

				bw.close();
			} finally {
				fw.close();
			}
		} finally {
			fr.close();
		}
	}

	/**
	 * Only a change to the domain's main configuration file reloads the configuration, with the
	 * code subject logged in; a reload failure is thrown as a RuntimeException.
	 */
	public void fileChanged(File f) {
		DomainContext domainContext = JeusEnvironment.currentDomain();
		if (domainContext == null)
			return;

		String path = f.getAbsolutePath();
		if (path.equals(domainContext.getConfigFilePath())) {
			SecurityCommonService.loginCodeSubjectWithRuntimeException();
			try {
				JEUSConfigurationRoot.getInstance().loadConfigurationIfChanged();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				SecurityCommonService.logoutWithRuntimeException();
			}
		}
	}

	/**
	 * Collects the registered applications targeted at this server: named directly while the
	 * server is unclustered, named through its cluster, or covered by an all-target. Failed
	 * entries whose ID is no longer in the domain configuration are dropped from the failed list.
	 */
	private List<DeployedApplicationType> initializeRegisteredApplicationList() {
		JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();
		JEUSDomainDescriptor domainDesc = configurationRoot.getDomainDescriptor();
		List<DeployedApplicationType> registeredApplicationList = new CopyOnWriteArrayList<DeployedApplicationType>();

		for (DeployedApplicationType deployedApplicationType : domainDesc.getDeployedApplicationList()) {
			if (!registeredApplicationList.contains(deployedApplicationType)) {
				ApplicationTargetsType applicationTargetsType = deployedApplicationType.getTargets();
				if (verifyThisIsAppTarget(deployedApplicationType.getId(), applicationTargetsType)) {
					registeredApplicationList.add(deployedApplicationType);
				} else if (applicationTargetsType.isSetAllTarget()) {
					registeredApplicationList.add(deployedApplicationType);
				} else {
					continue;
				}
			}
		}

		List<ApplicationDeploymentDescription> unregisteredAppList = new ArrayList<ApplicationDeploymentDescription>();
		for (ApplicationDeploymentDescription deploymentDescription : this.failedToDistributeApplicationList) {
			boolean isRegistered = false;
			String failedAppId = deploymentDescription.getApplicationId();
			for (DeployedApplicationType deployedApplicationType : domainDesc.getDeployedApplicationList()) {
				String registeredAppId = deployedApplicationType.getId();
				if (failedAppId.equals(registeredAppId)) {
					isRegistered = true;
					break;
				}
			}
			if (!isRegistered) {
				unregisteredAppList.add(deploymentDescription);
			}
		}

		this.failedToDistributeApplicationList.removeAll(unregisteredAppList);

		return registeredApplicationList;
	}

	/**
	 * A direct server target counts only when this server is not clustered. A clustered server
	 * named directly is logged with _312 and rejected even if its cluster is also a target, so ms1
	 * in cluster c1, listed as server ms1 and as cluster c1, returns false.
	 */
	private boolean verifyThisIsAppTarget(String applicationId, ApplicationTargetsType targetsType) {
		if (targetsType == null) {
			return false;
		}

		JEUSServerDescriptor serverDescriptor = JEUSConfigurationRoot.getInstance().getServerDescriptor();
		if (targetsType.isSetServer()) {
			List<ServerTargetType> serverNameList = targetsType.getServer();

			for (ServerTargetType serverTargetType : serverNameList) {
				String targetServerName = serverTargetType.getName();

				if (targetServerName.equals(this.serverName)) {
					if (serverDescriptor.isClustered()) {
						if (logger.isLoggable(JeusMessage_Server._312_LEVEL)) {
							logger.log(JeusMessage_Server._312_LEVEL, JeusMessage_Server._312, this.serverName,
									serverDescriptor.getClusterType().getName(), applicationId);
						}
						return false;
					} else {
						return true;
					}
				} else {
					continue;
				}
			}
		}

		if (targetsType.isSetCluster() && serverDescriptor.isClustered()) {
			List<ServerTargetType> clusterNameList = targetsType.getCluster();

			for (ServerTargetType serverTargetType : clusterNameList) {
				String targetClusterName = serverTargetType.getName();

				if (targetClusterName.equals(serverDescriptor.getClusterType().getName())) {
					return true;
				} else {
					continue;
				}
			}
		}

		return false;
	}

	public static ObjectName getObjectName() {
		// Dereferences j2eeServer, so this fails before the J2EEServer service starts and after
		// shutdown has cleared it.
		return j2eeServer.getObjectName();
	}

	public boolean isAdminServer() {
		// Returns false for a plain Server, which selects the managed server branches in this
		// class.
		return false;
	}

	private void installConfigModifyInfo() {
		// Records the main configuration file's modification time; errors are logged with _508.
		try {
			String jeusMain_xml = domainContext.getConfigFilePath();
			File f = new File(jeusMain_xml);
			Date cal = new Date(f.lastModified());
			this.configModifyDayList.put(jeusMain_xml, cal.toString());
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_Server1._508_LEVEL))
				logger.log(JeusMessage_Server1._508_LEVEL, JeusMessage_Server1._508, e);
		}
	}

	public JeusServerPermissions getPermissions() {
		return this.permissions;
	}

	public boolean isRunning() {
		return this.serverState.isRunning();
	}

	public boolean isStandby() {
		return this.serverState.isStandby();
	}
	
	public boolean isShutdown() {
		return this.serverState.isShutdown();
	}
	
	public boolean isSuspended() {
		return this.serverState.isSuspended();
	}

	public List<String> getAliveServerListInCluster() {
		return JEUSGroupManagementService.getInstance().getAliveServers();
	}

	public JeusServerState getServerState() {
		return this.serverState;
	}

	/**
	 * Builds the context in a strict order: register it with JeusEnvironment, create the domain
	 * context, set the server name, load the configuration, check the admin or managed role, set
	 * the base port and log directory, and record host info. A missing domain, a missing server
	 * name or the wrong role ends startup with JeusRuntimeException, while
	 * MultipleDomainsException is ignored.
	 */
	public static ServerContext createServerRuntimeContext(ServerOptionParser serverOptionParser, boolean isAdminServer) {
		ServerContext serverRuntimeContext = new ServerContextImpl();
		if (isAdminServer)
			serverRuntimeContext.setAdminServer();
		JeusEnvironment.init(serverRuntimeContext, JeusEnvironment.ContextType.ServerContext);

		String domainName = serverOptionParser.getDomainName();
		try {
			serverRuntimeContext.createDomainContext(domainName, null);
		} catch (DomainNotExistException e) {
			throw new JeusRuntimeException("There is no domain configuration");
		} catch (MultipleDomainsException e) {
		}

		JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();

		String serverName = serverOptionParser.getServerName();
		if (serverName == null) {
			throw new JeusRuntimeException("There are multiple servers in domain[ " + domainName
					+ "]. Please specify starting server with -server option.");
		}
		configurationRoot.setServerName(serverName);
		serverRuntimeContext.setServerName(serverName);

		try {
			configurationRoot.loadConfiguration();
		} catch (Exception e) {
			throw new JeusRuntimeException(JeusMessage_Launcher._20, e);
		}

		JEUSDomainDescriptor domainDes = configurationRoot.getDomainDescriptor();

		if (isAdminServer) {
			// Refuses to start the admin server as a managed server and the reverse, by comparing
			// the name with the domain's admin server name.
			if (!domainDes.getAdminServerName().equals(serverName)) {
				throw new JeusRuntimeException(serverName + " is not a domain admin server.");
			}
		} else {
			if (domainDes.getAdminServerName().equals(serverName)) {
				throw new JeusRuntimeException(serverName + " is not a managed server.");
			}
		}

		JEUSServerDescriptor desc = configurationRoot.getServerDescriptor();
		if (desc == null) {
			throw new JeusRuntimeException(JeusMessage_Launcher._10, serverName);
		}
		JeusPort.setBasePort(desc.getListenPort());
		((ServerContextImpl)serverRuntimeContext).setServerLogDir(desc.getServerType().getLogHome());

		Map<String, HostInfo> hostInfoMap = initializeHostInfoMap(domainDes.getDomainType());
		if (!hostInfoMap.isEmpty()) {
			serverRuntimeContext.initializeHostInfoMap(hostInfoMap);
		}

		return serverRuntimeContext;
	}

	private static Map<String, HostInfo> initializeHostInfoMap(DomainType domainType) {
		// ConcurrentHashMap rejects null values, so only servers with usable host info are added.
		Map<String, HostInfo> server2HostInfoMap = new ConcurrentHashMap<String, HostInfo>();

		for (ServerType serverType : domainType.getServers().getServer()) {
			HostInfo hostInfo = getHostInfo(serverType);
			if (hostInfo != null) {
				server2HostInfoMap.put(serverType.getName(), hostInfo);
			}
		}

		return server2HostInfoMap;
	}

	/**
	 * Resolves the address and port of the base listener. It returns null when there is no base
	 * listener, no address, port 0, an unresolvable name, or a wildcard address such as 0.0.0.0.
	 */
	private static HostInfo getHostInfo(ServerType serverType) {
		int listenPort = 0;
		String listenAddress = null;

		if ((serverType.isSetListeners()) && (serverType.getListeners().isSetBase())) {
			for (Iterator iterator = serverType.getListeners().getListener().iterator(); iterator.hasNext();) {
				ListenerType listenerType = (ListenerType)iterator.next();
				if (listenerType.getName().equals(serverType.getListeners().getBase())) {
					listenPort = listenerType.getListenPort();
					listenAddress = listenerType.getListenAddress();
					break;
				}
			}
		}

		if ((listenAddress == null) || (listenPort == 0)) {
			return null;
		}

		InetAddress listenInetAddress = null;
		try {
			listenInetAddress = InetAddress.getByName(listenAddress);
		} catch (UnknownHostException e) {
			return null;
		}

		if (listenInetAddress.isAnyLocalAddress()) {
			return null;
		}

		return new HostInfo(listenAddress, listenPort);
	}

	public String getLoginUserName() {
		return this.loginUserName;
	}

	public String getLoginPassword() {
		return this.loginPassword;
	}

	public boolean isSelfdown() {
		return this.selfdown;
	}

	public void setHasPending(boolean b) {
		this.hasPending = b;
	}

	public boolean getHasPending() {
		return this.hasPending;
	}
}
