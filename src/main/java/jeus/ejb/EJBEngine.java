/*
 * Runs the server's single EJB engine: it reads the EJB engine descriptor, schedules a recurring
 * passivation sweep over deployed and retiring modules, starts an active manager, a timer executor
 * and a bounded async thread pool, then registers an MBean and two domain configuration listeners.
 * Its lifecycle is guarded by a static atomic status: createEngine calls main, which checks the
 * license and calls startEngine; startEngine moves DOWN to STARTING, builds and initializes the
 * instance, and then sets RUNNING, or calls down on failure. down moves through STOPPING to DOWN
 * and clears the singleton. Deployment code records modules here, and static getContainer lookups
 * read them back through the singleton.
 */
package jeus.ejb;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.ejb.EJBContext;
import javax.ejb.TimerService;
import javax.management.InstanceAlreadyExistsException;
import javax.xml.bind.JAXBException;

import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.EJBModuleDeployerFactory;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.sessionmanager.DistributedSessionManagerDescriptor;
import jeus.ejb.container.AbstractContainer;
import jeus.ejb.ejbserver.ActiveManager;
import jeus.ejb.ejbserver.EJBServerException;
import jeus.ejb.management.EJBEngineInternal;
import jeus.ejb.timer.EJBTimerExecutor;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.security.base.SecurityCommonService;
import jeus.server.JeusEngine;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.config.ActiveManagementTypeObserver;
import jeus.server.config.EjbEngineTypeObserver;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.util.HostInfo;
import jeus.util.JeusRuntimeException;
import jeus.util.LeftTime;
import jeus.util.PooledExecutorFactory;
import jeus.util.Runner;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;
import jeus.util.ThreadPoolExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB12;
import jeus.util.message.JeusMessage_EJB8;
import jeus.util.message.JeusMessage_Server1;
import jeus.xml.binding.jeusDD.AsyncServiceType;
import jeus.xml.binding.jeusDD.EjbEngineType;

/**
 * All jobs related to EJB(s) in server side are processed by EJBEngine. When
 * server is booting, EJBEngine is created, and preparing processing client
 * request.
 *
 */
public class EJBEngine implements EJBContainer, JeusEngine {

    private static JeusLogger logger = EJBLoggers.getLogger("jeus.ejb.engine");
    /**
     * Set by both constructors' callers (the public constructor and startEngine) and cleared by
     * down, so it is null before start and after shutdown.
     */
    private static volatile EJBEngine server;
    private PassivationTask passivationTask;
    private EJBTimerExecutor timerExecutor;
    private ExecutorService asyncDispatchExecutor;

    /**
     * 300000 ms, five minutes; also passed as the timeout to the session manager configuration.
     */
    private static final long DEFAULT_PASSIVATION_TO = 300000L; //millis
    /**
     * Holds the default only until initialize replaces it with the async service access timeout.
     */
    private long asyncAccessTO = DEFAULT_PASSIVATION_TO;

    private boolean isUserLoggingOn = false;

    private EjbEngineTypeObserver ejbEngineTypeObserver;
    private ActiveManagementTypeObserver activeManagementTypeObserver;
    public static EJBEngine getDefaultEngine() {
        return server;
    }

    /**
     * Set by main when the license edition is neither BASEPLUS nor ENTERPRISE; it picks the
     * default session manager configuration.
     */
    private static boolean lightVersion;

    public static boolean isLightVersion() {
        return lightVersion;
    }

    /**
     * Registers itself as the default engine but sets no engine id or descriptor; the instance
     * that main builds later replaces it as the singleton.
     */
    public EJBEngine() {
        server = this;
    }

    /**
     * Fails fast unless an engine name and an EJB engine descriptor are both present, so every
     * later method can use runtimeEjbEngineType without a null check.
     */
    private EJBEngine(String _engineName) throws EJBServerException {
        if (_engineName == null) {
            throw new NullPointerException("The engine name is null.");
        }

        engineId = _engineName;
        runtimeEjbEngineType = JEUSConfigurationRoot.getInstance().getEJBEngineDescriptor();

        // NULL を許容できるか調べるには jeus-config.xsd を調べる
        if (runtimeEjbEngineType == null) {
            throw new EJBServerException(JeusMessageBundles.getMessage(JeusMessage_Server1._827));
        }

        try {
            // The address combines the JNDI URL host with the listen port plus 3, for example
            // listen port 9736 gives 9739; any failure here, including in the property set below,
            // is wrapped as an EJBServerException.
            String classftpUrl = HostInfo.composeServerAddress(EJBServerUtils.getJndiUrl(), JeusEnvironment.currentServerContext().getListenPort() + 3);
            System.setProperty("jeus.ejb.codebase", "jeuscftp://"+classftpUrl+"/JeusEJBApp/");
        } catch (Throwable exc) {
            throw new EJBServerException(JeusMessage_EJB8._5066, exc);
        }

        /* 
         * boot engine
         */
        logger.log(JeusMessage_EJB8._5067_LEVEL, JeusMessage_EJB8._5067);
    }

    /**
     * Starts the subsystems in a fixed order. If any step throws, startEngine calls down, and
     * shutdown only touches the fields that are non-null, so a partly built engine is still torn
     * down.
     */
    private void initialize() throws EJBServerException {
        /* 
         * passivation task scheduling
         */
        startPassivationTask();

        isUserLoggingOn = runtimeEjbEngineType.getEnableUserNotify();

        startActiveManager();

        timerExecutor = new EJBTimerExecutor(); 
        timerExecutor.init(runtimeEjbEngineType.getTimerService()); 
        AsyncServiceType asyncService = runtimeEjbEngineType.getAsyncService();

        // A descriptor without an async-service section stops initialization before any async pool
        // is created.
        if (asyncService == null) {
            throw new EJBServerException("Internal error"); //TODO message
        }
        int asyncThreadPoolMin = asyncService.getThreadMin();
        int asyncThreadPoolMax = asyncService.getThreadMax();

        // Only the maximum is validated; the minimum goes to the pool factory unchecked.
        if (asyncThreadPoolMax <= 0) {
            throw new EJBServerException("The thread maximum value of the async service must be greater than 0.");
        }
        // The access timeout is narrowed to int and then widened back into the long field.
        asyncAccessTO = asyncService.getAccessTimeout().intValue();

        // Uses an abort policy for tasks the pool rejects when it is saturated.
        asyncDispatchExecutor = PooledExecutorFactory.createThreadPoolExecutor("jeus.ejb.asyncpool", asyncThreadPoolMin, asyncThreadPoolMax, new ThreadPoolExecutor.AbortPolicy());

        try {
            // startEngine has already assigned server to this instance, so the engine registers
            // itself; a duplicate MBean name aborts startup.
            engineMo = EJBEngineInternal.createMBean(engineId, Server.getObjectName(), server);
        } catch (InstanceAlreadyExistsException e) {
            throw new EJBServerException("Creating the EJB engine MBean failed.", e);
        }

        // The observers are registered last; shutdown removes both of them.
        ejbEngineTypeObserver = new EjbEngineTypeObserver();
        ConfigurationManagerAgentService.addDomainListener(ejbEngineTypeObserver);
        activeManagementTypeObserver = new ActiveManagementTypeObserver();
        ConfigurationManagerAgentService.addDomainListener(activeManagementTypeObserver);
    }

    /**
     * Both the passivation task and the active manager read resolution from the descriptor when
     * they start, so storing it first and then restarting both applies the new period.
     */
    public void updateResolution(Long newResolution) throws EJBServerException {
        runtimeEjbEngineType.setResolution(newResolution);
        restartPassivationTask();
        restartActiveManager();
    }

    /** 
     * Restart passivation-task for updating its period.
     * @throws EJBServerException
     */
    public void restartPassivationTask() throws EJBServerException {
        // TODO is it OK to be thread safe?
        // no task exists when the resolution was not positive
        if (passivationTask != null) {
            // Cancelling the old task before scheduling a new one keeps two sweeps from running
            // side by side.
            passivationTask.cancel();
        }
        startPassivationTask();
    }

    /** 
     * Restart active-manager for updating its period.
     * @throws EJBServerException
     */
    public void restartActiveManager() throws EJBServerException {
        // TODO is it OK to be thread safe?
        activeManager.close();
        startActiveManager();
    }

    private void startPassivationTask() throws EJBServerException {
        // A resolution of zero or less disables passivation and only logs a message; after a
        // restart in that state the cancelled old task is left in the field.
        if (runtimeEjbEngineType.getResolution() > 0) {
            try {
                passivationTask = new PassivationTask();
                // The first run waits one resolution, and each later run waits one resolution
                // after the previous run ends. For example, with 60000 the sweep starts 60000
                // after scheduling and then repeats at that spacing.
                executor.scheduleWithFixedDelay(passivationTask, runtimeEjbEngineType.getResolution(), runtimeEjbEngineType.getResolution());
                logger.log(JeusMessage_EJB8._5060_LEVEL, JeusMessage_EJB8._5060);
            } catch (Throwable ex) {
                logger.log(JeusMessage_EJB8._5061_LEVEL, JeusMessage_EJB8._5061, ex);
                throw new EJBServerException(JeusMessage_EJB8._5061, ex);
            }
        } else {
            logger.log(JeusMessage_EJB12._9001_LEVEL, JeusMessage_EJB12._9001);
        }
    }

    private void startActiveManager() throws EJBServerException {
        try {
            // Each restart builds a fresh manager from the current active-management settings and
            // resolution; a failure during construction or start is logged and rethrown.
            activeManager = new ActiveManager(runtimeEjbEngineType.getActiveManagement().getMaxBlockedThread(), runtimeEjbEngineType.getActiveManagement().getMaxIdleTime(), runtimeEjbEngineType.getResolution(), runtimeEjbEngineType.getActiveManagement().getEmailNotify());
            activeManager.start();
            if (logger.isLoggable(JeusMessage_EJB8._5054_LEVEL))
                logger.logp(JeusMessage_EJB8._5054_LEVEL, "EJBServer", "<init>", JeusMessage_EJB8._5054);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_EJB8._5055_LEVEL))
                logger.logp(JeusMessage_EJB8._5055_LEVEL, "EJBServer", "<init>", JeusMessage_EJB8._5055, t);
            throw new EJBServerException(JeusMessage_EJB8._5055, t);
        }
    }

    /**
     * Each resource is released in its own try block, so a failure in one step does not skip the
     * rest. The order is the MBean, the active manager, the passivation task, the timer executor
     * and then the async pool, whose shutdownNow drops queued tasks. The work runs as the code
     * subject, with logout in the finally block.
     */
    private void shutdown() {
        logger.log(JeusMessage_EJB8._5177_LEVEL, JeusMessage_EJB8._5177);

        // Ensures that the following method body is executed as Code Subject.
        SecurityCommonService.loginCodeSubjectWithRuntimeException();
        try {

            // dispose server

            try {
                if (engineMo != null) {
                    engineMo.destroyMBean();
                }
            } catch (Throwable e) {
            }

            try {
                if (activeManager != null) {
                    activeManager.close();
                }
            } catch (Throwable e) {
            }

            try {
                if (passivationTask != null) {
                    passivationTask.cancel();
                }
            } catch (Throwable e) {
            }

            try {
                if (timerExecutor != null) {
                    timerExecutor.shutdown();
                }
            } catch (Throwable e) {
                logger.log(JeusMessage_EJB8._5208_LEVEL, JeusMessage_EJB8._5208, e);
            }

            try {
                if (asyncDispatchExecutor != null) {
                    asyncDispatchExecutor.shutdownNow();
                }
            } catch (Throwable e) {
                logger.log(JeusMessage_EJB8._5209_LEVEL, JeusMessage_EJB8._5209, e);
            }

            ConfigurationManagerAgentService.removeDomainListener(ejbEngineTypeObserver);
            ConfigurationManagerAgentService.removeDomainListener(activeManagementTypeObserver);

        } finally {
            SecurityCommonService.logoutWithRuntimeException();
        }

        logger.log(JeusMessage_EJB8._5183_LEVEL, JeusMessage_EJB8._5183);
    }

    public void cancerPassivationTask() {

    }

    /**
     * EJBエンジン全般に対する設定情報を含むオブジェクトを返す
     */
    public EjbEngineType getEjbEngineDescriptor() {
        return runtimeEjbEngineType;
    }

    /**
     * Marks the module as being deployed. Fails when the module is already
     * deployed (unless gracefully redeployed) or already being deployed.
     * @param module
     * @throws EJBDeploymentException
     */
    public void addDeployingModule(EJB3Module module)
            throws EJBDeploymentException {
        // Rules under the modules lock: an id that is already deployed is refused unless the
        // deployer carries graceful redeployment information, and an id that is already being
        // deployed is always refused. For example, redeploying module A gracefully while A is
        // deployed passes, but a second concurrent deploy of A fails.
        String moduleId = module.getModuleId();
        synchronized (modules) {
            if (modules.get(moduleId) != null) {
                if (module.getEJBModuleDeployer().getGracefulRedeploymentInformation() == null) {
                    throw new EJBDeploymentException(
                            JeusMessageBundles.getMessage(JeusMessage_EJB8._5078, moduleId));
                }
            }
            if (deploying.contains(moduleId)) {
                throw new EJBDeploymentException(
                        JeusMessageBundles.getMessage(JeusMessage_EJB8._5076, moduleId));
            }
            deploying.add(moduleId);
        }
    }

    /**
     * Uses the same lock as addDeployingModule, so the check and add there cannot interleave with
     * this removal.
     */
    public void removeDeployingModule(EJB3Module module) {
        String moduleName = module.getModuleId();
        synchronized (modules) {
            deploying.remove(moduleName);
        }
    }

    public void addDeployedModule(EJB3Module module) {
        synchronized (modules) {
            modules.put(module.getModuleId(), module);
        }
    }

    /**
     * The retiring list is a Vector and is not guarded by the modules lock; the passivation sweep
     * reads a copy of it.
     */
    public void addRetiringModule(EJB3Module module) {
        modulesRetiring.add(module);
    }

    public void removeRetiringModule(EJB3Module module) {
        modulesRetiring.remove(module);
    }

    public void removeDeployedModule(EJB3Module module) {
        synchronized (modules) {
            modules.remove(module.getModuleId());
        }
    }

    /**
     * Returns the ids of all deployed modules.
     */
    public List<String> getAllModules() {
        // Returns a snapshot copy taken without the lock, so a deploy or undeploy running at the
        // same time may or may not be reflected.
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(modules.keySet());
        return list;
    }

    /**
     * Throws when no engine is set; an unknown module id is logged and yields null rather than an
     * exception.
     */
    public static BeanContainer getContainer(String moduleId, String beanName) {
        EJBEngine engine = getDefaultEngine();
        if (engine == null)
            throw new IllegalStateException("The EJB engine is not available.");

        EJB3Module module = engine.modules.get(moduleId);
        if (module == null) { 
            logger.log(JeusMessage_EJB8._5077_LEVEL, JeusMessage_EJB8._5077, moduleId);
            return null;
        }
        return module.getBeanContainerList().get(beanName);
    }

    public static BeanContainer getContainer(String ejbId) {
        // Splits the EJB id into its module name and bean name, then delegates to the two-argument
        // lookup.
        String[] names = AbstractContainer.getModuleNameAndBeanNameFromEJBId(ejbId);
        return getContainer(names[0], names[1]);
    }

    /**
     * Starts a EJB engine.
     */
    public static void main(String[] args) throws EJBServerException {
        // Editions below standard cannot start the engine at all.
        if (!Runner.checkLicenseEdition(Runner.LIC_EDITION_STANDARD)) {
            throw new JeusRuntimeException(JeusMessage_EJB8._5195);
        }

        int edition = Runner.getLicenseEdition();
        if (edition != Runner.LIC_EDITION_BASEPLUS && edition != Runner.LIC_EDITION_ENTERPRISE) {
            lightVersion = true;
        }

        startEngine(args);
    }

    /**
     * For cleaning all managers and for prevent the resource leak.
     */
    public static void down() {
        // Calling this again after DOWN does nothing. Shutdown errors are printed and swallowed,
        // and DOWN is set in the finally block, so the status never stays at STOPPING. This also
        // runs when startEngine fails while the status is STARTING.
        Status currentStatus = status.get();
        if (currentStatus == Status.DOWN) {
            return;
        }
        try {
            status.set(Status.STOPPING);
            if (server != null) {
                try {
                    server.shutdown();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                server = null;
            }
        } finally {
            status.set(Status.DOWN);
        }
    }

    /**
     * Creates/initialize the {@link EJBEngine} object. If there are any error, this method tries to clean all resources.
     */
    private static void startEngine(String[] args) throws EJBServerException {
        // The plain check gives a clear error; the compareAndSet below settles a race with a
        // concurrent start or stop. If the compareAndSet loses, success stays false, so the
        // finally block still calls down.
        Status currentStatus = status.get();
        if (currentStatus != Status.DOWN) {
            throw new JeusRuntimeException("Could not start the EJB engine: Current status=" + currentStatus.name()); //TODO message
        }
        boolean success = false;
        try {
            if (!status.compareAndSet(Status.DOWN, Status.STARTING)) {
                return; // It must be dying.
            }
            // Ensures that the subsequent method body is executed as Code Subject.
            SecurityCommonService.loginCodeSubjectWithRuntimeException();
            try {
                // args[0] is the engine name; construction and initialize run together under the
                // code-subject login.
                server = new EJBEngine(args[0]);
                server.initialize();
            } finally {
                SecurityCommonService.logoutWithRuntimeException();
            }
            // Reached only if both construction and initialize completed without throwing.
            success = true;
        } finally {
            if (!success) {
                down();
            } else {
                status.set(Status.RUNNING);
            }
        }
    }

    /**
     * Status of the EJB engine.
     */
    public enum Status {
        /**
         * Normal path: DOWN, STARTING, RUNNING, STOPPING, DOWN; a failed start goes from STARTING
         * to STOPPING to DOWN.
         */
        DOWN, STARTING, RUNNING, STOPPING
    }

    /**
     * Status of the {@link EJBEngine} singleton object.
     */
    private static final AtomicReference<Status> status = new AtomicReference<Status>(Status.DOWN);

    public static Status getStatus() {
        return status.get();
    }

    public static boolean isRunning() {
        return (status.get() == Status.RUNNING);
    }

    public static boolean isDown() {
        return (status.get() == Status.DOWN);
    }

    public String getName() { 
        return engineId;
    }

    /**
     * Deployed modules are keyed by module id; deploying holds the ids that are mid-deploy, and
     * both are guarded by the modules lock in the deploy methods.
     */
    protected final ConcurrentHashMap<String, EJB3Module> modules = new ConcurrentHashMap<String, EJB3Module>();
    private final List<EJB3Module> modulesRetiring =  new Vector<EJB3Module>();
    protected final List<String> deploying = new Vector<String>();
    protected String engineId;
    private EjbEngineType runtimeEjbEngineType; // jeus.xml 내에서 읽어들인 설정정보가 저장되어있음

    /**
     * Shared scheduler on which the passivation task is placed with a fixed delay.
     */
    private final static ScheduledExecutor executor = ScheduledExecutor.getInstance();

    // sub system implementation objects
    private ActiveManager activeManager;
    private J2EEManagedObject engineMo;

    public boolean isUserLoggingOn() {
        return isUserLoggingOn;
    }

    /**
     * Sweeps deployed modules and then retiring ones, passing every module the same timestamp.
     */
    private class PassivationTask extends ScheduleTask {

        @Override
        public void run() {
            // check before passivation
            if (isDown()) {
                return;
            }
            try {
                // Copying the values lets deploys and undeploys change the map during the sweep
                // without affecting the loop.
                List<EJB3Module> list = new ArrayList<EJB3Module>(modules.values());
                long currentTimeStamp = System.currentTimeMillis();
                for (EJB3Module module : list) {
                    module.passivate(currentTimeStamp);
                }
                list = new ArrayList<EJB3Module>(modulesRetiring);
                for (EJB3Module module : list) {
                    module.passivate(currentTimeStamp);
                }
            } catch (Throwable ex) {
                if (logger.isLoggable(JeusMessage_EJB8._5194_LEVEL))
                    logger.log(JeusMessage_EJB8._5194_LEVEL, JeusMessage_EJB8._5194, ex);
            }
        }
    }

    public DistributedSessionManagerDescriptor getSessionManagerDescriptor() throws IOException, JAXBException {

        DistributedSessionManagerDescriptor sessionManagerDescriptor;

            // Light editions get the default manager configuration and other editions the full
            // one; both use the five-minute timeout, and stop-with-passivation is turned off in
            // both cases.
            if (lightVersion) {
                sessionManagerDescriptor = DistributedSessionManagerDescriptor.getJeusDefaultManagerConfig(engineId, DEFAULT_PASSIVATION_TO); 
            } else {
                sessionManagerDescriptor = DistributedSessionManagerDescriptor.getJeusManagerConfig(engineId, DEFAULT_PASSIVATION_TO); 
            }

            sessionManagerDescriptor.setStopWithPassivation(false);

        return sessionManagerDescriptor;
    }

    public EJBTimerExecutor getTimerExecutor() { 
        return timerExecutor;
    }

    public ActiveManager getActiveManager() {
        return activeManager;
    }

    public PassivationTask getPassivationTask() {
        return passivationTask;
    }

    public ExecutorService getAsyncDispatchExecutor() {
        return asyncDispatchExecutor;
    }

    public long getAsyncAccessTimeout() {
        return asyncAccessTO;
    }

    @Override
    public EJBContext getCurrentEJBContext() {
        return EJBServerUtils.getCurrentEJBContext();
    }

    @Override
    public TimerService getCurrentTimerService() {
        return EJBServerUtils.getCurrentTimerService();
    }

    @Override
    public void createEngine(List<String> args) throws Exception {
        // The deployer factory is installed only after main returns, so if engine start throws, no
        // EJB deployer factory is set.
        String[] argsAsArray = args.toArray(new String[args.size()]);
        main(argsAsArray);
        DeploymentAdministrator.getInstance().setEjbModuleDeployerFactory(new EJBModuleDeployerFactory());
    }

    @Override
    public void startEngine() throws Exception {
        // do nothing, Already started
    }

    @Override
    public void notifyServerShutdown() {
        // do nothing
    }

    @Override
    public void blockNewRequests() {
        // do nothing
    }

    @Override
    public long stopEngine(long shutdownTimeout) {

        // The engine only waits while the server is shutting down. A timeout of -1 waits with 0,
        // and 0 waits with Long.MAX_VALUE; both return the argument unchanged. Any other value
        // waits for the time LeftTime reports and returns what LeftTime.check reports afterwards,
        // so the caller can pass the rest on to later steps.
        if (Server.getInstance().getServerState().isShuttingDown()) {
            if (shutdownTimeout == -1) {
                Server.getInstance().waitUntilEjbRequestDone(0);
                return shutdownTimeout;
            } else if (shutdownTimeout == 0) {
                Server.getInstance().waitUntilEjbRequestDone(Long.MAX_VALUE);
                return shutdownTimeout;
            }

            LeftTime leftTime = new LeftTime(shutdownTimeout);
            Server.getInstance().waitUntilEjbRequestDone(leftTime.leftTime());
            return leftTime.check();
        }
        return shutdownTimeout;

    }

    @Override
    public void destroyEngine() {
        // Tears the engine down through the same idempotent static path used when startup fails.
        down();
    }
}
