/*
 * Deploys an EAR application: it reads application.xml and the JEUS application descriptor, or the
 * versions a deployment plan supplies, resolves the uri and name of each declared module, and
 * creates one module deployer per module by type. It then builds a single application class loader
 * from APP-INF, the library directory, the module archives, manifest Class-Path entries,
 * persistence-unit jars and shared library references. The module deployers are kept in
 * moduleDeployerTable, which is either in declaration order or reordered resource, EJB, web,
 * client; three grouping tables hold the same deployers for concurrent phases. Each lifecycle
 * phase is forwarded to every module in table order, and undeployment walks the table in reverse.
 * During graceful redeployment the new deployer holds an undeployer for the old application,
 * reuses its representative MBeans and schedules it after postStart.
 */
package jeus.deploy.deployer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.zip.ZipException;

import javax.enterprise.deploy.shared.ModuleType;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.xml.bind.JAXBException;

import jeus.application.management.J2EEApplicationDelegate;
import jeus.cdi.util.CDIArchiveInfo;
import jeus.cdi.util.CDIScanner;
import jeus.cdi.weld.WeldContainer;
import jeus.connector.management.ResourceAdapterModuleInternal;
import jeus.container.annotation.ClassAnnotationReader;
import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.container.namingenv.EnvUtil;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.container.namingenv.EnvironmentContext;
import jeus.container.namingenv.EnvironmentDescriptorProcessor;
import jeus.container.namingenv.EnvironmentException;
import jeus.container.namingenv.JndiEnvironmentMappingGroup;
import jeus.container.namingenv.JndiEnvironmentRefsGroup;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.InvalidDescriptorException;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.TargetModuleIDImpl;
import jeus.deploy.ValidationException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.DeployedApplicationInformation;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.AppClientDeploymentDescriptorFile;
import jeus.deploy.io.ApplicationDeploymentDescriptorFile;
import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.ConnectorDeploymentDescriptorFile;
import jeus.deploy.io.DeploymentDescriptorFile;
import jeus.deploy.io.EjbDeploymentDescriptorFile;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.deploy.io.runtime.AppClientRuntimeDDFile;
import jeus.deploy.io.runtime.ApplicationRuntimeDDFile;
import jeus.deploy.io.runtime.ConnectorRuntimeDDFile;
import jeus.deploy.io.runtime.EjbRuntimeDDFile;
import jeus.deploy.io.runtime.WebRuntimeDDFile;
import jeus.deploy.plan.EARDeploymentPlanApplier;
import jeus.deploy.util.ApplicationTypeJaxbHelper;
import jeus.deploy.util.ModuleNameResolver;
import jeus.deploy.util.ModuleTypeResolver;
import jeus.ejb.EJBServerUtils;
import jeus.ejb.SingletonInitializer;
import jeus.ejb.container3.SingletonSessionContainer;
import jeus.jndi.jns.delegate.BindingLogicalNamespace;
import jeus.management.j2ee.AppClientModule;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.DeploymentException;
import jeus.management.j2ee.EJBModule;
import jeus.management.j2ee.J2EEApplication;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEDeployedObjectMBean;
import jeus.management.j2ee.J2EEModule;
import jeus.persistence.container.PersistenceUnit;
import jeus.persistence.container.PersistenceUnitNotFoundException;
import jeus.persistence.container.PersistenceUnits;
import jeus.security.base.Policy;
import jeus.security.base.SecurityCommonService;
import jeus.security.container.ear.ApplicationSecurity;
import jeus.server.Server;
import jeus.server.classloader.ApplicationRootClassLoader;
import jeus.server.service.ThreadPoolManagementService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.WorkItem;
import jeus.service.archive.ArchiveArrayClassLoader;
import jeus.service.archive.ArchiveClassLoader;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryManager;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.LibraryRef;
import jeus.util.ErrorMsgManager;
import jeus.util.ExecutionContext;
import jeus.util.JeusProperties;
import jeus.util.LeftTime;
import jeus.util.StringUtil;
import jeus.util.XmlUtils;
import jeus.util.file.FileUtils;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.properties.JeusAppProperties;
import jeus.xml.binding.j2ee.ApplicationType;
import jeus.xml.binding.j2ee.PathType;
import jeus.xml.binding.j2ee.Persistence;
import jeus.xml.binding.j2ee.WebType;
import jeus.xml.binding.jeusDD.JeusEjbDdType;
import jeus.xml.binding.jeusDD.JndiInfoType;
import jeus.xml.binding.jeusDD.JndiRefType;
import jeus.xml.binding.jeusDD.LibraryRefType;
import jeus.xml.binding.jeusDD.SecurityPermissionType;

/**
 * EARApplication 객체는 deploy되는 ear파일 하나를 의미한다.
 * 이는 module의 집합이므로, 또한 module들의 deployability를 가진다.
 */
public class EARDeployer extends AbstractDeployer {

	/**
	 * Assigned the application name in deployEARExploded just before the class loader is created;
	 * undeployInternal uses it to remove the application subjects and, in shared class loading,
	 * the root class loader entry.
	 */
	private String loaderModuleName;

	/**
	 * Maps the uri of each module declared in application.xml to its module name.
	 */
	private final Map<String, String> moduleNameTable = new LinkedHashMap<String, String>();

	/**
	 * Module deployer table which stores all modules consist of earApplication. This table is ordered by
	 * order of modules inside the application. This table will be rearranged for predistribute2
	 * and postdistribute2.
	 */
	private Map<String, ModuleDeployer> moduleDeployerTable = new LinkedHashMap<String, ModuleDeployer>();
	/**
	 * Below three tables group module deployers which are deployed together
	 * when modules are deployed concurrently.
	 */
	private Map<String, ModuleDeployer> appclientDeployerTable = new LinkedHashMap<String, ModuleDeployer>();
	/**
	 * Resource adapter deployers keyed by module uri; the concurrent tasks finish this whole group
	 * before starting the EJB/web group.
	 */
	private Map<String, ModuleDeployer> resourceDeployerTable = new LinkedHashMap<String, ModuleDeployer>();
	/**
	 * EJB and web module deployers share one group, so during concurrent phases they run in
	 * parallel with each other but only after every resource adapter is done.
	 */
	private Map<String, ModuleDeployer> ejbWithWebDeployerTable = new LinkedHashMap<String, ModuleDeployer>();

	/**
	 * Used when application.xml has no library-directory element; an explicitly blank value
	 * instead turns the library directory off.
	 */
	public static final String DEFAULT_LIBRARY_DIRECTORY_PATH = "lib";
	/**
	 * Each jar directly inside this directory goes on the classpath individually.
	 */
	public static final String APP_LIBRARY_DIRECTORY_PATH    = "APP-INF/lib";
	/**
	 * Unlike the lib paths, this directory itself is the classpath entry.
	 */
	public static final String APP_LIBRARY_CLASSES_PATH    = "APP-INF/classes";

	/**
	 * Standard application.xml binding; a value from the deployment plan takes precedence over the
	 * one read from the archive.
	 */
	private ApplicationType applicationDescriptor;
	/**
	 * JEUS application descriptor; an empty one is created when the archive has none, so later
	 * code can rely on it being non-null.
	 */
	private jeus.xml.binding.jeusDD.ApplicationType jeusApplicationDD;
	/**
	 * Set only when application.xml says initialize-in-order "true" or "yes"; it keeps the
	 * declared module order, turns off concurrent preDistribute2 and makes a singleton order
	 * conflict fatal.
	 */
	private boolean initializeInOrder;

	// JNDI ENVIRONMENT SETTING
	private NamingEnvManager namingEnvManager;
	/**
	 * Created in initNamingEnvironment and then replaced by the environment the descriptor
	 * processor returns; message destination lookups read it.
	 */
	private NamingEnvironment namingEnvironment;
	/**
	 * Built from the JEUS descriptor mappings in prepareJndiEnviroment and passed to
	 * bindAllEntries.
	 */
	private EnvironmentContext envContext;
	/**
	 * Annotation processor over namingEnvironment, applied to CDI bean classes in
	 * processAnnotationOnCDIClass.
	 */
	private EnvironmentAnnotationProcessor envProcessor;

	/**
	 * Prefix handed to ModuleNameResolver when two modules resolve to the same module name.
	 */
	private static final String CONFLICT_NAME_PREFIX = "_";
	/**
	 * Receives the singleton session containers of all EJB modules; it is started in
	 * preDistribute2 only on an order conflict and shut down in undeployInternal once initialized.
	 */
	private SingletonInitializer singletonInitializer = new SingletonInitializer();

	/**
	 * Holds the scheduled graceful undeployer work; undeployInternal takes it with getAndSet(null)
	 * so the item is cancelled at most once.
	 */
	private final AtomicReference<WorkItem> gracefulUndeployerWorkItem = new AtomicReference<WorkItem>();
	/**
	 * Non-null only from distribute1 of a graceful redeployment until postStart schedules it;
	 * while set, module creation and doStart hand the old application's representative MBeans to
	 * this deployer.
	 */
	private EARGracefulUndeployerForRedeployment earGracefulUndeployer;

	/**
	 * Constructs the deployer of an EAR application.
	 *
	 * @param j2EEDeployedObject MBean of the application
	 */
	public EARDeployer(J2EEDeployedObject j2EEDeployedObject) {
		super(j2EEDeployedObject);
	}

	/**
	 * deploy의 1단계.
	 */
	public void distribute1() throws JeusDeploymentException {
		// The target module ID is created before modules are distributed because
		// innerSingleModuleDistribute1 adds each module's ID to it as a child.
		isDeployed = true;
		targetModuleID = new TargetModuleIDImpl(
				j2EEDeployedObject.getObjectName(), Server.getMBeanInstance()
						.getTarget(), applicationDeploymentDescription.getApplicationId());
		// The undeployer must exist before deployEARExploded, since module deployer creation looks
		// up the old module deployers through it.
		if (getDeploymentContext().isGracefulRedeploymentProgressing()) {
			// NEW EAR
			prepareGracefulUndeployer();
		}

		// The finally block pops the context even when deployment fails, so a failed deploy does
		// not leave this context current.
		pushDeploymentContext();
		try {
			deployEARExploded();
		} finally {
			popDeploymentContext();
		}

	}

	/**
	 * Second deployment step: binds the java:app environment, checks singleton initialization
	 * order, runs every module's preDistribute2, hands out the singleton initializer and finally
	 * starts Weld for CDI applications.
	 */
	protected void preDistribute2() throws JeusDeploymentException {

		// Bound before any module runs preDistribute2, so application-level entries are in place
		// when modules start.
		prepareJndiEnviroment();

		// The list also contains EJB deployers embedded in WAR modules; see getEJBModuleDeployers.
		List<EJBModuleDeployer> ejbModuleDeployerList = getEJBModuleDeployers();
		// Besides answering, this call registers every singleton container with
		// singletonInitializer.
		boolean isConflicted = checkConflictModuleAndSingletonBeanInitOrder(ejbModuleDeployerList);
		if (isConflicted && isInitializeInOrder()) {
			throw new JeusDeploymentException(ErrorMsgManager
					.getLocalizedString(JeusMessage_Deploy._183));
		}

		try {
			// Concurrency is used only when the boot property is on and initialize-in-order is
			// off; only the first collected failure is rethrown.
			if (JeusAppProperties.CONCURRENT_BOOT_DEPLOY && !isInitializeInOrder()) {
				List<Exception> exs = new Predistribute2ModuleTask().compute();
				if (!exs.isEmpty()) {
					throw exs.get(0);
				}
			} else {
				// Sequential path: modules run one at a time in moduleDeployerTable order, which
				// is declaration order under initialize-in-order.
				for (ModuleDeployer moduleDeployer : moduleDeployerTable.values()) {
					innerSingleModulePredistribute2(moduleDeployer);
				}
			}

		} catch (Throwable t) {
			// Every failure, including a JeusDeploymentException from a module, is wrapped again
			// here, so the module's exception arrives as the cause.
			throw new JeusDeploymentException(t);
		}

		if (ejbModuleDeployerList != null && ejbModuleDeployerList.size() > 0) {
			// The initializer is started only on a conflict, but it is passed to every EJB module
			// whose module object exists either way.
			if (isConflicted) {
				singletonInitializer.startup(applicationName);
			}

			for (EJBModuleDeployer ejbModule : ejbModuleDeployerList) {
				if (ejbModule.module != null) {
					ejbModule.module.setSingletonInitializer(singletonInitializer);
				}
			}
		}
		
		// Weld starts after all modules finished preDistribute2, so each module's CDI archive info
		// and class loader are available to startWeld.
		if(isCDIApplication()) {
			startWeld();
		}
		
	}

	/**
	 * Runs preDistribute2 of the three grouping tables one group after another on the system
	 * thread pool, collecting failures instead of throwing them.
	 */
	private class Predistribute2ModuleTask {
		private final List<Exception> exs = new ArrayList<Exception>();
		private final ManagedThreadPool systemThreadPool = ThreadPoolManagementService.getSystemThreadPool();

		/**
		 * Group order resource, EJB/web, appclient matches the rearranged table order; each group
		 * is fully awaited before the next is submitted.
		 */
		List<Exception> compute() {
			concurrentPredistribute2Module(resourceDeployerTable);
			concurrentPredistribute2Module(ejbWithWebDeployerTable);
			concurrentPredistribute2Module(appclientDeployerTable);
			return exs;
		}

		/**
		 * All deployers of the group are submitted first, then their futures are awaited in
		 * submission order, and any non-null result is recorded as a failure.
		 */
		private void concurrentPredistribute2Module(Map<String, ModuleDeployer> deployers) {
			List<Future<Exception>> futures = new ArrayList<Future<Exception>>();
			for (ModuleDeployer moduleDeployer : deployers.values()) {
				futures.add(systemThreadPool.submit(new InnerPredistribute2ModuleTask(moduleDeployer)));
			}
			try  {
				for (Future<Exception> f : futures) {
					Exception ex = f.get();
					if (ex !=null) {
						exs.add(ex);
					}
				}
			} catch (InterruptedException ignore) {
			} catch (ExecutionException ignore) {
			}
		}
	}

	/**
	 * Pool-thread task for one module's preDistribute2; a null result means success.
	 */
	private class InnerPredistribute2ModuleTask implements Callable<Exception> {
		private final ModuleDeployer moduleDeployer;

		InnerPredistribute2ModuleTask(ModuleDeployer moduleDeployer) {
			this.moduleDeployer = moduleDeployer;
		}

		/**
		 * The pool thread has no caller identity, so the code subject is logged in first and
		 * logged out in finally; a failure is returned as the future's value rather than thrown.
		 */
		public Exception call() {
			try {
				SecurityCommonService.loginCodeSubjectWithRuntimeException();
				innerSingleModulePredistribute2(moduleDeployer);
			} catch (Throwable t) {
				return new Exception(t);
			} finally {
				SecurityCommonService.logoutWithRuntimeException();
			}
			return null;
		}
	}

	/**
	 * Runs one module's preDistribute2 under that module's own deployment context; a
	 * non-deployment exception is wrapped with a localized message naming the module, and the
	 * context is popped even on failure.
	 */
	private void innerSingleModulePredistribute2(ModuleDeployer moduleDeployer) throws Exception {
		try {
			moduleDeployer.pushDeploymentContext();

			try {
				moduleDeployer.preDistribute2();
			} catch (Exception e) {
				if (e instanceof JeusDeploymentException) {
					throw (JeusDeploymentException) e;
				}
				throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(
						JeusMessage_Deploy._183,
						moduleDeployer.getModuleName()), e);
			}
		} finally {
			moduleDeployer.popDeploymentContext();
		}
	}

	/**
	 * Sequential in table order, each module under its own context; the first failure stops the
	 * loop and propagates.
	 */
	protected void postDistribute2() throws Exception {
		for (ModuleDeployer moduleDeployer : moduleDeployerTable.values()) {
			try {
				moduleDeployer.pushDeploymentContext();
				moduleDeployer.postDistribute2();
			} finally {
				moduleDeployer.popDeploymentContext();
			}
		}
	}

	/**
	 * After all modules finish postStart, a pending graceful redeployment hands over: the old
	 * application is marked RETIRING, its modules register the undeployer for HTTP session
	 * notifications and the undeployer is scheduled on the system pool.
	 */
	protected void postStart() {
		for (ModuleDeployer moduleDeployer : moduleDeployerTable.values()) {
			moduleDeployer.postStart();
		}

		if (earGracefulUndeployer != null) {
			// starting EARGracefulUndeployer using managed thread pool
			AbstractDeployer oldEarDeployer = earGracefulUndeployer.getOldDeployer();
			oldEarDeployer.setState(ApplicationState.RETIRING);
			Collection<ModuleDeployer> oldModuleDeployerTable = ((EARDeployer) oldEarDeployer).getModuleDeployerTable();
			for (ModuleDeployer moduleDeployer : oldModuleDeployerTable) {
				// register this graceful EAR undeployer to old module deployer to receive session destroyed notification
				moduleDeployer.registerGracefulUndeployerToHttpSessionListener(earGracefulUndeployer);
			}
			ManagedThreadPool systemThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
			WorkItem workItem = systemThreadPool.schedule(earGracefulUndeployer);
			// The work item is stored on both the new and the old deployer so that undeploying
			// either one cancels it; clearing the field afterwards keeps this hand-over to one
			// run.
			setGracefulUndeployerWorkItem(workItem);
			oldEarDeployer.setGracefulUndeployerWorkItem(workItem);
			earGracefulUndeployer = null;
		}
	}

	/**
	 * 새롭게 생성된 application을 서비스 가능한 상태로 만든다.
	 */
	public void doStart() {
		// Starts modules in table order, so resource adapters precede EJBs and webs unless
		// initialize-in-order kept the declared order; each start is logged before and after with
		// module uri and application id.
		for (ModuleDeployer moduleDeployer : moduleDeployerTable.values()) {
			if (logger.isLoggable(JeusMessage_Deploy._403_LEVEL)) {
				logger.log(JeusMessage_Deploy._403_LEVEL, JeusMessage_Deploy._403,
					       moduleDeployer.getModuleUri(), applicationDeploymentDescription.getApplicationId());
			}
			try {
				moduleDeployer.pushDeploymentContext();
				moduleDeployer.doStart();
			} finally {
				moduleDeployer.popDeploymentContext();
			}
			if (logger.isLoggable(JeusMessage_Deploy._404_LEVEL)) {
				logger.log(JeusMessage_Deploy._404_LEVEL, JeusMessage_Deploy._404,
					       moduleDeployer.getModuleUri(), applicationDeploymentDescription.getApplicationId());
			}

		}

		// Only after every module has started are the representative MBeans of the application and
		// of each module pointed at this deployer's MBeans.
		if(earGracefulUndeployer != null){
			// set MBean instance of old application to new one
			changeRepresentativeMBeanReference(getJ2EEDeployedObject());

			// set MBean instance of old component to new one
			for (ModuleDeployer moduleDeployer : moduleDeployerTable.values()) {
				moduleDeployer.changeRepresentativeMBeanReference(moduleDeployer.getJ2EEDeployedObject());
			}
		}
	}

	/**
	 * application에 속하는 module들을 순차적으로 stop시킨다.
	 */
	protected void preStop() throws Exception{
		// Stops modules in forward table order, unlike undeployInternal which walks the table in
		// reverse.
		for (ModuleDeployer moduleDeployer : moduleDeployerTable.values()) {
			if (logger.isLoggable(JeusMessage_Deploy._405_LEVEL)) {
				logger.log(JeusMessage_Deploy._405_LEVEL, JeusMessage_Deploy._405,
					       moduleDeployer.getModuleUri(), applicationDeploymentDescription.getApplicationId());
			}
			moduleDeployer.preStop();
		}
	}

	/**
	 * Forward table order; each module is logged after its postStop completes, and the first
	 * failure stops the loop.
	 */
	protected void postStop() throws Exception {
		for (ModuleDeployer moduleDeployer : moduleDeployerTable.values()) {
			moduleDeployer.postStop();
			if (logger.isLoggable(JeusMessage_Deploy._406_LEVEL)) {
				logger.log(JeusMessage_Deploy._406_LEVEL, JeusMessage_Deploy._406,
					       moduleDeployer.getModuleUri(), applicationDeploymentDescription.getApplicationId());
			}
		}
	}

	/**
	 * Tears the application down within one time budget: optionally waits for modules in use,
	 * shuts singletons down, undistributes modules in reverse order, then releases JNDI, security
	 * and class loading state in a finally block.
	 */
	protected void undeployInternal(long gracefulTimeMillis) throws Exception {

		// A graceful undeployer still scheduled for this deployer is cancelled before teardown
		// begins.
		WorkItem workItem = gracefulUndeployerWorkItem.getAndSet(null);
		if(workItem != null)
			workItem.cancel();

		// One budget is shared by the wait, the singleton shutdown and every module undistribute,
		// so time spent early leaves less for later modules.
		LeftTime leftTime = new LeftTime(gracefulTimeMillis);

		boolean needToWaitForModules = true;
		if (getState() == ApplicationState.INSTALLED) {
			// 어플리케이션이 INSTALLED 상태일 경우, USING한 모듈이 없으므로 대기하지 않음
			needToWaitForModules = false;
		}
		// A budget of zero or less skips the wait even for a running application.
		if (needToWaitForModules && leftTime.leftTime() > 0) {
			EARGracefulUndeployer undeployer = new EARGracefulUndeployer(moduleDeployerTable.values(),
					leftTime);
			undeployer.waitForCompletion();
		}

		try {
			// Singletons are shut down before any module is undistributed.
			if (isSingletonInitialized()) {
				singletonInitializer.shutdownInApp(leftTime, applicationName);
			}

			List<ModuleDeployer> moduleDeployerList = new LinkedList<ModuleDeployer>(
					moduleDeployerTable.values());
			// A reversed copy is walked so that modules started first (resource adapters) stop
			// last; the table itself keeps its order.
			Collections.reverse(moduleDeployerList);
			for (ModuleDeployer moduleDeployer : moduleDeployerList) {
				if (logger.isLoggable(JeusMessage_Deploy._407_LEVEL)) {
					logger.log(JeusMessage_Deploy._407_LEVEL, JeusMessage_Deploy._407,
						       moduleDeployer.getModuleUri(), applicationDeploymentDescription.getApplicationId());
				}

				// Copies the OLD_UNDEPLOYMENT status from the current context into each module's
				// own context so the module undeploys as the old side of a redeployment.
				if (DeploymentContext.currentContext().getGracefulRedeploymentStatus() == DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.OLD_UNDEPLOYMENT) {
					moduleDeployer.getDeploymentContext().setGracefulRedeploymentStatus(DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.OLD_UNDEPLOYMENT);
				}
				// The cast applies to check() before the division, so a value of 18500 becomes 18
				// seconds for the module.
				moduleDeployer.undistribute((int) leftTime.check() / 1000);	
				if (logger.isLoggable(JeusMessage_Deploy._408_LEVEL)) {
					logger.log(JeusMessage_Deploy._408_LEVEL, JeusMessage_Deploy._408,
						       moduleDeployer.getModuleUri(), applicationDeploymentDescription.getApplicationId());
				}
			}

		} finally {
			// Runs even when module undeployment fails; the execution context carries the same
			// application-name and EAR keys as prepareJndiEnviroment so the right java:app/env
			// subcontext is destroyed.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("jeus.jndi.app.name", applicationName);
			map.put("jeus.jndi.ear", true);
			ExecutionContext.push(map);
			try {
				BindingLogicalNamespace.destroySubcontext("java:app/env", null);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ExecutionContext.pop();
				map.clear();
			}
			try {
				// Policy and subject removal failures are ignored so the class loader and table
				// cleanup below still run.
				ApplicationSecurity.removePolicy(appPolicy, securityDomainName, getApplicationIndex());
			} catch (Exception e1) {
				//ignore
			}

			try {
				ApplicationSecurity.removeSubjects(securityDomainName, loaderModuleName);
			} catch (Exception e1) {
				//ignore
			}

			// Isolated mode clears the application's own loader; shared mode removes this
			// application's entry from the server root class loader, passing the redeployment
			// status.
			if(classLoading.equals(ClassLoading.ISOLATED))	{
				if(applicationClassLoader != null)	{
					((ArchiveClassLoader)applicationClassLoader).clear();
				}			
			} else {
				Server.getRootClassLoader().remove(loaderModuleName, getDeploymentContext().getGracefulRedeploymentStatus());
			}

			// Cleared last so the reverse walk and the cleanup above can still read the tables.
			moduleDeployerTable.clear();
			moduleNameTable.clear();
		}
	}

	/**
	 * Builds the whole application: descriptors, security registration, classpath, module
	 * deployers, class loader, naming environment, CDI scan, persistence units and module
	 * distribute1, rolling back registered policy and subjects if anything fails.
	 */
	private void deployEARExploded() throws JeusDeploymentException {
		assert Server.getRootClassLoader() != null;
		// The two flags are set right after each registration succeeds, so the catch block removes
		// only what was actually added.
		boolean isSetAppPolicy = false;
		boolean isSetAppSubjects =false;
		// 0 means no loader yet, 1 means the loader exists and finally must release its lock, and
		// 2 means shared mode reached loadAllClasses and finally skips the release.
		int isLoaderReleased = 0;
		ArchiveArrayClassLoader loader = null;
		try {
			// The plan is applied first; its descriptors, when it produces them, are used instead
			// of the archive's.
			if (deploymentPlanApplier != null) {
				deploymentPlanApplier.apply();

				if (deploymentPlanApplier.getStandardDDJAXB() != null) {
					applicationDescriptor = (ApplicationType) deploymentPlanApplier
							.getStandardDDJAXB();
				}

				if (deploymentPlanApplier.getJEUSDDJAXB() != null) {
					jeusApplicationDD = (jeus.xml.binding.jeusDD.ApplicationType) deploymentPlanApplier
							.getJEUSDDJAXB();
				}
			}

			// Read from the archive only when the plan supplied no standard descriptor.
			if (applicationDescriptor == null) {
				/**
				 * read and validate application deployment descriptor at the
				 * first time
				 */
				applicationDescriptor = getApplicationInfo(deploymentRootArchive);
			}

			if (jeusApplicationDD == null) {
				ApplicationRuntimeDDFile jeusApplicationDDFile = new ApplicationRuntimeDDFile();
				try {
					jeusApplicationDD = (jeus.xml.binding.jeusDD.ApplicationType) jeusApplicationDDFile
							.getDeploymentDescriptor(deploymentRootArchive);
				} catch (FileNotFoundException fileNotFoundException) {
					// A missing JEUS descriptor is not an error; an empty descriptor stands in for
					// it.
					jeusApplicationDD = (jeus.xml.binding.jeusDD.ApplicationType) jeusApplicationDDFile.newDeploymentDescriptor();
				}
			}
			// A fresh policy per deployment; it is shared by every module through setAppPolicy.
			appPolicy = new Policy();
			ApplicationSecurity.addSubjects(securityDomainName, loaderModuleName,
					deploymentRootArchive.getArchiveUri() + File.separator + "META-INF");
			isSetAppSubjects = true;
			ApplicationSecurity.addPolicy(appPolicy, securityDomainName, jeusApplicationDD, getApplicationIndex());
			isSetAppPolicy = true;

			// The descriptor text is kept for the MBean; an EAR without application.xml yields an
			// empty string here.
			setJ2EEDDString(readApplicationDescriptor(deploymentRootArchive));
			setJeusDeploymentPlan("\n" + XmlUtils.stripToString(jeusApplicationDD));

			PermissionCollection appPermissionCollection = null;
			// The collection stays null without a security manager or without a declared
			// permission; every later addPermissions call is behind the same security manager
			// check.
			if (System.getSecurityManager() != null) {
				SecurityPermissionType permissionType = jeusApplicationDD
						.getJavaSecurityPermission();
				if (permissionType != null) {
					appPermissionCollection = j2EEDeployedObject.getPermissions(
							permissionType.getSecurityPermissionSpec(),
							Server.getRootClassLoader());
				}
			}

			boolean isIsolated = classLoading.equals(ClassLoading.ISOLATED);

			// Now from here we deal with the classpath calculation. (main)
			HashMap<String, AbstractArchive> classpathMap = new LinkedHashMap<String, AbstractArchive>();

			// Archives whose manifest Class-Path is resolved after the module loop: EJB module
			// roots and application client archives.
			List<AbstractArchive> jarArchiveList = new ArrayList<AbstractArchive>();

			List<LibraryRef> libraryRefList = new LinkedList<LibraryRef>();
			// Final loader input: connector archives enter first during the module loop, then
			// every classpathMap value, then shared library entries.
			List<AbstractArchive> classpathArchiveList = new LinkedList<AbstractArchive>();
			String libDirPath;

			// APP-INF/classes is added as a directory.
			putAppLibraryDirectory(deploymentRootArchive, classpathMap,
					APP_LIBRARY_CLASSES_PATH, false, appPermissionCollection);
			/**
			 * Put jars of library APP-INF/lib
			 */
			putAppLibraryDirectory(deploymentRootArchive, classpathMap,
					APP_LIBRARY_DIRECTORY_PATH, true, appPermissionCollection);
			// A leading slash is dropped, so "/mylib" becomes "mylib"; no element means "lib"; a
			// whitespace-only value becomes "" and is skipped, and scanPersistenceUnits also skips
			// an empty path.
			libDirPath = null;
			if (applicationDescriptor.isSetLibraryDirectory()) {
				libDirPath = (applicationDescriptor.getLibraryDirectory())
						.getValue();
			}
			if (libDirPath == null) {
				libDirPath = DEFAULT_LIBRARY_DIRECTORY_PATH;
			} else {
				if (libDirPath.startsWith("/")) {
					libDirPath = libDirPath.substring(1);
				}
			}
			if (libDirPath.trim().equals("")) {
				libDirPath = "";
			} else {
				putAppLibraryDirectory(deploymentRootArchive, classpathMap,
						libDirPath, true, appPermissionCollection);
			}

			// Matching is case-insensitive; any other value, such as "false", leaves
			// initializeInOrder false.
			if (applicationDescriptor.isSetInitializeInOrder()) {
				String initializeInOrderValue = applicationDescriptor.getInitializeInOrder().getValue();
				if (initializeInOrderValue.equalsIgnoreCase("true") || initializeInOrderValue.equalsIgnoreCase("yes")) {
					setInitializeInOrder();
				}
			}

			/**
			 * 1. Determine uri and name of each module declared in application.xml
			 */
			determineModuleUriAndName();

			List<EJBModuleDeployer> ejbModuleDeployerList = new ArrayList<EJBModuleDeployer>();
			List<ResourceAdapterModuleDeployer> resourceAdapterModuleDeployerList = new ArrayList<ResourceAdapterModuleDeployer>();
			List<ModuleDeployer> webModuleDeployerList = new ArrayList<ModuleDeployer>();
			List<AppClientModuleDeployer> appClientModuleDeployerList = new ArrayList<AppClientModuleDeployer>();

			// Synchronized because concurrent distribute1 tasks append EJB additional module
			// names; when scanPersistenceUnits runs it holds only the declared module uris.
			List<String> deployerList = Collections.synchronizedList(new ArrayList<String>());

			// For each modules declared in application.xml of EAR.
			for (Map.Entry<String, String> moduleUriAndModuleName : moduleNameTable.entrySet()) {
				String moduleUri = moduleUriAndModuleName.getKey();
				String moduleName = moduleUriAndModuleName.getValue();

				// Get module archive from EAR root archive.
				// Module archive can be in expanded, or in archive form.
				AbstractArchive moduleArchive = null;
				ModuleDeploymentDescription moduleDeploymentDescription;
				ModuleType moduleType;
				// The module archive is opened only to learn its directory mode and module type
				// and is closed in finally; an unrecognised type fails the deployment.
				try {
					moduleArchive = deploymentRootArchive.getEmbeddedArchive(moduleUri);
					File moduleFile = new File(moduleArchive.getArchiveUri());
					boolean moduleDirectory = moduleFile.isDirectory();

					// Create module deployment description from application deployment description.
					moduleDeploymentDescription = new ModuleDeploymentDescription();
					moduleDeploymentDescription.setEARDeployer(this);
					moduleDeploymentDescription.setModuleUri(moduleUri);
					moduleDeploymentDescription.setModuleName(moduleName);
					moduleDeploymentDescription.setDirectoryMode(moduleDirectory);

					// Determine module deployer kind by checking moduleArchive's Module type.
					moduleType = ModuleTypeResolver.getModuleType(moduleArchive);
					if (moduleType == null) {
						throw new JeusDeploymentException(JeusMessageBundles.getMessage(
								JeusMessage_Deploy._193));
					}
				} finally {
					if (moduleArchive != null) {
						moduleArchive.close();
					}
				}

				ModuleDeployer moduleDeployer = null;

				// Create moduleDeployers with ModuleType
				if (moduleType.getValue() == ModuleType.EJB.getValue()) {
					DeployerFactory ejbModuleDeployerFactory = DeploymentAdministrator
							.getInstance().getEjbModuleDeployerFactory();
					moduleDeployer = (ModuleDeployer) ejbModuleDeployerFactory
							.createDeployer(moduleName,
									getApplicationTime(),
									j2EEDeployedObject.getObjectName(),
									representativeMBean!=null?representativeMBean.getObjectName():null,
											deploymentContext.isGracefulRedeploymentProgressing());
					// populate representative mbean in case of graceful ear redeployment
					if(earGracefulUndeployer != null){
						// find old module deployer and set representative mbean
						ModuleDeployer oldModuleDeployer =((EARDeployer)earGracefulUndeployer.getOldDeployer()).getModuleDeployer(moduleUri);
						if(oldModuleDeployer != null){
							moduleDeployer.setRepresentativeMBean(oldModuleDeployer.getRepresentativeMBean());
						}
					}
					moduleDeployer.initialize(applicationDeploymentDescription,
							moduleDeploymentDescription, gracefulRedeploymentInformation);
					// Extraction must happen before predeployEJBComponent, which reads the
					// module's deployment root and generated classes directory.
					extractModule(moduleDeployer);
					predeployEJBComponent(moduleUri, (EJBModuleDeployer) moduleDeployer,
							deploymentRootArchive, classpathMap, appPermissionCollection,
							jarArchiveList, libraryRefList);
					ejbModuleDeployerList.add((EJBModuleDeployer) moduleDeployer);

					ejbWithWebDeployerTable.put(moduleDeployer.getModuleUri(), moduleDeployer);
				} 
				else if (moduleType.getValue() == ModuleType.WAR.getValue()) {
					DeployerFactory webModuleDeployerFactory = DeploymentAdministrator
							.getInstance().getWebModuleDeployerFactory();
					moduleDeployer = (ModuleDeployer) webModuleDeployerFactory.createDeployer(
							moduleName, getApplicationTime(), j2EEDeployedObject.getObjectName(), representativeMBean!=null?representativeMBean.getObjectName():null, deploymentContext.isGracefulRedeploymentProgressing());
					// populate representative mbean in case of graceful ear redeployment
					if(earGracefulUndeployer != null){
						// find old module deployer and set representative mbean
						ModuleDeployer oldModuleDeployer =((EARDeployer)earGracefulUndeployer.getOldDeployer()).getModuleDeployer(moduleUri);
						if(oldModuleDeployer != null){
							moduleDeployer.setRepresentativeMBean(oldModuleDeployer.getRepresentativeMBean());
						}
					}
					moduleDeployer.initialize(applicationDeploymentDescription,
							moduleDeploymentDescription, gracefulRedeploymentInformation);

					extractModule(moduleDeployer);
					// The parsed application.xml is stored in the deployment context under the
					// ApplicationType class name before the web deployer's specific preparation
					// runs.
					getDeploymentContext().setContextData(
							ApplicationType.class.getName(), applicationDescriptor);
					moduleDeployer.processSpecificPreparation();
					webModuleDeployerList.add(moduleDeployer);

					ejbWithWebDeployerTable.put(moduleDeployer.getModuleUri(),
							moduleDeployer);
				} else if (moduleType.getValue() == ModuleType.RAR.getValue()) {
					// Resource adapter: the MBean is created directly and linked both ways with
					// its deployer; its archives go to classpathArchiveList rather than
					// classpathMap.
					J2EEModule mbean = ResourceAdapterModuleInternal.createMBean(moduleName,
							j2EEDeployedObject.getObjectName());
					moduleDeployer = new ResourceAdapterModuleDeployer(mbean);
					mbean.setDeployer(moduleDeployer);

					moduleDeployer.initialize(applicationDeploymentDescription,
							moduleDeploymentDescription, gracefulRedeploymentInformation);

					extractModule(moduleDeployer);

					predeployConnectorComponent(
							(ResourceAdapterModuleDeployer) moduleDeployer,
							appPermissionCollection, classpathArchiveList);
					resourceAdapterModuleDeployerList
							.add((ResourceAdapterModuleDeployer) moduleDeployer);

					resourceDeployerTable.put(moduleDeployer.getModuleUri(), moduleDeployer);
				} else if (moduleType.getValue() == ModuleType.CAR.getValue()) {
					// Application client: same MBean wiring as a resource adapter;
					// predeployClientComponent puts its archive on the classpath map.
					J2EEModule mbean = AppClientModule.createMBean(moduleName,
							j2EEDeployedObject.getObjectName());
					moduleDeployer = new AppClientModuleDeployer(mbean);
					mbean.setDeployer(moduleDeployer);

					moduleDeployer.initialize(applicationDeploymentDescription,
							moduleDeploymentDescription, gracefulRedeploymentInformation);

					extractModule(moduleDeployer);
					appClientModuleDeployerList.add((AppClientModuleDeployer) moduleDeployer);

					// merge permission
					predeployClientComponent(moduleUri,
							(AppClientModuleDeployer) moduleDeployer, isIsolated,
							appPermissionCollection, classpathMap, jarArchiveList);

					appclientDeployerTable.put(moduleDeployer.getModuleUri(), moduleDeployer);
				}

				// Steps shared by every module type: descriptor strings, the shared application
				// policy, the boot-time flag and the redeployment status copied from the
				// application context.
				setModuleDDString(moduleType, moduleDeployer);

				// use appPolicy
				moduleDeployer.setAppPolicy(appPolicy);

				moduleDeployer.setBootTime(isBootTime());

				moduleDeployer.getDeploymentContext().setGracefulRedeploymentStatus(getDeploymentContext().getGracefulRedeploymentStatus());
				// Keyed by module uri in declaration order; rearrangeModuleOrder may rebuild this
				// table afterwards.
				moduleDeployerTable.put(moduleDeployer.getModuleUri(), moduleDeployer);
				deployerList.add(moduleDeployer.getModuleUri());
			}
			// An EAR must contain at least one module.
			if (moduleDeployerTable.isEmpty()) {
				throw new JeusDeploymentException(JeusMessageBundles.getMessage(
						JeusMessage_Deploy._194));
			}

			// rearrange moduleDeployerTable in the order of resource, ejb, web and appclient modules
			if (!isInitializeInOrder()) {
				// Without initialize-in-order, modules run resource adapters first, then EJB, web
				// and client modules.
				rearrangeModuleOrder(resourceAdapterModuleDeployerList, ejbModuleDeployerList,
						webModuleDeployerList, appClientModuleDeployerList);
			}
			// Jars at the EAR root that are not modules and contain persistence units are added to
			// classpathMap here, before manifest entries are resolved.
			scanPersistenceUnits(deploymentRootArchive, libDirPath, deployerList, classpathMap);

			// Manifest Class-Path entries of EJB and client archives are resolved against the EAR
			// root.
			for (AbstractArchive jarFileArchive : jarArchiveList) {
				getClasspathArchives(jarFileArchive, deploymentRootArchive, classpathMap);
			}
			classpathArchiveList.addAll(classpathMap.values());

			// Library references from the JEUS application descriptor are appended after those the
			// EJB modules contributed.
			if (jeusApplicationDD.isSetLibraryRef()) {
				for (LibraryRefType r : jeusApplicationDD.getLibraryRef()) {
					libraryRefList.add(new LibraryRef(r));
				}
			}

			LibraryManager libraryManager = LibraryManager.getInstance();
			// The library manager is refreshed only when at least one reference exists.
			if (libraryRefList.size() > 0) {
				libraryManager.refresh();
			}

			for (LibraryRef libraryRef : libraryRefList) {
				try {
					List<ClassPathEntry> entries = libraryManager
							.getClassPathEntries(libraryRef);
					// A library with no entries is skipped and an entry that fails to open is
					// printed and skipped, but an unknown library fails the deployment.
					if (entries == null) continue;
					for (ClassPathEntry path : entries) {
						try {
							AbstractArchive archive = path.openArchive();
							if (System.getSecurityManager() != null) {
								archive.addPermissions(appPermissionCollection);
							}
							classpathArchiveList.add(archive);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (LibraryNotFoundException ex) {
					throw new JeusDeploymentException(ex.getMessage(), ex);
				}
			}
			loaderModuleName = applicationName;
			// The loader is parented by the server root class loader; isolated mode gives the
			// application its own loader, otherwise it joins the shared one.
			loader = ArchiveArrayClassLoader.createClassLoader(loaderModuleName,
					classpathArchiveList.toArray(AbstractArchive.nullArray),
					Server.getRootClassLoader(), isIsolated,
					getDeploymentContext().getGracefulRedeploymentStatus());
			// From here on the loader's lock is held and finally must release it.
			isLoaderReleased = 1;
			setApplicationClassLoader(loader);

			// The naming environment must exist before descriptor processing, which also needs the
			// application class loader set just above.
			initNamingEnvironment();
			initJndiEnvRefsGroup(applicationDescriptor);

			processMessageDestination();
			
			// CDI scanning needs the loader and the annotation processor; persistence units are
			// loaded before any module runs distribute1.
			processAnnotationOnCDIClass(loader, ejbModuleDeployerList);
			loadPersistenceUnits();
			// Run resource/ejb/web module deployment, concurrently if configured
			try {
				// Unlike preDistribute2, concurrency here depends only on the boot property, not
				// on initialize-in-order.
				if (!JeusAppProperties.CONCURRENT_BOOT_DEPLOY) {
					for (ModuleDeployer moduleDeployer : moduleDeployerTable.values()) {
						innerSingleModuleDistribute1(moduleDeployer, loader, deployerList);
					}
				} else {
					List<Exception> exs = new Distribute1ModuleTask(loader, deployerList).compute();
					if (!exs.isEmpty()) {
						throw exs.get(0);
					}
				}

			} catch (Throwable t) {
				// The lock is released before the failure propagates to the rollback in the outer
				// catch.
				loader.releaseLock();
				throw t;
			}

			// Shared mode loads all classes once every module is distributed; state 2 stops
			// finally from releasing the lock.
			if (!isIsolated) {
				isLoaderReleased = 2;
				loader.loadAllClasses();
			}

			// A shared-mode deployment that contains a resource adapter or EJB module and happens
			// outside boot reloads the web container for this EAR's web modules.
			if (! isIsolated && (resourceAdapterModuleDeployerList.size() > 0 || ejbModuleDeployerList.size() > 0)
					&& ! isBootTime()) {
				ApplicationRootClassLoader.reloadWebContainer(webModuleDeployerList);
			}
		} catch(Throwable e) {
			// Rollback removes only what was registered; a JeusDeploymentException is rethrown
			// unchanged and anything else is wrapped with its message.
			if (isSetAppPolicy) {
				try {
					ApplicationSecurity.removePolicy(appPolicy, securityDomainName, getApplicationIndex());
				} catch (Exception e1) {
					if (logger.isLoggable(JeusMessage_JMX.JMX_26_LEVEL)) {
						logger.log(JeusMessage_JMX.JMX_26_LEVEL, JeusMessage_JMX.JMX_26, appPolicy, e1);
					}
				}
			}
			if (isSetAppSubjects) {
				try {
					ApplicationSecurity.removeSubjects(securityDomainName, loaderModuleName);
				} catch (Exception e1) {
					//ignore
				}
			}
			if (e instanceof JeusDeploymentException) {
				throw (JeusDeploymentException) e;
			}
			throw new JeusDeploymentException(e.getMessage(), e);
		} finally {
			if (isLoaderReleased == 1) {
				loader.releaseLock();
			}
		}
	}

	/**
	 * Concurrent counterpart of the sequential distribute1 loop; it runs the three groups in order
	 * and shares one loader and one deployerList across all tasks.
	 */
	private class Distribute1ModuleTask {
		private final ArchiveArrayClassLoader loader;
		private final List deployerList;
		private final List<Exception> exs = new ArrayList<Exception>();
		private final ManagedThreadPool systemThreadPool = ThreadPoolManagementService.getSystemThreadPool();

		Distribute1ModuleTask(ArchiveArrayClassLoader loader, List deployerList) {
			this.loader = loader;
			this.deployerList = deployerList;
		}

		List<Exception> compute() {
			concurrentDistribute1Module(resourceDeployerTable);
			concurrentDistribute1Module(ejbWithWebDeployerTable);
			concurrentDistribute1Module(appclientDeployerTable);
			return exs;
		}

		/**
		 * All tasks of a group are submitted, then awaited in order; non-null results are
		 * collected as failures.
		 */
		private void concurrentDistribute1Module(Map<String, ModuleDeployer> deployers) {
			List<Future<Exception>> futures = new ArrayList<Future<Exception>>();
			for (ModuleDeployer moduleDeployer : deployers.values()) {
				futures.add(systemThreadPool.submit(new InnerDistribute1ModuleTask(moduleDeployer, loader, deployerList)));
			}
			try  {
				for (Future<Exception> f : futures) {
					Exception ex = f.get();
					if (ex != null) {
						exs.add(ex);
					}
				}
			} catch (InterruptedException ignore) {
			} catch (ExecutionException ignore) {
			}
		}
	}

	private class InnerDistribute1ModuleTask implements Callable<Exception> {
		private final ModuleDeployer moduleDeployer;
		private final ArchiveArrayClassLoader loader;
		private final List deployerList;

		InnerDistribute1ModuleTask(ModuleDeployer moduleDeployer, ArchiveArrayClassLoader loader, List deployerList) {
			this.moduleDeployer = moduleDeployer;
			this.loader = loader;
			this.deployerList = deployerList;
		}

		/**
		 * Logs the code subject in for the pool thread and out again in finally; a failure is
		 * returned as the value, and null means success.
		 */
		public Exception call() {
			try {
				SecurityCommonService.loginCodeSubjectWithRuntimeException();
				innerSingleModuleDistribute1(moduleDeployer, loader, deployerList);
			} catch (Throwable t) {
				return new Exception(t);
			} finally {
				SecurityCommonService.logoutWithRuntimeException();
			}
			return null;
		}
	}

	/**
	 * Distributes one module: the application loader is set first, the module's target ID becomes
	 * a child of the EAR's, and an EJB module's additional module uris are reduced to their last
	 * path segment and added to deployerList.
	 */
	private void innerSingleModuleDistribute1(ModuleDeployer moduleDeployer,
			ArchiveArrayClassLoader loader, List deployerList) throws Exception {
		moduleDeployer.setApplicationClassLoader(loader);

		if (logger.isLoggable(JeusMessage_Deploy._401_LEVEL)) {
			logger.log(JeusMessage_Deploy._401_LEVEL, JeusMessage_Deploy._401,
				       moduleDeployer.getModuleUri(), applicationDeploymentDescription.getApplicationId());
		}
		moduleDeployer.distribute1();

		// set target module ID
		if (moduleDeployer.getTargetModuleID() != null) {
			targetModuleID.addChildModuleID(moduleDeployer.getTargetModuleID());
		}

		// to handle dependency module to boot
		if (moduleDeployer instanceof EJBModuleDeployer) {
			EJBModuleDeployer ejbModuleDeployer = (EJBModuleDeployer) moduleDeployer;
			List additionalModuleList = ejbModuleDeployer.getAdditionalModuleUris();
			for (Object additionalModule : additionalModuleList) {
				String module = (String) additionalModule;
				// Keeps the text after the last File.separator, so with "/" as the separator
				// "/work/ear/ejbB.jar" becomes "ejbB.jar"; a uri without a separator is kept
				// whole.
				module = module.substring(module.lastIndexOf(File.separator) + 1);
				deployerList.add(module);
			}
		}

		if (logger.isLoggable(JeusMessage_Deploy._402_LEVEL)) {
			logger.log(JeusMessage_Deploy._402_LEVEL, JeusMessage_Deploy._402,
				       moduleDeployer.getModuleUri(), applicationDeploymentDescription.getApplicationId());
		}
	}

	/********************************************
	 * create deployment root archive for application
	 ********************************************/
	protected void createDeploymentRootAndWorkspace() throws JeusDeploymentException {
		// if application is in directory mode
		String deploymentRootPath;
		String workspacePath;
		// Directory mode deploys from the application path and uses a separate workspace; archive
		// mode uses the workspace path for both, since the archive is expanded there.
		if (applicationDeploymentDescription.isDirectoryMode()) {
			deploymentRootPath = applicationDeploymentDescription.getApplicationPath();
			workspacePath = makeWorkSpacePath();

		} else {
			deploymentRootPath = makeWorkSpacePath();
			workspacePath = deploymentRootPath;
		}
		try {
			setDeploymentRootArchive(FileArchiveFactory.createArchiveStatic(deploymentRootPath));
			setWorkspaceArchive(FileArchiveFactory.createArchiveStatic(workspacePath));
		} catch (IOException ioException) {
			throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(
					JeusMessage_Deploy._185, deploymentRootPath), ioException);
		}

	}

	/**
	 * For each module entry ejb, java, web and connector are tried in that order, and the resolved
	 * uri is mapped to its name in declaration order; duplicate names are then renamed by
	 * ModuleNameResolver and logged with both names.
	 */
	private void determineModuleUriAndName() throws IOException, JAXBException, JeusDeploymentException {

		/**
		 * set module uri and name from application descriptor.
		 */
		List<jeus.xml.binding.j2ee.ModuleType> moduleTypeList = applicationDescriptor.getModule();

		String moduleUriDetermined = null;
		String moduleNameDetermined = null;

		for (jeus.xml.binding.j2ee.ModuleType moduleType : moduleTypeList) {
			PathType ejb = moduleType.getEjb();
			PathType javaPath = moduleType.getJava();
			WebType web = moduleType.getWeb();
			PathType connector = moduleType.getConnector();

			if (ejb != null) {
				String moduleUri = ejb.getValue();
				moduleUriDetermined = determineModuleUri(moduleUri, ModuleType.EJB);
				moduleNameDetermined = determineModuleName(moduleUri, ModuleType.EJB);
			}

			else if (javaPath != null) {
				String moduleUri = javaPath.getValue();
				moduleUriDetermined = determineModuleUri(moduleUri, ModuleType.CAR);
				moduleNameDetermined = determineModuleName(moduleUri, ModuleType.CAR);
			} else if (web != null) {
				String moduleUri = (web.getWebUri().getValue());
				moduleUriDetermined = determineModuleUri(moduleUri, ModuleType.WAR);
				moduleNameDetermined = determineModuleName(moduleUri, ModuleType.WAR);
			} else if (connector != null) {
				String moduleUri = connector.getValue();
				moduleUriDetermined = determineModuleUri(moduleUri, ModuleType.RAR);
				moduleNameDetermined = determineModuleName(moduleUri, ModuleType.RAR);
			}

			// Only a pair with both values set is stored; a later duplicate uri overwrites the
			// earlier name.
			if (moduleUriDetermined != null && moduleNameDetermined != null) {
				moduleNameTable.put(moduleUriDetermined, moduleNameDetermined);
			}
		}

		// The returned map goes from the renamed uri to the uri it conflicted with; null or empty
		// means no names clashed.
		Map<String, String> conflictedUriAndOriginalUri = ModuleNameResolver
				.checkAndResolveConflictedModuleName(moduleNameTable, CONFLICT_NAME_PREFIX);

		if (conflictedUriAndOriginalUri == null || conflictedUriAndOriginalUri.isEmpty()) {
			return;
		}

		if (logger.isLoggable(JeusMessage_Deploy._29_LEVEL)) {
			for (Map.Entry<String, String> entry : conflictedUriAndOriginalUri.entrySet()) {
				String conflictedUri = entry.getKey();
				String originalUri = entry.getValue();

				logger.log(JeusMessage_Deploy._29_LEVEL, JeusMessage_Deploy._29, new Object[]{ conflictedUri, getModuleName(originalUri), getModuleName(conflictedUri), originalUri });
			}
		}
	}

	/**
	 * Checks that the module exists under the EAR root, either at the given uri or at an
	 * alternative formed by removing or adding the type's extension (".jar" for EJB and client,
	 * ".war", ".rar"); if neither exists, deployment fails naming both.
	 */
	private String determineModuleUri(String moduleUri, ModuleType moduleType)
			throws JeusDeploymentException {

		String extension = "";

		if (moduleType.getValue() == ModuleType.EJB.getValue()) {
			extension = ".jar";
		} else if (moduleType.getValue() == ModuleType.WAR.getValue()) {
			extension = ".war";
		} else if (moduleType.getValue() == ModuleType.RAR.getValue()) {
			extension = ".rar";
		} else if (moduleType.getValue() == ModuleType.CAR.getValue()) {
			extension = ".jar";
		} else {
			// Types outside the four known ones are returned as given without any existence check.
			return moduleUri;
		}

		String moduleUriAlternative = null;
		if (moduleUri.endsWith(extension)) {
			moduleUriAlternative = FileUtils.getPathWithoutExtension(moduleUri, extension);
		} else {
			moduleUriAlternative = FileUtils.getPathWithExtension(moduleUri, extension);
		}

		File moduleFile = new File(deploymentRootArchive.getArchiveUri(), moduleUri);
		File moduleFileAlternative = new File(deploymentRootArchive.getArchiveUri(), moduleUriAlternative);

		String moduleUriDetermined;
		// The uri as written wins when both forms exist.
		if (moduleFile.exists()) {
			moduleUriDetermined = moduleUri;
		} else if (moduleFileAlternative.exists()) {
			moduleUriDetermined = moduleUriAlternative;
		} else {
			throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(
					JeusMessage_Deploy._186, new Object[]{moduleUri, moduleUriAlternative}));
		}

		return moduleUriDetermined;
	}

	/**
	 * Determines module name for a module contained in EAR.
	 *
	 * @param moduleUri
	 * @param moduleType
	 * @return module name
	 * @throws JAXBException
	 * @throws IOException
	 */
	private String determineModuleName(String moduleUri, ModuleType moduleType)
			throws JAXBException, IOException {
		// The name comes from ModuleNameResolver, which is given the EAR root archive, the
		// resolved uri and the module type.
		return ModuleNameResolver.getModuleNameInEAR(
				deploymentRootArchive, moduleUri, moduleType);
	}
	
	/**
	 * predeploy precondition for client component.
	 */
	private void predeployClientComponent(String moduleUri,
			AppClientModuleDeployer appClientModuleDeployer, boolean isolated,
			PermissionCollection appPermissionCollection,
			HashMap<String, AbstractArchive> classpathMap,
			List<AbstractArchive> jarArchiveList) {

		// The client archive is keyed by its module uri in classpathMap and queued for manifest
		// Class-Path resolution.
		FileArchive appclientArchive = appClientModuleDeployer.deploymentRootArchive;

		classpathMap.put(moduleUri, appclientArchive);
		jarArchiveList.add(appclientArchive);

		// for PermissionManager
		PermissionCollection permissions = null;

		// Under a security manager the client module's permissions are merged into the application
		// collection and also attached to the client archive.
		if (System.getSecurityManager() != null) {
			permissions = appClientModuleDeployer.getJ2EEDeployedObject().getPermissions(null);
			AppClientModule.addPermission(appPermissionCollection, permissions);
			appclientArchive.addPermissions(permissions);
		}
	}

	/**
	 * predeploy precondition for connector component. only collect resources.
	 */
	private void predeployConnectorComponent(ResourceAdapterModuleDeployer resourceAdapterModuleDeployer,
			PermissionCollection appPermissionCollection,
			List<AbstractArchive> refJars) throws IOException, JeusDeploymentException {

		// Connector archives are only collected here; they reach the class loader through refJars,
		// ahead of every classpathMap entry.
		List<AbstractArchive> connectorArchives = resourceAdapterModuleDeployer.getConnectorArchives();

		PermissionCollection connectorPermissionCollection = null;

		if (System.getSecurityManager() != null) {
			connectorPermissionCollection = resourceAdapterModuleDeployer.getJ2EEDeployedObject().getPermissions(null);

			ResourceAdapterModuleInternal.addPermission(appPermissionCollection , connectorPermissionCollection);
			for (AbstractArchive connectorArchive : connectorArchives) {
				connectorArchive.addPermissions(connectorPermissionCollection);
			}
		}

		refJars.addAll(connectorArchives);
	}

	/**
	 * predeploy precondition for EJB component. adds the module, its client view
	 * and its generated classes to the classpath.
	 * @param eARDeploymentRootArchive
	 */
	private void predeployEJBComponent(String moduleUri,
			EJBModuleDeployer ejbModuleDeployer, FileArchive eARDeploymentRootArchive,
			HashMap<String, AbstractArchive> classpathMap,
			PermissionCollection appPermissionCollection,
			List<AbstractArchive> jarArchiveList,
			List<LibraryRef> libraryRefList)
			throws JeusDeploymentException {

		// The parent archive must be set before preDeploy, and preDeploy runs before the JEUS EJB
		// descriptor is read on the next line.
		ejbModuleDeployer.parentArchiveOfModule = eARDeploymentRootArchive;
		ejbModuleDeployer.preDeploy();
		String clientViewPath = ejbModuleDeployer.getJeusEjbDD().getClientViewPath();
		boolean isExploded = ejbModuleDeployer.isDirectoryModeApplication();

		// EJB archive dir
		FileArchive moduleRoot = ejbModuleDeployer.getDeploymentRootArchive();
		FileArchive clientViewArchive = null;
		try {
			String archiveUri =  moduleUri;
			// An exploded module is keyed with ".jar" appended, so "ejbA" is stored as "ejbA.jar",
			// matching the archived form.
			if(isExploded){
				archiveUri += ".jar";
			}
			
			JeusEjbDdType jeusEjbDD = ejbModuleDeployer.getJeusEjbDD();
			if (jeusEjbDD != null) {
				// Library references declared by the EJB module join the application's list and
				// are opened after the module loop.
				for (LibraryRefType l : jeusEjbDD.getLibraryRef()) {
					libraryRefList.add(new LibraryRef(l));
				}
			}

			// The module root is put on the classpath and queued for manifest Class-Path
			// resolution.
			classpathMap.put(archiveUri, moduleRoot);
			jarArchiveList.add(moduleRoot);

			// for PermissionManager
			// merge ejb permission into APP permission
			PermissionCollection ejbPermissionCollection = null;

			// A module without a declared permission passes a null spec; the module's permissions
			// are merged into the application collection and attached to its root.
			if (System.getSecurityManager() != null) {
				String ejbPermissionSpec = null;

				SecurityPermissionType permissionType = ejbModuleDeployer.getJeusEjbDD().getJavaSecurityPermission();
				if (permissionType != null) {
					ejbPermissionSpec = permissionType.getSecurityPermissionSpec();
				}
				ejbPermissionCollection = ejbModuleDeployer.getJ2EEDeployedObject().getPermissions(ejbPermissionSpec, Server.getRootClassLoader());

				EJBModule.addPermission(appPermissionCollection,
						ejbPermissionCollection);

				moduleRoot.addPermissions(ejbPermissionCollection);
			}

			// add client view archive to classpath
			if (clientViewPath != null) {
				clientViewArchive = (FileArchive) eARDeploymentRootArchive
						.getEmbeddedArchive(clientViewPath);
				// The client view goes under "<uri>_client" only when the same archive is not
				// already a value in the map, so two modules naming one client view add it once.
				if (!classpathMap.containsValue(clientViewArchive)) {
					classpathMap.put(archiveUri + "_client", clientViewArchive);

					if (System.getSecurityManager() != null) {
						clientViewArchive.addPermissions(ejbPermissionCollection);
					}
				}
			}
			
			
			FileArchive generatedClassesDir = ejbModuleDeployer.getEJBGeneratedClassesDirArchive();
			// Keyed by the plain module uri, so an exploded "ejbA" gets "ejbA_generated_classes_".
			classpathMap.put(moduleUri + "_generated_classes_", generatedClassesDir);
			if (System.getSecurityManager() != null) {
				generatedClassesDir.addPermissions(ejbPermissionCollection);
			}			
		} catch (IOException ex) {
			// The client view archive, if opened, is closed before the IOException is wrapped.
			if (clientViewArchive != null) {
				try {
					clientViewArchive.close();
				} catch (IOException e) {
					// ignore
				}
			}
			throw new JeusDeploymentException(ex);
		}
	}

	/**
	 * set DD strings of submodules to module deployer. these stringes are packaged to MBeans.
	 */
	private void setModuleDDString(ModuleType moduleType, ModuleDeployer moduleDeployer)
			throws InstanceAlreadyExistsException,
			IOException, JAXBException, JeusDeploymentException {

		// The standard and JEUS descriptor readers are chosen by module type; any other type
		// throws DeploymentException.
		DeploymentDescriptorFile jarDD;
		ConfigurationDeploymentDescriptorFile jeusDD;
		if (moduleType.equals(ModuleType.EJB)) {
			jarDD = new EjbDeploymentDescriptorFile();
			jeusDD = new EjbRuntimeDDFile();
		} else if (moduleType.equals(ModuleType.RAR)) {
			jarDD = new ConnectorDeploymentDescriptorFile();
			jeusDD = new ConnectorRuntimeDDFile();
		} else if (moduleType.equals(ModuleType.CAR)) {
			jarDD = new AppClientDeploymentDescriptorFile();
			jeusDD = new AppClientRuntimeDDFile();
		} else if (moduleType.equals(ModuleType.WAR)) {
			jarDD = new WebDeploymentDescriptorFile();
			jeusDD = new WebRuntimeDDFile(null);
		} else {
			throw new DeploymentException();
		}

		// Descriptors are read from the module path under the EAR root, whether the module is a
		// directory or an archive.
		String moduleFullPath = deploymentRootArchive
				.getArchiveUri() + File.separator
				+ moduleDeployer.getModuleUri();

		moduleDeployer.setJ2EEDDString(jarDD.getDescriptorString(
				moduleFullPath));
		moduleDeployer.setJeusDeploymentPlan(jeusDD
				.getDescriptorString(moduleFullPath));
	}

	/**
	 * A link that names a module searches only that module and gives null when it is not deployed;
	 * otherwise every EJB module, embedded ones included, is searched in table order and the first
	 * non-null JNDI name wins.
	 */
	@Override
	public String getEJBJndiNameFrom(String ejblink, String beanInterface,
			Boolean isRemote) {
		// With a null or empty link the search below runs with an empty bean name.
		String beanName = "";
		if (!StringUtil.isNullOrEmpty(ejblink)) {
			String[] uriAndName = EnvUtil.getUriAndName(ejblink);
			String moduleUri = uriAndName[0];
			beanName = uriAndName[1];

			/**
			 * ejb-link names a module, so look up the bean only in that module
			 */
			if (!moduleUri.equals("")) {
				ModuleDeployer refModule = getModuleDeployer(moduleUri);
				if (refModule != null) {
					return refModule.getBeanJndiName(beanName, beanInterface, isRemote);
				}
				return null;
			}
		}

		List<EJBModuleDeployer> modules = getEJBModuleDeployers();
		for (EJBModuleDeployer module : modules) {
			String jndiName = module.getBeanJndiName(beanName, beanInterface, isRemote);
			if (jndiName != null) {
				return jndiName;
			}
		}
		return null;
	}

	@Override
	public String getMessageDestinationJndiNameWithLink(String msgDestLink) {
		// The destination name part of the link is looked up in the application naming
		// environment; a null link or unknown name gives null.
		if (msgDestLink != null) {
			String[] uriAndName = EnvUtil.getUriAndName(msgDestLink);
			String moduleUri = uriAndName[0];
			String destName = uriAndName[1];
			String jndiName = namingEnvironment.getMessageDestinationJndiName(destName);
			if (jndiName != null) {
				return jndiName;
			}
		}
		return null;
	}

	/**
	 * A qualified name with a uri part is resolved to a canonical path under the EAR root and
	 * looked up only in that path's units; without one, the application-level units are searched
	 * by name.
	 */
	@Override
	public PersistenceUnit lookupPersistenceUnit(String qualifiedUnitName) throws PersistenceUnitNotFoundException {
		String[] uriAndName = EnvUtil.getUriAndName(qualifiedUnitName);
		String puUri = uriAndName[0];
		String unitName = uriAndName[1];
		if (!puUri.equals("")) {
			// A path that cannot be canonicalized counts as not found rather than an error of its
			// own.
			try {
				puUri = EnvUtil.getCanonicalPath(deploymentRootArchive.getArchiveUri(), puUri);
			} catch (IllegalArgumentException e) {
				throw new PersistenceUnitNotFoundException();
			}

			PersistenceUnits pus = getPersistenceUnits(puUri);
			if (pus == null) {
				throw new PersistenceUnitNotFoundException();
			}

			PersistenceUnit pu = pus.getPersistenceUnit(unitName);
			if (pu == null) {
				throw new PersistenceUnitNotFoundException();
			}
			return pu;
		}

		PersistenceUnit pu = null;
		if (isPersistenceUnitDeclared()) {
			pu = getPersistenceUnit(unitName);
			if (pu != null) {
				return pu;
			}
		}

		if (isPersistenceUnitDeclared()) {
			pu = getPersistenceUnit(unitName);
			if (pu != null) {
				return pu;
			}
		}

		throw new PersistenceUnitNotFoundException();
	}

	/**
	 * Same lookup as above for an already split name, but it returns null instead of throwing when
	 * nothing matches.
	 */
	@Override
	public PersistenceUnit lookupPersistenceUnit(String puUri, String unitName) {
		PersistenceUnit pu = null;

		if (isPersistenceUnitDeclared()) {
			PersistenceUnits pus = getPersistenceUnits(puUri);
			if (pus != null) {
				pu = pus.getPersistenceUnit(unitName);
			}
			if (pu != null) {
				return pu;
			}
		}

		if (isPersistenceUnitDeclared()) {
			PersistenceUnits pus = getPersistenceUnits(puUri);
			if (pus != null) {
				pu = pus.getPersistenceUnit(unitName);
			}
		}

		return pu;
	}

	/**
	 * @see jeus.deploy.deployer.ModuleDeployer#getCurrentExtendedPersistenceContext(jeus.persistence.container.PersistenceUnit)
	 */
	@Override
	public EntityManager getCurrentExtendedPersistenceContext(PersistenceUnit pu) {
		// Delegated to EJBServerUtils; this deployer keeps no extended persistence context itself.
		return EJBServerUtils.getCurrentExtendedPersistenceContext(pu);
	}

	/**
	 * Modules are asked in table order and the first non-null JNDI name wins; null when no module
	 * knows the bean.
	 */
	@Override
	public String getManagedBeanJndiName(String managedBeanName) {
		Collection<ModuleDeployer> modules = moduleDeployerTable.values();
		for (Iterator iterator = modules.iterator(); iterator.hasNext();) {
			ModuleDeployer module = (ModuleDeployer) iterator.next();
			String jndiName = module.getManagedBeanJndiName(managedBeanName);
			if (jndiName != null) {
				return jndiName;
			}
		}
		return null;
	}

	/**
	 * @param earFileArchive     deploy unit
	 * @param classpathMap     classpath
	 * @param applicationTypeJaxb middle representation of application.xml
	 * @throws IOException
	 * @throws DeploymentException
	 */
	public static void putAppLibraries(FileArchive earFileArchive,
			HashMap<String, AbstractArchive> classpathMap,
			ApplicationType applicationTypeJaxb) throws IOException,
			DeploymentException {

		/**
		 * Put library APP-INF/classes first
		 */
		putAppLibraryDirectory(earFileArchive, classpathMap, APP_LIBRARY_CLASSES_PATH, false, null);

		/**
		 * Put jars of library APP-INF/lib
		 */
		putAppLibraryDirectory(earFileArchive, classpathMap, APP_LIBRARY_DIRECTORY_PATH, true, null);
		// Static counterpart of the classpath steps in deployEARExploded, without permissions; the
		// same library-directory rule applies, so "/mylib" becomes "mylib" and a blank value adds
		// nothing.
		String libDirPath = null;
		if (applicationTypeJaxb.isSetLibraryDirectory()) {
			libDirPath = (applicationTypeJaxb.getLibraryDirectory()).getValue();
		}
		if (libDirPath == null) {
			libDirPath = EARDeployer.DEFAULT_LIBRARY_DIRECTORY_PATH;
		} else {
			if (libDirPath.startsWith("/")) {
				libDirPath = libDirPath.substring(1);
			}
		}
		if (!libDirPath.trim().equals("")) {
			putAppLibraryDirectory(earFileArchive, classpathMap, libDirPath, true, null);
		}

	}

	/**
	 * @param archive
	 * @param classpathMap
	 * @param libDirPath
	 * @param includeJars
	 *            if true, jar files in the directory are added, otherwise
	 *            the directory itself is added
	 * @param pc
	 * @throws IOException
	 * @throws DeploymentException
	 */
	static void putAppLibraryDirectory(FileArchive archive,
			HashMap<String, AbstractArchive> classpathMap, String libDirPath,
			boolean includeJars, PermissionCollection pc) throws IOException,
			DeploymentException {
		// A missing directory adds nothing and is not an error.
		if (!archive.contains(libDirPath))
            return;

		FileArchive dirArchive = ((FileArchive) archive
				.getEmbeddedArchive(libDirPath));
		// Only regular files ending in ".jar" directly in the directory are added, each keyed by
		// its absolute archive uri; a jar that fails to open as a zip aborts with
		// DeploymentException.
		if (includeJars) {
			File dirFile = new File(dirArchive.getArchiveUri());
			File[] filesInLibDir = dirFile.listFiles();
			for (File fileInLibDir : filesInLibDir) {
				if (fileInLibDir.isFile()
						&& fileInLibDir.getName().endsWith(".jar")) {
					AbstractArchive libJarArchive = null;
					try {
						libJarArchive = JarArchiveFactory
								.openArchiveStatic(fileInLibDir.getAbsolutePath());
					} catch (ZipException ze) {
						throw new DeploymentException(
								ErrorMsgManager.getLocalizedString(
										JeusMessage_Deploy._187, libDirPath + File.separator
												+ fileInLibDir.getAbsolutePath()),
								ze);
					}
					if (System.getSecurityManager() != null) {
						libJarArchive.addPermissions(pc);
					}
					classpathMap.put(libJarArchive.getArchiveUri(), libJarArchive);
					// Manifest Class-Path entries that exist inside the library directory are
					// added recursively, resolved relative to that directory and skipped when
					// already present.
					Manifest manifest = libJarArchive.getManifest();
					if (manifest != null) {
						String absolutePath = dirArchive.getArchiveUri();
						Attributes attribs = manifest.getMainAttributes();
						String classPath = attribs.getValue(Attributes.Name.CLASS_PATH);
						if (classPath != null) {
							List<String> pathList = StringUtil
									.parseClasspathInManifest(classPath);
							for (String path : pathList) {
								if (dirArchive.contains(path)) {
									String referencedLibPath = absolutePath
											+ File.separator + path;
									if (!classpathMap.containsKey(referencedLibPath)) {
										recursiveAddPath(referencedLibPath, classpathMap,
												pc, true, null);
									}
								}
							}
						}
					}
				}
			}
		} else {
			if (System.getSecurityManager() != null) {
				dirArchive.addPermissions(pc);
			}
			// In directory form the entry is keyed by the relative path, e.g. "APP-INF/classes".
			classpathMap.put(libDirPath, dirArchive);
		}
	}

	/**
	 * Returns a copy, so callers cannot change the table through it.
	 */
	public List<ModuleDeployer> getAllModuleDeployers() {
		List<ModuleDeployer> modules = new ArrayList<ModuleDeployer>();
		modules.addAll(moduleDeployerTable.values());

		return modules;
	}

	/**
	 * EJB modules come in table order; a WAR contributes its embedded EJB deployer at the WAR's
	 * position when it has one.
	 */
	public List<EJBModuleDeployer> getEJBModuleDeployers() {
		List<EJBModuleDeployer> ejbModules = new ArrayList<EJBModuleDeployer>();
		for (ModuleDeployer module : moduleDeployerTable.values()) {
			if (module instanceof EJBModuleDeployer) {
				ejbModules.add((EJBModuleDeployer) module);
			} else if (JeusModuleType.WAR == module.getModuleType()) {
				EJBModuleDeployer ejbModule = (EJBModuleDeployer) module
						.getEmbeddedEJBModuleDeployer();
				if (ejbModule != null) {
					ejbModules.add(ejbModule);
				}
			}
		}
		return ejbModules;
	}



	/**
	 * @param archive
	 * @param outerArchive
	 * @param classpathMap
	 * @throws IOException
	 */
	public static void getClasspathArchives(AbstractArchive archive, AbstractArchive outerArchive,
			HashMap<String, AbstractArchive> classpathMap) throws IOException {
		// Entries found through the archive's manifest get that archive's own permission
		// collection.
		getClassPathLoaders(archive, outerArchive, classpathMap, archive.getPermissionCollection());
	}

	/**
	 * Web modules are filtered by module type, in table order.
	 */
	protected List<ModuleDeployer> getWebModuleDeployers() {
		List<ModuleDeployer> webModules = new ArrayList<ModuleDeployer>();
		for (ModuleDeployer module : moduleDeployerTable.values()) {
			if (JeusModuleType.WAR == module.getModuleType()) {
				webModules.add(module);
			}
		}
		return webModules;
	}

	private ApplicationType getApplicationInfo(
			AbstractArchive archive) throws JAXBException, IOException {
		ApplicationDeploymentDescriptorFile file = new ApplicationDeploymentDescriptorFile();
		// The second argument is true when the application is not in directory mode.
		ApplicationType applicationType = ApplicationTypeJaxbHelper.getApplicationInfo(archive, !isDirectoryModeApplication);
		// In CTS mode the parsed descriptor is written back into the archive; a failure there is
		// logged and does not stop deployment.
		if (JeusProperties.CTS_ENABLED) {
			try {
				file.serializeDescriptor(applicationType, archive);
			} catch (Exception ex) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(JeusMessage_Deploy._135_LEVEL,
						       JeusMessage_Deploy._135, ex);
				}
			}
		}
		return applicationType;
	}

	/**
	 * Returns the raw application.xml text, or an empty string when the archive has none.
	 */
	private String readApplicationDescriptor(AbstractArchive archive) throws IOException {
		ApplicationDeploymentDescriptorFile file = new ApplicationDeploymentDescriptorFile();
		if (file.existsDescriptorFile(archive)) {
			return file.getDescriptorString(archive);
		}
		return "";
	}

	/**
	 * Scans the EAR for CDI beans with the application loader, passing the EJB module roots; a
	 * null result means the EAR has no CDI archive and nothing more happens.
	 */
	private void processAnnotationOnCDIClass(ArchiveArrayClassLoader loader,List<EJBModuleDeployer> ejbModules) throws ValidationException {
		ArrayList<URI> ejbArchiveURIs = new ArrayList<URI>();
		for (EJBModuleDeployer ejbModule : ejbModules) {
			ejbArchiveURIs.add(ejbModule.getDeploymentRootArchive().getArchiveURI());
		}
		this.cdiArchiveInfo = CDIScanner.scanEar(deploymentRootArchive, loader, ejbArchiveURIs);
		if(cdiArchiveInfo == null) {
			return;
		}
		// Only bean classes selected against the naming environment's checked class list go
		// through the environment annotation processor.
		List<Class> classesToBeProcessed = CDIArchiveInfo.getClassesToBeProcessed(cdiArchiveInfo.getBeanClasses(), namingEnvironment.getCheckedClassList());
		for (Class cls : classesToBeProcessed) {
			ClassAnnotationReader reader = new ClassAnnotationReader(cls);
			reader.addAnnotationProcessor(this.envProcessor);

			reader.process(true);
		}
	}

	/**
	 * extracts module according to current deploy mode
	 */
	private void extractModule(ModuleDeployer moduleDeployer) throws IOException, JeusDeploymentException {
		// The module uri must exist in the EAR root; an archived module is extracted into the
		// module workspace in directory mode or into the module deployment root otherwise, and
		// directory modules or deployed images are left as they are.
		String moduleUri = moduleDeployer.getModuleUri();
		if (!deploymentRootArchive.contains(moduleUri)) {
			throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(
					JeusMessage_Deploy._188, moduleUri));
		}
		File moduleFile = deploymentRootArchive.getFile(moduleUri);

		if (isDirectoryModeApplication()) {
			// application.xml에 표기된 module uri가 파일인 경우
			if (isUseDeployedImage()) {
				// do nothing

			} else {
				if (!moduleFile.isDirectory()) {
					DeploymentAdministrator.extractArchivedApp(moduleFile.getAbsolutePath(),
							moduleDeployer.getWorkspaceArchive().getArchiveUri());
				}
			}
		} else {
			// deployment root가 배포본인 archive인 경우
			if (isUseDeployedImage()) {
				// do nothing

			} else {
				if (!moduleFile.isDirectory()) {
					DeploymentAdministrator.extractArchivedApp(moduleFile.getAbsolutePath(),
							moduleDeployer.getDeploymentRootArchive().getArchiveUri());
				}
			}
		}
	}

	// rearrange ModuleDeployer in moduleDeployerTable by module type
	private void rearrangeModuleOrder(
			List<ResourceAdapterModuleDeployer> resourceAdapterModuleDeployerList,
			List<EJBModuleDeployer> ejbModuleDeployerList, List<ModuleDeployer> webModuleDeployerList,
			List<AppClientModuleDeployer> clientModuleDeployerList) {

		// Builds a new table with resource adapters, then EJB, web and client modules, each group
		// in declaration order, and replaces the field with it.
		Map<String, ModuleDeployer> newModuleDeployerTable = new LinkedHashMap<String, ModuleDeployer>();

		// resource modules first
		for (ResourceAdapterModuleDeployer resourceAdapterModuleDeployer : resourceAdapterModuleDeployerList) {
			newModuleDeployerTable.put(resourceAdapterModuleDeployer.getModuleUri(),
					resourceAdapterModuleDeployer);
		}

		// ejb modules
		for (EJBModuleDeployer ejbModuleDeployer : ejbModuleDeployerList) {
			newModuleDeployerTable.put(ejbModuleDeployer.getModuleUri(), ejbModuleDeployer);
		}

		// web modules
		for (ModuleDeployer webModuleDeployer : webModuleDeployerList) {
			newModuleDeployerTable.put(webModuleDeployer.getModuleUri(), webModuleDeployer);
		}

		// appclient modules
		for (AppClientModuleDeployer appClientModuleDeployer : clientModuleDeployerList) {
			newModuleDeployerTable.put(appClientModuleDeployer.getModuleUri(),
					appClientModuleDeployer);
		}

		moduleDeployerTable.clear();
		moduleDeployerTable = newModuleDeployerTable;
	}

	/**
	 * scans persistence units of jars which are not modules,
	 * since such jars can have persistence.xml
	 */
	private void scanPersistenceUnits(FileArchive earArchive, String libDirPath,
			List<String> moduleList, HashMap<String, AbstractArchive> classpathMap) throws DeploymentException {
		// Registers persistence units from jars that are not modules: top-level EAR jars first,
		// then jars in the library directory.
		File earRoot = earArchive.getFile();

		/*
		 * EAR root always can have jars
		 */
		for (String entry : earRoot.list()) {
			if (entry.endsWith(".jar")) {
				boolean belongToModule = false;

				// A jar whose name equals a module uri is a module and is skipped.
				for (String moduleURI : moduleList) {
					if (entry.equals(moduleURI)) {
						belongToModule = true;
						break;
					}
				}

				if (belongToModule)
                    continue;

				AbstractArchive subArchive = null;

				try {
					subArchive = earArchive.getEmbeddedArchive(entry);
					Persistence puDescriptor = getPersistenceDescriptor(subArchive);
					if (puDescriptor != null) {
						if (logger.isLoggable(JeusMessage_JMX.JMX_133_LEVEL)) {
							logger.log(JeusMessage_JMX.JMX_133_LEVEL,
								       JeusMessage_JMX.JMX_133, entry);
						}
						addPersistenceUnits(entry, puDescriptor);

						// the archive stays open in the classpath
						classpathMap.put(entry, subArchive);

						// Nulling the reference keeps the jar open because it now lives in
						// classpathMap; jars without persistence units are closed in finally.
						subArchive = null;
					}
				} catch (ZipException ze) {
					throw new DeploymentException(ErrorMsgManager.getLocalizedString(
							JeusMessage_Deploy._189, entry), ze);
				} catch (IOException ex) {
					throw new DeploymentException(ex);
				} finally {
					try {
						if (subArchive != null) {
							subArchive.close();
							subArchive = null;
						}
					} catch (IOException ex) {
						// ignore
					}
				}
			}
		}

		// An empty library path, from a blank library-directory, skips this part.
		if (!libDirPath.isEmpty() && earArchive.contains(libDirPath)) {
			AbstractArchive libDirArchive = null;
			String entry = null;

			try {
				libDirArchive = earArchive.getEmbeddedArchive(libDirPath);
				for (Enumeration enumeration = libDirArchive.entries(); enumeration
						.hasMoreElements();) {
					entry = (String) enumeration.nextElement();

					if (entry.endsWith(".jar")) {
						AbstractArchive subArchive = libDirArchive.getEmbeddedArchive(entry);
						try {
							Persistence puDescriptor = getPersistenceDescriptor(subArchive);
							if (puDescriptor != null) {
								// Units are registered under the EAR-relative uri, e.g.
								// "lib/model.jar"; these jars are closed after scanning, since the
								// library directory jars were already put on the classpath.
								String uri = libDirPath + "/" + entry;
								if (logger.isLoggable(JeusMessage_JMX.JMX_133_LEVEL)) {
									logger.log(JeusMessage_JMX.JMX_133_LEVEL,
										       JeusMessage_JMX.JMX_133, uri);
								}
								addPersistenceUnits(uri, puDescriptor);
							}
						} finally {
							try {
								subArchive.close();
							} catch (IOException ex) {
								// ignore
							}
						}

					}
				}
			} catch (ZipException ze) {
				throw new DeploymentException(ErrorMsgManager.getLocalizedString(
						JeusMessage_Deploy._190, entry), ze);
			} catch (IOException ex) {
				throw new DeploymentException(ex);
			} finally {
				if (libDirArchive != null) {
					try {
						libDirArchive.close();
					} catch (IOException ex) {
						// ignore
					}
				}
			}
		}
	}

	/* setup NamingEnvironment, ApplicationNamingEnvManager, EnvironmentAnnotationProcessor */
	private void initNamingEnvironment() {
		// An existing environment is kept; a new manager and annotation processor are created
		// around it each time.
		if(namingEnvironment == null) {
			namingEnvironment = new NamingEnvironment();
		}
		appNamingEnvManager = new ApplicationNamingEnvManager(namingEnvironment);
		envProcessor = new EnvironmentAnnotationProcessor(namingEnvironment);
	}
	
	/**
	 * Copies the application.xml reference lists into one group and processes them with the
	 * application class loader, which must already be set, then adopts the processor's environment
	 * and creates a NamingEnvManager rooted at the application name.
	 */
	private void initJndiEnvRefsGroup(ApplicationType appType) throws InvalidDescriptorException {
		JndiEnvironmentRefsGroup envRefs = new JndiEnvironmentRefsGroup();
		envRefs.simpleEnvEntryList = appType.getEnvEntry();
		envRefs.ejbRefList = appType.getEjbRef();
		envRefs.ejbLocalRefList = appType.getEjbLocalRef();
		envRefs.serviceRefList = appType.getServiceRef();
		envRefs.resourceRefList = appType.getResourceRef();
		envRefs.resourceEnvRefList = appType.getResourceEnvRef();
		envRefs.messageDestinationRefList = appType.getMessageDestinationRef();
		envRefs.persistenceContextRefList = appType.getPersistenceContextRef();
		envRefs.persistenceUnitRefList = appType.getPersistenceUnitRef();
		envRefs.messageDestinationList = appType.getMessageDestination();
		envRefs.dataSourceList = appType.getDataSource();
		
		EnvironmentDescriptorProcessor envDescProcessor = new EnvironmentDescriptorProcessor(namingEnvironment, applicationClassLoader);
		envDescProcessor.process(envRefs);
		
		/* use the NamingEnvironment held by the processor after processing the descriptor */
		namingEnvironment = envDescProcessor.getNamingEnvironment();
		
		namingEnvManager = new NamingEnvManager();
		namingEnvManager.setEnvRoot(applicationName);
		namingEnvManager.setDefinedApplication(true);
		if(namingEnvironment != null) {
			namingEnvManager.setNamingEnvironment(namingEnvironment);
		}
	}
	
	/**
	 * Each message destination in the JEUS descriptor registers its ref name with its export name
	 * in the naming environment.
	 */
	private void processMessageDestination() {
		JndiRefType jndiRef = jeusApplicationDD.getMessageDestination();
		if(jndiRef != null) {
			List<JndiInfoType> jndiInfoList = jndiRef.getJndiInfo();
			for (JndiInfoType jndiInfo : jndiInfoList) {
				String jndiName = jndiInfo.getRefName();
				String exportName = jndiInfo.getExportName();
				namingEnvironment.addMessageDestination(jndiName, exportName);
			}
		}
	}


	/**
	 * The execution context marks the binding as EAR-level for this application; in CTS mode
	 * failures are printed instead of failing deployment, and the context is always popped.
	 */
	private void prepareJndiEnviroment() throws JeusDeploymentException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("jeus.jndi.app.name", applicationName);
		map.put("jeus.jndi.ear", true);
		ExecutionContext.push(map);

		try {
			initEnvironmentContext(jeusApplicationDD);
			bindAllEntries();
		} catch (Exception e) {
			if (JeusProperties.CTS_ENABLED) {
				e.printStackTrace();
			} else {
				throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(
						JeusMessage_Deploy._191), e);
			}
		} finally {
			ExecutionContext.pop();
		}
	}

	/**
	 * The mapping group collects the JEUS descriptor's environment mappings; the context keeps
	 * this deployer and the EAR root uri.
	 */
	private void initEnvironmentContext(jeus.xml.binding.jeusDD.ApplicationType appType) {
		JndiEnvironmentMappingGroup mapping = new JndiEnvironmentMappingGroup();

		mapping.setSimpleEnvMapping(appType.getEnv());
		mapping.setEjbRefMapping(appType.getEjbRef());
		mapping.setResRefMapping(appType.getResRef());
		mapping.setResEnvMapping(appType.getResEnvRef());
		mapping.setMessageDistinationRefMapping(appType.getMessageDestinationRef());
		mapping.setServiceRefMapping(appType.getServiceRef());
		mapping.setMessageDistinationMapping(appType.getMessageDestination());
		envContext = new EnvironmentContext(this, mapping);
		envContext.setRootArchiveUri(deploymentRootArchive.getArchiveUri());
	}

	/**
	 * Without a NamingEnvManager, which initJndiEnvRefsGroup creates, there is nothing to bind.
	 */
	private void bindAllEntries() throws NamingException, EnvironmentException {
		if (namingEnvManager == null)
            return;


		namingEnvManager.bindAllEntries(envContext);
	}

	/**
	 * Gathers the singleton containers of all EJB modules; with none the initializer is untouched
	 * and there is no conflict, otherwise a conflict means the singleton order disagrees with the
	 * module order.
	 */
	private boolean checkConflictModuleAndSingletonBeanInitOrder(List<EJBModuleDeployer> ejbModules) {
		boolean isConflicted = false;

		List<SingletonSessionContainer> allSingletonContainersInApp = new ArrayList<SingletonSessionContainer>();
		for (EJBModuleDeployer ejbModule : ejbModules) {
			List<SingletonSessionContainer> singletonContainers = ejbModule.getSingletonContainers();
			if (singletonContainers.size() > 0) {
				allSingletonContainersInApp.addAll(singletonContainers);
			}
		}

		if (allSingletonContainersInApp.size() > 0) {
			singletonInitializer.addSingletonContainers(allSingletonContainersInApp);
			isConflicted = !singletonInitializer.checkConflictWithModuleOrder(ejbModules);
		}

		return isConflicted;
	}

	/**
	 * EJB modules' CDI info is merged into the EAR's; the loader list starts with the application
	 * loader followed by each CDI web module's loader, and WAR infos are passed separately.
	 */
	private void startWeld() {		
		ArrayList<ClassLoader> cdiClassLoaders = new ArrayList<ClassLoader>();
		
		ArrayList<CDIArchiveInfo> ejbCdiArchiveInfos = new ArrayList<CDIArchiveInfo>();			
		for (EJBModuleDeployer ejbModule : getEJBModuleDeployers()) {
			if(ejbModule.isCDIApplication()) {
				ejbCdiArchiveInfos.add(ejbModule.getCDIArchiveInfo());							
			}
		}
		
		CDIArchiveInfo.merge(this.cdiArchiveInfo, ejbCdiArchiveInfos);
		
		cdiClassLoaders.add(this.applicationClassLoader);
		
		ArrayList<CDIArchiveInfo> warCdiArchiveInfos = new ArrayList<CDIArchiveInfo>();
		for (ModuleDeployer moduleDeployer : getWebModuleDeployers()) {
			if(moduleDeployer.isCDIApplication()) {
				warCdiArchiveInfos.add(moduleDeployer.getCDIArchiveInfo());	
				cdiClassLoaders.add(moduleDeployer.getClassLoader());
			}
		}

		weldBootstrap = WeldContainer.startWeld(cdiArchiveInfo, warCdiArchiveInfos, cdiClassLoaders,getEJBModuleDeployers(),getWebModuleDeployers());
	}
	
	/**
	 * @param archive
	 * @param outerArchive
	 * @param classpathMap
	 * @param pc
	 * @throws IOException
	 */
	private static void getClassPathLoaders(AbstractArchive archive, AbstractArchive outerArchive,
			HashMap<String, AbstractArchive> classpathMap, PermissionCollection pc) throws IOException {
		// Each Class-Path entry is tried against the outer archive first, then against the archive
		// itself, and logged when found in neither; already present keys are skipped.
		Manifest manifest = archive.getManifest();
		if (manifest != null) {
			String absolutePath = outerArchive.getArchiveUri();
			Attributes attribs = manifest.getMainAttributes();
			String classPath = attribs.getValue(Attributes.Name.CLASS_PATH);
			if (classPath != null) {
				List<String> pathList = StringUtil.parseClasspathInManifest(classPath);
				for(String path : pathList) {
					if (outerArchive.contains(path)) {
						String libName = absolutePath + File.separator + path;
						if (!classpathMap.containsKey(libName)) {
							String pathPrefix = null;
							// Falls back to '/' when File.separator is not found, so "lib/a.jar"
							// gives the prefix "lib" even on systems whose separator is not '/'.
							int index = path.lastIndexOf(File.separator);
							if (index == -1) {
								index = path.lastIndexOf('/');
							}
							if (index > -1) {
								pathPrefix = path.substring(0, index);
							}
							// Entries found relative to the outer archive are followed
							// recursively; those found inside the archive itself are added without
							// recursion.
							recursiveAddPath(libName, classpathMap, pc, true, pathPrefix);
						}
					} else if(archive.contains(path)) {
						String libName = archive.getArchiveUri() + File.separator + path;
						if (!classpathMap.containsKey(libName)) {
							recursiveAddPath(libName, classpathMap, pc, false, null);
						}
					} else {
						if (logger.isLoggable(JeusMessage_Deploy._26_LEVEL)) {
							logger.log(JeusMessage_Deploy._26_LEVEL,
								       JeusMessage_Deploy._26, classPath);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds one classpath entry by absolute path: a missing file or a non-jar file is logged and
	 * skipped, a directory opens as a file archive and a jar as a jar archive; a jar that fails to
	 * open is logged and skipped rather than failing deployment.
	 */
	private static void recursiveAddPath(String classPath,
			HashMap<String, AbstractArchive> classpathMap, PermissionCollection pc,
			boolean checkRecursive, String parentPath) throws IOException {
		if (classpathMap.containsKey(classPath))
            return;

		File classFile = new File(classPath);
		if (!classFile.exists()) {
			logger.log(JeusMessage_Deploy._23_LEVEL,
				   JeusMessage_Deploy._23, classPath);
			return;
		}

		AbstractArchive classArchive = null;
		boolean isDirectory = classFile.isDirectory();
		if(isDirectory) {
			classArchive = FileArchiveFactory.openArchiveStatic(classPath);
		} else {
			if (! classPath.endsWith(".jar")) {
				if (logger.isLoggable(JeusMessage_Deploy._25_LEVEL)) {
					logger.log(JeusMessage_Deploy._25_LEVEL,
						       JeusMessage_Deploy._25, classPath);
				}
				return;
			}
			try {
				classArchive = JarArchiveFactory.openArchiveStatic(classPath);
			} catch (ZipException ze) {
				if (logger.isLoggable(JeusMessage_Deploy._23_LEVEL)) {
					logger.log(JeusMessage_Deploy._23_LEVEL,
						   JeusMessage_Deploy._23, classPath);
				}
				if (classArchive != null) {
					try {
						classArchive.close();
					} catch (IOException ioe) {
						// ignore 
					}	
				}
				return;
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_Deploy._24_LEVEL)) {
					logger.log(JeusMessage_Deploy._24_LEVEL,
							JeusMessage_Deploy._24, classPath,e);
				}
				if (classArchive != null) {
					try {
						classArchive.close();
					} catch (IOException ioe) {
						// ignore 
					}	
				}
				return;
			}
		}

		// Permissions are attached only under a security manager, as everywhere else in this
		// class.
		if (System.getSecurityManager() != null) {
			classArchive.addPermissions(pc);
		}
		classpathMap.put(classPath, classArchive);

		// add the Class-Path entries of this archive, relative to its parent directory
		if (checkRecursive) {
			// The parent directory is cut at the later of '/' and File.separator, so
			// "/ear/lib/a.jar" gives "/ear/lib", and the added archive's own manifest entries are
			// resolved against it.
			int index1 = classPath.lastIndexOf('/');
			int index2 = classPath.lastIndexOf(File.separator);
			classPath = classPath.substring(0, index1 > index2 ? index1 : index2);
			getClassPathLoaders(classArchive, FileArchiveFactory.openArchiveStatic(classPath), classpathMap, pc);
		}
	}

	@Override
	public JeusModuleType getModuleType() {
		return JeusModuleType.EAR;
	}

	private String getModuleName(String moduleUri) {
		return moduleNameTable.get(moduleUri);
	}

	public ModuleDeployer getModuleDeployer(String moduleUri) {
		return moduleDeployerTable.get(moduleUri);
	}

	/**
	 * Returns the first module whose uri without extension equals the argument, so "ejbA" finds
	 * "ejbA.jar"; null when none matches.
	 */
	public ModuleDeployer getModuleDeployerWithoutExtension(String moduleUriWithoutExtension) {
		ModuleDeployer module = null;
		for (String moduleName : moduleDeployerTable.keySet()) {
			String moduleNameWithoutExtension = StringUtil.getNameWithoutExtension(moduleName);
			if (moduleNameWithoutExtension.equals(moduleUriWithoutExtension)) {
				module = moduleDeployerTable.get(moduleName);
				break;
			}
		}
		return module;
	}

	/**
	 * Returns the current table's live values view.
	 */
	public Collection<ModuleDeployer> getModuleDeployers() {
		return moduleDeployerTable.values();
	}

	@Override
	public ClassLoader getClassLoader() {
		return applicationClassLoader;
	}

	protected boolean isInitializeInOrder() {
		return initializeInOrder;
	}

	protected void setInitializeInOrder() {
		initializeInOrder = true;
	}

	protected boolean isSingletonInitialized() {
		return singletonInitializer.isInitialized();
	}

	public NamingEnvironment getAppNamingEnvironment() {
		return namingEnvironment;
	}

	/**
	 * Only acts when a representative MBean exists; it points the delegate at the given
	 * application MBean.
	 */
	@Override
	protected void changeRepresentativeMBeanReference(J2EEDeployedObjectMBean realMBeanRef) {
		if(representativeMBean != null) {
			((J2EEApplicationDelegate)representativeMBean).setRealMBeanReference((J2EEApplication)realMBeanRef);
		}
	}

	@Override
	protected void rollbackComponentRepresentativeMBeanReferences() {
		if(representativeMBean != null) {
			// set MBean references of modules and application back to this deployer's MBeans
			for (ModuleDeployer deployer : moduleDeployerTable.values()) {
				deployer.rollbackComponentRepresentativeMBeanReferences();
				deployer.changeRepresentativeMBeanReference(deployer.getJ2EEDeployedObject());
			}
			changeRepresentativeMBeanReference(getJ2EEDeployedObject());
		}
	}

	/**
	 * Adds to the base information each module's MBean name and a minimal description (name and
	 * type), both keyed by module name.
	 */
	public DeployedApplicationInformation createDeployedApplicationInformation(){

		//create application deployment description - parent
		DeployedApplicationInformation deployedAppInfo = super.createDeployedApplicationInformation();
		//set child mbean object names and deployment descriptions
		Map<String, ObjectName> childObjectNames = new HashMap<String, ObjectName>();

		for (ModuleDeployer moduleDeployer : getAllModuleDeployers()) {
			childObjectNames.put(moduleDeployer.getModuleName(), moduleDeployer.getJ2EEDeployedObject().getObjectName());
		}
		deployedAppInfo.setChildObjectNames(childObjectNames);

		Map<String, ApplicationDeploymentDescription> childDeploymentDescriptions = new HashMap<String, ApplicationDeploymentDescription>();
		for (ModuleDeployer moduleDeployer : getAllModuleDeployers()) {
			ApplicationDeploymentDescription deploymentDescription =  new ApplicationDeploymentDescription();
			deploymentDescription.setApplicationName(moduleDeployer.getModuleName());
			deploymentDescription.setApplicationType(moduleDeployer.getModuleType());

			childDeploymentDescriptions.put(moduleDeployer.getModuleName(), deploymentDescription);
		}
		deployedAppInfo.setChildDeploymentDescriptions(childDeploymentDescriptions);

		return deployedAppInfo;
	}

	@Override
	protected void createDeploymentPlanApplier(AbstractDeployer deployer) {
		this.deploymentPlanApplier = new EARDeploymentPlanApplier(deployer);
	}

	@Override
	public String getModuleName() {
		//application deployer has no module name
		return null;
	}

	/**
	 * Read-only view; the new deployer walks it in postStart to register the graceful undeployer
	 * with the old modules.
	 */
	public Collection<ModuleDeployer> getModuleDeployerTable() {
		return Collections.unmodifiableCollection(moduleDeployerTable.values());
	}

	private void prepareGracefulUndeployer() {
		// Captures the old application's undeployment timeout and the current security subject for
		// the undeployer that postStart schedules.
		earGracefulUndeployer = new EARGracefulUndeployerForRedeployment(this, applicationDeploymentDescription.getOldApplicationUndeploymentTimeout(), SecurityCommonService.getCurrentSubject());
	}


	public void setGracefulUndeployerWorkItem(WorkItem gracefulUndeployerWorkItem) {
		this.gracefulUndeployerWorkItem.set(gracefulUndeployerWorkItem);
	}

	/**
	 * Non-null only between distribute1 of a graceful redeployment and postStart.
	 */
	public GracefulUndeployer getGracefulUndeployer() {
		return earGracefulUndeployer;
	}
}
