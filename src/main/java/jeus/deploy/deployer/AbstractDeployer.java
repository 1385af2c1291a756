/*
 * Drives the lifecycle of one deployed application or module. initialize copies settings from an
 * ApplicationDeploymentDescription. Then distribute, start, stop and undistribute move an atomic
 * ApplicationState through INSTALLED, DISTRIBUTING, DISTRIBUTED, STARTING, RUNNING, STOPPING and
 * UNDISTRIBUTING, and each step rolls the state back when it throws. Concrete subclasses do the
 * real work in abstract hooks such as distribute1, preDistribute2, doStart, preStop and
 * undeployInternal, and this class wraps the lifecycle steps with a push and pop of its
 * DeploymentContext. It also manages the disk layout: a lazily computed generation directory,
 * whose stored DeployedApplicationInfo decides whether a previous deployed image can be reused,
 * and the deployment root and workspace that user-requested undistribution deletes. Persistence
 * units are registered per URI, loaded with the subclass class loader and closed on undeployment.
 */
package jeus.deploy.deployer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.container.ExecutionModule;
import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.deploy.ApplicationAlreadyStartedException;
import jeus.deploy.ApplicationAlreadyStoppedException;
import jeus.deploy.DeployedApplicationInfo;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.TargetModuleIDImpl;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.DeployedApplicationInformation;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.PersistenceDescriptorFile;
import jeus.deploy.plan.DeploymentPlanApplier;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.JMXUtility;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.DeploymentException;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEDeployedObjectMBean;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.persistence.container.PersistenceUnit;
import jeus.persistence.container.PersistenceUnitNotFoundException;
import jeus.persistence.container.PersistenceUnits;
import jeus.security.base.Domain;
import jeus.security.base.Policy;
import jeus.server.DomainContext;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.work.WorkItem;
import jeus.util.JeusRuntimeException;
import jeus.util.LeftTime;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusAppProperties;
import jeus.xml.binding.j2ee.Persistence;
import jeus.xml.binding.j2ee.ServiceRefType;
import jeus.xml.binding.jeusDD.ServiceClientType;

import org.jboss.weld.bootstrap.WeldBootstrap;

import static jeus.deploy.archivist.FileArchiveFactory.createArchiveStatic;
import static jeus.management.j2ee.DeploymentContext.currentContext;
import static jeus.server.JeusEnvironment.currentDomain;
import static jeus.server.JeusEnvironment.currentServerContext;
import static jeus.server.JeusEnvironment.getCurrentServerName;
import static jeus.util.ErrorMsgManager.getLocalizedString;
import static jeus.util.file.FileUtils.getExtractDirName;
import static jeus.util.file.FileUtils.makeFriendlyFileName;
import static jeus.util.message.JeusMessageBundles.getMessage;
import static jeus.util.message.JeusMessage_Deploy.*;

/**
 * start, stop, undistribute and shutdown are final, so subclasses change lifecycle behaviour only
 * through the hooks. Throughout the class, a module inside an EAR is told apart from a top-level
 * deployer by checking ModuleDeployer.getEARDeployer() for null.
 */
public abstract class AbstractDeployer implements ExecutionModule {
    /**
     * Shared by every deployer and cast to JeusLogger so that the message-code constants and their
     * levels can be logged directly.
     */
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

    /** A reference to the deployer's MEJB object. */
    protected J2EEDeployedObject j2EEDeployedObject;

    /**
     * Source of every setting copied in initialize. isSystemApp, makeWorkSpacePath and
     * createDeployedApplicationInformation also read it, so it must be set before those run.
     */
    protected ApplicationDeploymentDescription applicationDeploymentDescription;

    /**
     * Used as the directory name under the generated, deployed, downloaded and staging homes, and
     * in error messages.
     */
    protected String applicationID;

    /**
     * The disk location of archive for this module. This can be either a
     * directory or a file path.
     */
    protected String applicationPath;

    /**
     * The application type.
     */
    protected JeusModuleType applicationType;

    /**
     * The application or application module name (such as MyApp or MyApp/MyEJB
     * .jar).
     */
    protected String applicationName;

    /**
     * For an application module, whether this module uses isolated or shared
     * classloading.
     */
    protected ClassLoading classLoading;

    /**
     * If true, previously generated deployment artifacts are reused.
     */
    protected boolean fastDeploy;

    /**
     * Whether to keep generated classes.
     */
    protected boolean keepGenerated;

    /**
     * The name of the domain the application is contained in, such as
     * "jeusDomain"
     */
    protected String securityDomainName;

    /**
     * The directory that JEUS creates to hold the flattened, extracted
     * deployment root.
     */
    protected FileArchive deploymentRootArchive;

    /**
     * Decides what clearDeploymentRootAndWorkSpace removes: the workspace in directory mode,
     * otherwise the deployment root.
     */
    protected boolean isDirectoryModeApplication;

    /**
     * Deleted as a whole during cleanup when the application is in directory mode.
     */
    protected FileArchive workspaceArchive;

    /**
     * Cached by getGenerationDirectory on its first successful computation; it stays null while no
     * Server instance exists.
     */
    private File generationDirectory;

    /**
     * Created lazily by getGenerationDirectoryArchive or replaced through
     * setModuleGenerationDirectoryArchive; it remains null if creating the archive failed.
     */
    private FileArchive generationDirectoryArchive;

    /**
     * When it has a parent TargetModuleID, isEarAppNotUndeployed treats this deployer as a module
     * inside an EAR.
     */
    protected TargetModuleIDImpl targetModuleID;

    /**
     * Bound to this deployer at construction. The lifecycle methods push it for the duration of
     * each step, and it carries the user-request and application-changed flags set in this class.
     */
    protected DeploymentContext deploymentContext = new DeploymentContext(this);

    /**
     * The application classloader will be the root loader for all components in
     * this application.
     */
    protected ClassLoader applicationClassLoader;

    // j2ee Deployment Descriptor xml file
    private String j2EEDDString = "";
    // jeus Deployment Descriptor xml file of application.
    private String jeusDDString;

    // current deployment state of the application
    protected final AtomicReference<ApplicationState> state = new AtomicReference<>(ApplicationState.INSTALLED);

    // is true if this application has been undeployed
    private boolean isUndeployed;

    // is true if this application is deployed
    protected boolean isDeployed;

    // is true if this application is Server Boot Level
    protected boolean isBoot;

    /**
     * Set by checkGenerationDirectory when the stored image matches the current archive; when
     * true, updateAppInfoFile writes nothing.
     */
    private boolean useDeployedImage;

    // last modified time of the application file
    private long lastModifiedTime;

    // server Target List
    private List<String> serverTargetsInCluster = new ArrayList<>();

    /**
     * Holds the wrapper Policy built by setAppPolicy rather than the caller's instance.
     */
    protected Policy appPolicy;

    protected ApplicationNamingEnvManager appNamingEnvManager;

    /**
     * Keyed by persistence root URI as given to addPersistenceUnits. An empty map means no units
     * are declared, which makes unloadPersistenceUnits do nothing.
     */
    protected Map<String, PersistenceUnits> persistenceUnits = new HashMap<>();

    /**
     * A non-null value is what makes isCDIApplication return true.
     */
    public CDIArchiveInfo cdiArchiveInfo;

    /**
     * The Weld bootstrap used if the module is a CDI application. It is shut
     * down when the application stops.
     */
    protected WeldBootstrap weldBootstrap;

    // A unique name built from the application name and application index
    String internalUniqueName;

    // information regarding undeployment / redeployment
    protected GracefulRedeploymentInformation gracefulRedeploymentInformation;

    // representative MBean, destroyed on normal undeployment
    protected J2EEManagedObjectSupport representativeMBean;

    /**
     * Built by the subclass in createDeploymentPlanApplier, the last step of initialize.
     */
    protected DeploymentPlanApplier deploymentPlanApplier;

    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    public AbstractDeployer(J2EEDeployedObject j2EEDeployedObject) {
        // The description, name, directories and redeployment information stay unset until
        // initialize runs.
        this.j2EEDeployedObject = j2EEDeployedObject;
    }

    // ------------------------------------------------------------------------
    // UTILITY: Save deployment information
    // ------------------------------------------------------------------------

    public void initialize(ApplicationDeploymentDescription applicationDeploymentDescription, GracefulRedeploymentInformation redeployInformation) throws JeusDeploymentException {
        // The order of these assignments matters: makeInternalUniqueName reads applicationName and
        // the redeployment information, and the subclass hooks at the end read the fields set
        // here.
        this.applicationDeploymentDescription = applicationDeploymentDescription;
        this.applicationID = applicationDeploymentDescription.getApplicationId();
        this.applicationPath = applicationDeploymentDescription.getApplicationPath();
        this.applicationType = applicationDeploymentDescription.getApplicationType();
        this.applicationName = applicationDeploymentDescription.getApplicationName();
        this.fastDeploy = applicationDeploymentDescription.isFastDeploy();
        this.keepGenerated = applicationDeploymentDescription.isKeepGenerated();
        this.securityDomainName = applicationDeploymentDescription.getSecurityDomainName();
        // A description without a security domain falls back to the default application domain.
        if (this.securityDomainName == null) {
            this.securityDomainName = Domain.DEFAULT_APPLICATION_DOMAIN_NAME;
        }
        this.isDirectoryModeApplication = applicationDeploymentDescription.isDirectoryMode();
        this.gracefulRedeploymentInformation = redeployInformation;
        // An embedded deployed object uses isolated class loading regardless of what the
        // description says.
        if (j2EEDeployedObject.isEmbedded()) {
            classLoading = ClassLoading.ISOLATED;
        } else {
            this.classLoading = applicationDeploymentDescription.getClassLoading();
        }
        // redeployInformation must be non-null by this point, because makeInternalUniqueName
        // dereferences it.
        makeInternalUniqueName();
        // Subclass hook that runs after every field above is filled.
        createDeploymentRootAndWorkspace();
        createDeploymentPlanApplier(this);
    }

    /**
     * Runs both distribution phases under this deployer's context. On any exception the state goes
     * back from DISTRIBUTING to INSTALLED and the exception is rethrown, and the context is popped
     * in every case.
     */
    public void distribute() throws Exception {
        pushDeploymentContext();
        try {
            // compareAndSet moves only from INSTALLED. Called in any other state, the phases still
            // run, but this move and the final move to DISTRIBUTED leave the state unchanged.
            state.compareAndSet(ApplicationState.INSTALLED, ApplicationState.DISTRIBUTING);
            distribute1();
            distribute2();
            state.compareAndSet(ApplicationState.DISTRIBUTING, ApplicationState.DISTRIBUTED);
        } catch (Exception e) {
            state.compareAndSet(ApplicationState.DISTRIBUTING, ApplicationState.INSTALLED);
            throw e;
        } finally {
            popDeploymentContext();
        }
    }

    /**
     * First distribution phase, implemented by each subclass.
     */
    public abstract void distribute1() throws JeusDeploymentException;

    /**
     * Second phase for this deployer alone; distribute2Recursive is the variant that also restarts
     * stopped or failed children.
     */
    public void distribute2() throws Exception {
        preDistribute2();
        postDistribute2();
    }

    /**
     * This method is called when current server needs to distribute2 all children recursively.
     */
    public void distribute2Recursive() throws Exception {
        // MEJB connection used to read each child's JSR-77 state attribute and to invoke
        // operations on the child.
        MBeanServerConnection mejbUtility = J2EEManagedObject.getMEJBUtility();
        // Children are restarted between the two hooks. preDistribute2 finishes before any
        // startRecursive call, and postDistribute2 runs only after every such invocation returns.
        preDistribute2();

        // Children in any state other than STOPPED or FAILED are left as they are.
        ObjectName[] objectNames = j2EEDeployedObject.getStateManageableChildren();
        for (ObjectName j2eeSrvMoMBean : objectNames) {
            int serverState = (Integer) mejbUtility.getAttribute(j2eeSrvMoMBean, "state");
            // 3: STOPPED, 4: FAILED (JSR-77 state values)
            if (serverState == 3 ||
                    serverState == 4) {
                mejbUtility.invoke(j2eeSrvMoMBean, "startRecursive", J2EEDeployedObject.getDummyParam(), J2EEDeployedObject.getDummySignature());
            }
        }
        postDistribute2();
    }

    protected abstract void preDistribute2() throws Exception;

    protected abstract void postDistribute2() throws Exception;

    /**
     * The state is checked first: a running application gets ApplicationAlreadyStartedException,
     * and any state other than DISTRIBUTED gets a generic deployment exception.
     */
    public final void start() throws Exception {
        ApplicationState currentState = state.get();
        if (currentState == ApplicationState.RUNNING) {
            throw new ApplicationAlreadyStartedException(getMessage(_97, applicationID, currentState));
        } else if (currentState != ApplicationState.DISTRIBUTED) {
            throw new JeusDeploymentException(getLocalizedString(_161, currentState));
        }

        // This compareAndSet closes the gap after the check: if another thread changed the state
        // in between, this call fails with an exception instead of starting a second time.
        if (state.compareAndSet(ApplicationState.DISTRIBUTED, ApplicationState.STARTING)) {
            pushDeploymentContext();
            try {
                preStart();
                doStart();
                // RUNNING is set before postStart, so an exception from postStart leaves the state
                // RUNNING, because the rollback below only matches STARTING.
                state.compareAndSet(ApplicationState.STARTING, ApplicationState.RUNNING);
                postStart();
            } catch (Exception e) {
                state.compareAndSet(ApplicationState.STARTING, ApplicationState.DISTRIBUTED);
                throw e;
            } finally {
                popDeploymentContext();
            }
        } else {
            throw new JeusDeploymentException(getLocalizedString(_162, getApplicationID()));
        }
    }

    /**
     * Empty hooks around doStart that subclasses may override; preStart runs in the STARTING state
     * and postStart in RUNNING.
     */
    protected void preStart() {
    }

    protected void postStart() {
    }

    /**
     * Performs the actual start and, unlike the other hooks, declares no checked exceptions.
     */
    protected abstract void doStart();

    /**
     * Only RUNNING or RETIRING can be stopped; DISTRIBUTED means already stopped and throws
     * ApplicationAlreadyStoppedException.
     */
    public final void stop() throws Exception {
        ApplicationState currentState = state.get();
        if (currentState == ApplicationState.DISTRIBUTED) {
            throw new ApplicationAlreadyStoppedException(getLocalizedString(_163));
        } else if (currentState != ApplicationState.RUNNING && currentState != ApplicationState.RETIRING) {
            throw new JeusDeploymentException(getLocalizedString(_161, currentState));
        }

        // Either source state may move to STOPPING. The state read above is kept so that a failure
        // restores exactly that state; for example, RETIRING goes back to RETIRING, not RUNNING.
        if (state.compareAndSet(ApplicationState.RUNNING, ApplicationState.STOPPING) ||
                state.compareAndSet(ApplicationState.RETIRING, ApplicationState.STOPPING)) {

            pushDeploymentContext();
            try {
                preStop();
                postStop();
                // The Weld container is shut down after both stop hooks, so it is still up while
                // they run; an exception in either hook skips the shutdown.
                if (weldBootstrap != null) {
                    weldBootstrap.shutdown();
                }
                state.compareAndSet(ApplicationState.STOPPING, ApplicationState.DISTRIBUTED);
            } catch (Exception e) {
                state.compareAndSet(ApplicationState.STOPPING, currentState);
                throw e;
            } finally {
                popDeploymentContext();
            }
        } else {
            throw new JeusDeploymentException(getLocalizedString(_164, getApplicationID()));
        }
    }

    protected abstract void preStop() throws Exception;

    protected abstract void postStop() throws Exception;

    /**
     * Uses the configured default graceful undeployment timeout, in seconds.
     */
    public final void undistribute() throws Exception {
        undistribute(JeusAppProperties.DEFAULT_GRACEFUL_UNDEPLOYMENT_TIMEOUT);
    }

    /**
     * User-triggered undistribution. checkDeploy(false) refuses system applications, and when it
     * reports there is nothing to undeploy this method returns quietly.
     */
    public final void undistribute(int gracefulTimeSec) throws Exception {
        if (checkDeploy(false)) return;
        doUndistribute(true, gracefulTimeSec);
    }

    /**
     * Server-shutdown path: forced, so system applications are removed too, and userRequest is
     * false, which skips the deletion of deployed images and downloaded files.
     */
    public final void shutdown() throws Exception {
        if (checkDeploy(true)) return;
        doUndistribute(false, JeusAppProperties.DEFAULT_GRACEFUL_UNDEPLOYMENT_TIMEOUT);
    }

    public final void shutdown(int shutdownTimeout) throws Exception {
        if (checkDeploy(true)) return;
        doUndistribute(false, shutdownTimeout);
    }

    public void doUndistribute(boolean userRequest, int gracefulTimeSec, boolean restart) throws Exception {
        doUndistribute(userRequest, gracefulTimeSec);
    }

    /**
     * Records whether the user asked for the removal, then reads the embeddable EJB container flag
     * from the context; a missing entry counts as false.
     */
    public void doUndistribute(boolean userRequest, int gracefulTimeSec) throws Exception {
        deploymentContext.setUndeploymentByUserRequest(userRequest);
        boolean isEjbEmbedContainerMode = false;
        Object data = deploymentContext.getContextData("EmbeddableEJBContainerMode");
        if (data != null) {
            isEjbEmbedContainerMode = (Boolean) data;
        }

        pushDeploymentContext();
        try {
            // Only DISTRIBUTED moves to UNDISTRIBUTING. Started from any other state, such as
            // RUNNING, the state is left as it was, and the later move to INSTALLED does not
            // match.
            state.compareAndSet(ApplicationState.DISTRIBUTED, ApplicationState.UNDISTRIBUTING);
            // Throws if the parent EAR is still deployed, before any notification is sent or
            // resource touched; otherwise it marks this deployer undeployed.
            prepareUndeploy();
            try {
                if (!isEjbEmbedContainerMode) {
                    // The preundeploy notification is sent by the server MBean, while the
                    // postundeploy notification below comes from this application's own managed
                    // object.
                    Server.getMBeanInstance().sendNotification("jeus.deploy.preundeploy", "preundeploy", j2EEDeployedObject.getObjectName());
                }

                // Persistence units are closed and data sources destroyed before undeployInternal
                // runs, whatever its outcome.
                unloadPersistenceUnits();
                destroyDataSources();

                // GracefulTimeout is specified in seconds. So we need to convert it to millis.
                long gracefulTimeMillis = gracefulTimeSec * 1000;
                // Worked values: 30 seconds gives 30000 ms, 0 gives 0, and -5 is replaced by 1000
                // ms.
                if (gracefulTimeSec < 0) {
                    /* A negative timeout is treated as one second */
                    gracefulTimeMillis = 1000;
                }

                // Only a top-level deployer (an EAR, or a module with no owning EAR) passes the
                // value through LeftTime.getInfiniteLeftTimeIfLeftTimeIsZero; a module inside an
                // EAR keeps the raw millisecond value.
                if ((this instanceof EARDeployer) || ((ModuleDeployer) this).getEARDeployer() == null) {
                    gracefulTimeMillis = LeftTime.getInfiniteLeftTimeIfLeftTimeIsZero(gracefulTimeMillis).leftTime();
                }

                // The subclass does the actual removal, with the time budget in milliseconds.
                undeployInternal(gracefulTimeMillis);

                state.compareAndSet(ApplicationState.UNDISTRIBUTING, ApplicationState.INSTALLED);
            } finally {
                // This finally block runs even when undeployInternal throws. Outside embeddable
                // EJB mode, the postundeploy notification is sent and the MBeans are destroyed on
                // both success and failure.
                if (!isEjbEmbedContainerMode) {
                    j2EEDeployedObject.sendNotification("jeus.deploy.postundeploy", "postundeploy", j2EEDeployedObject.getObjectName());

                    // once the undeploy is complete, we can destroy the MBeans
                    j2EEDeployedObject.destroyMBean();
                    // The representative MBean is destroyed only when the deployment context
                    // reports a normal undeployment.
                    if (representativeMBean != null && deploymentContext.isNormalUndeployment()) {
                        representativeMBean.destroyMBean();
                    }
                }
            }

            // clean up the deployed image
            if (JeusAppProperties.CLEANUP_DEPLOYED_IMAGE && !isEjbEmbedContainerMode && userRequest) {
                // Files are deleted only when the cleanup property is on, outside embeddable EJB
                // mode, and for a user request, so server shutdown leaves the images in place.
                clearGenerationAndApplicationRootDirectory();

                // also need to remove useless empty directory.
                File applicationIDDirectoryInGeneratedHome = new File(Server.getInstance().getGeneratedDirHome().getArchiveUri(), applicationID);
                // listFiles returns null when the path is not a directory or cannot be read. Only
                // an existing, empty applicationID directory is removed; one that still holds
                // other entries stays.
                File[] files = applicationIDDirectoryInGeneratedHome.listFiles();
                if (files != null && files.length == 0) {
                    applicationIDDirectoryInGeneratedHome.delete();
                }

                // also need to remove useless empty directory.
                File applicationIDDirectoryInDeploymentHome = new File(currentServerContext().getDeployedDirPath(), applicationID);
                files = applicationIDDirectoryInDeploymentHome.listFiles();
                if (files != null && files.length == 0) {
                    applicationIDDirectoryInDeploymentHome.delete();
                }

                // delete the downloaded application files
                boolean deleteDownloadedFile = false;

                // Downloaded copies are removed only for a top-level deployer; a module inside an
                // EAR skips this step.
                if (this instanceof ModuleDeployer) {
                    ModuleDeployer module = (ModuleDeployer) this;
                    if (module.getEARDeployer() == null) {
                        deleteDownloadedFile = true;
                    }
                } else {
                    deleteDownloadedFile = true;
                }

                if (deleteDownloadedFile) {
                    DomainContext domainContext = currentDomain();
                    // Both paths are the domain's download or staging home with applicationID
                    // appended, for example <downloaded home>/shop for applicationID shop.
                    String downloadedAppDirPath = domainContext.getDownloadedAppDirName() + File.separator + applicationID;
                    String downloadedStagingDirPath = domainContext.getDownloadedStagingDirName() + File.separator + applicationID;
                    File downloadedAppDir = new File(downloadedAppDirPath);
                    File downloadedStagingDir = new File(downloadedStagingDirPath);
                    if (downloadedAppDir.exists()) {
                        try {
                            // deleteDirectoryRecursively returns the files it could not delete.
                            // Each is retried once and the ones that still fail are logged. All of
                            // this happens only when that level is loggable, so with logging off
                            // the retry is skipped too.
                            List<File> remainedFiles = FileUtils.deleteDirectoryRecursively(downloadedAppDir);
                            if (!remainedFiles.isEmpty() && logger.isLoggable(_229_LEVEL)) {
                                StringBuilder builder = new StringBuilder();
                                for (File file : remainedFiles) {
                                    if (!file.delete()) {
                                        builder.append(file.getAbsolutePath()).append('\n');
                                    }
                                }

                                logger.log(_229_LEVEL, _229, builder);
                            }
                        } catch (IOException ignored) {
                            // A failure here is printed and does not stop undistribution.
                            ignored.printStackTrace();
                        }
                    }

                    if (downloadedStagingDir.exists()) {
                        try {
                            // Same retry-and-log handling as for the downloaded application
                            // directory.
                            List<File> remainedFiles = FileUtils.deleteDirectoryRecursively(downloadedStagingDir);
                            if (!remainedFiles.isEmpty() && logger.isLoggable(_230_LEVEL)) {
                                StringBuilder builder = new StringBuilder();
                                for (File file : remainedFiles) {
                                    if (!file.delete()) {
                                        builder.append(file.getAbsolutePath()).append('\n');
                                    }
                                }

                                logger.log(_230_LEVEL, _230, builder);
                            }
                        } catch (IOException ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the steps above returns the state from UNDISTRIBUTING to DISTRIBUTED
            // before the exception is rethrown.
            state.compareAndSet(ApplicationState.UNDISTRIBUTING, ApplicationState.DISTRIBUTED);
            throw e;
        } finally {
            popDeploymentContext();
        }
    }

    /**
     *
     * @param gracefulTimeMillis millisecond value
     * @throws Exception
     */
    protected abstract void undeployInternal(long gracefulTimeMillis) throws Exception;

    /**
     * Returns true when the caller should do nothing more. That happens for an embedded deployed
     * object, and for a deployer that was never deployed, which is first marked undeployed and has
     * its MBeans destroyed. It throws for a system application unless forced, and for a deployer
     * already undeployed, so a second undistribute fails.
     */
    protected boolean checkDeploy(boolean forced) throws DeploymentException {
        if (j2EEDeployedObject.isEmbedded()) {
            return true;
        }
        if (isSystemApp() && !forced) {
            throw new DeploymentException(getMessage(_122, applicationID));
        }
        if (isUndeployed) {
            throw new DeploymentException(getMessage(_122, applicationID));
        }
        if (!isDeployed) {
            isUndeployed = true;
            j2EEDeployedObject.destroyMBean();
            if (representativeMBean != null && deploymentContext.isNormalUndeployment()) {
                representativeMBean.destroyMBean();
            }
            return true;
        }
        return false;
    }

    /**
     * Checks to see if this application can be undeployed.
     */
    private void prepareUndeploy() {
        // If this is a module for an application, then check to see that
        // the EAR Deployer is not undeployed
        if (isEarAppNotUndeployed()) {
            // Reached only for a module whose parent EAR reports Undeployed as false; the parent's
            // name for the error message is read from the name key of its module ID.
            TargetModuleID parentModuleID = getTargetModuleID().getParentTargetModuleID();
            // Stays the reported name when the module ID is not a valid ObjectName.
            String name = "unknown";

            try {
                name = new ObjectName(parentModuleID.getModuleID()).getKeyProperty("name");
            } catch (MalformedObjectNameException e) {
                e.printStackTrace();
            }

            throw new JeusRuntimeException(getLocalizedString(_165, name));
        }

        // Set before the subclass undeploys, so checkDeploy rejects any later undeploy call.
        isUndeployed = true;
    }

    /**
     * Closes all of the DataSources that were created for this Application.
     */
    protected void destroyDataSources() {
        // Works on the current deployment context, which is this deployer's own while
        // doUndistribute has it pushed.
        currentContext().destroyAllDataSources();
    }

    protected void unloadPersistenceUnits() {
        // Does nothing when no unit was registered; otherwise each PersistenceUnits is closed in
        // the map's iteration order.
        if (isPersistenceUnitDeclared()) {
            if (logger.isLoggable(_107_LEVEL)) {
                logger.log(_107_LEVEL, _107);
            }
            // Call close method on PersistenceUnits.
            for (PersistenceUnits pu : getAllPersistenceUnits()) {
                pu.close();
            }
        }
    }

    /*
     * this method will delete generation directory & deployment_root directory.
     * We need to check whether this module is in the application
     * and do not delete any files it does not need.
     */
    protected void clearGenerationAndApplicationRootDirectory() {
        // A module inside an EAR keeps its directories, because its generation directory lies
        // under the EAR's; only top-level deployers delete.
        if (this instanceof ModuleDeployer) {
            ModuleDeployer module = (ModuleDeployer) this;
            if (module.getEARDeployer() == null) {
                clearGenerationDirectory();
                clearDeploymentRootAndWorkSpace();
            }
        } else {
            clearGenerationDirectory();
            clearDeploymentRootAndWorkSpace();
        }
    }

    public void clearGenerationDirectory() {
        // Get the generated directory and print it out.
        File toBeDeleted = null;
        toBeDeleted = getGenerationDirectory();
        if (logger.isLoggable(_108_LEVEL)) {
            logger.log(_108_LEVEL, _108, toBeDeleted);
        }

        // A missing directory is only logged, and an IOException during deletion is logged with
        // the path but not rethrown.
        if (toBeDeleted.exists()) {
            try {
                // Unlike the download cleanup, files left behind here are listed without a retry.
                List<File> remainedFiles = FileUtils.deleteDirectoryRecursively(toBeDeleted);
                if (!remainedFiles.isEmpty() && logger.isLoggable(_48_LEVEL)) {
                    StringBuilder builder = new StringBuilder();
                    for (File file : remainedFiles) {
                        builder.append(file.getAbsolutePath()).append('\n');
                    }

                    logger.log(_48_LEVEL, _48, builder.toString());
                }
            } catch (IOException e) {
                logger.log(_49_LEVEL, _49, toBeDeleted, e);
            }
        } else {
            if (logger.isLoggable(_109_LEVEL)) {
                logger.log(_109_LEVEL, _109, toBeDeleted);
            }
        }
    }

    private void clearDeploymentRootAndWorkSpace() {
        // Get the deployment deploymentRootArchive and print it out.
        String toBeDeleted = null;

        // Remove deployment root directory.
        try {
            // Directory-mode applications delete their workspace. Packaged ones delete the
            // extracted deployment root, or the parent of that root when graceful redeployment is
            // supported.
            if (isDirectoryModeApplication()) {
                toBeDeleted = getWorkspaceArchive().getArchiveUri();
                if (logger.isLoggable(_126_LEVEL)) {
                    logger.log(_126_LEVEL, _126, toBeDeleted);
                }
            } else {
                if (gracefulRedeploymentInformation.isGracefulRedeploymentSupported()) {
                    toBeDeleted = getDeploymentRootArchive().getParentArchive().getArchiveUri();
                } else {
                    toBeDeleted = getDeploymentRootArchive().getArchiveUri();
                }
                if (logger.isLoggable(_111_LEVEL)) {
                    logger.log(_111_LEVEL, _111, toBeDeleted);
                }
            }

            try {
                List<File> remainedFiles = FileUtils.deleteDirectoryRecursively(toBeDeleted);
                if (!remainedFiles.isEmpty() && logger.isLoggable(_48_LEVEL)) {
                    StringBuilder builder = new StringBuilder();
                    for (File file : remainedFiles) {
                        builder.append(file.getAbsolutePath()).append('\n');
                    }

                    logger.log(_48_LEVEL, _48, builder.toString());
                }
            } catch (IOException e) {
                // A FileNotFoundException goes to the outer catch, which logs it under a separate
                // message; any other IOException is logged here with the path.
                if (e instanceof FileNotFoundException) {
                    throw e;
                }

                logger.log(_49_LEVEL, _49, toBeDeleted, e);
            }
        } catch (IOException ioe) {
            if (logger.isLoggable(_112_LEVEL)) {
                logger.log(_112_LEVEL, _112, toBeDeleted);
            }
        }
    }

    /**
     * We get generation directory
     *
     * @return generation directory
     */
    public File getGenerationDirectory() {
        // Computed once and cached. While no Server instance exists it stays null, and the next
        // call tries again.
        if (generationDirectory == null) {
            if (this instanceof ModuleDeployer) {
                ModuleDeployer thisModule = (ModuleDeployer) this;
                EARDeployer app = thisModule.getEARDeployer();
                if (app != null) {
                    // A module inside an EAR uses a subdirectory of the EAR's generation
                    // directory, named from its module URI through getExtractDirName.
                    String moduleDirPath = getExtractDirName(thisModule.getModuleUri());
                    generationDirectory = new File(app.getGenerationDirectory(), moduleDirPath);
                } else if (Server.getInstance() != null) {
                    // A standalone deployer uses the server's generated home plus
                    // combineApplicationNameAndIndex, for example <generated home>/shop, or
                    // <generated home>/shop/<friendly time> when a packaged time exists.
                    generationDirectory = new File(Server.getInstance().getGeneratedDirHome().getFile(), combineApplicationNameAndIndex());
                }
            } else if (Server.getInstance() != null) {
                generationDirectory = new File(Server.getInstance().getGeneratedDirHome().getFile(), combineApplicationNameAndIndex());
            }
        }

        return generationDirectory;
    }

    /**
     * We get generation directory FileArchive file
     *
     * @return generation directory FileArchive
     */
    public FileArchive getGenerationDirectoryArchive() {
        // On IOException the stack trace is printed and null is returned; the next call tries to
        // create the archive again.
        if (generationDirectoryArchive == null) {
            String dirPath = getGenerationDirectory().getAbsolutePath();
            if (logger.isLoggable(_113_LEVEL)) {
                logger.log(_113_LEVEL, _113, getApplicationID(), dirPath);
            }
            try {
                generationDirectoryArchive = createArchiveStatic(dirPath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return generationDirectoryArchive;
    }

    /**
     * In order for an individual module to be undeployed, the parent
     * application must be undeployed first.
     */
    public boolean isEarAppNotUndeployed() {
        // True only when this deployer has a parent module ID and the parent's Undeployed
        // attribute, read over JMX, is false; no target module ID or no parent gives false.
        TargetModuleID parentModuleID;
        boolean isEarAppNotUndeployed = false;

        try {
            if (getTargetModuleID() != null) {
                if (getTargetModuleID().getParentTargetModuleID() != null) {
                    parentModuleID = getTargetModuleID().getParentTargetModuleID();
                    // A null attribute value fails when unboxed below, and that failure, like any
                    // JMX failure, is wrapped in JeusRuntimeException.
                    Boolean isParentAppUndeployed = (Boolean) JMXUtility.getAttributeWithTargetModuleID(j2EEDeployedObject.getMbs(), parentModuleID, "Undeployed");

                    if (!isParentAppUndeployed) {
                        // this means that EAR is not undeployed
                        isEarAppNotUndeployed = true;
                    }
                }
            }
        } catch (Exception ex) {
            throw new JeusRuntimeException(ex);
        }

        return isEarAppNotUndeployed;
    }

    /**
     * Subclass hook called from initialize after every copied field is filled.
     */
    protected abstract void createDeploymentRootAndWorkspace() throws JeusDeploymentException;

    /**
     * In here, we check whether the generation directory already exists,
     * and if so, whether we can use any of the files in it or not.
     */
    public void checkGenerationDirectory() throws JeusDeploymentException {
        // Records the source archive's modification time, which updateAppInfoFile later stores;
        // File.lastModified gives 0 for a missing path.
        File application = new File(applicationPath);
        lastModifiedTime = application.lastModified();
        this.useDeployedImage = false;
        File generationDirectory = getGenerationDirectory();
        boolean existing = generationDirectory.exists();
        if (existing) {
            try {
                FileArchive dir = createArchiveStatic(generationDirectory.getAbsolutePath());
                // The stored info must match the name, the path and the modification time. A
                // mismatch, a null result or an IOException means the image is rebuilt.
                DeployedApplicationInfo appInfo = DeployedApplicationInfo.load(dir);
                if (appInfo != null) {
                    if (appInfo.isSameApplication(applicationName, applicationPath, lastModifiedTime)) {
                        this.useDeployedImage = true;
                    }
                }
            } catch (IOException ex) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(_128_LEVEL, _128, ex);
                }
            }
        }

        // A reused image marks the application unchanged and turns on fastDeploy; otherwise the
        // context is told it changed and the generation archive is created ahead of use.
        if (this.useDeployedImage) {
            deploymentContext.setApplicationChanged(false);
        } else {
            deploymentContext.setApplicationChanged(true);
        }

        if (this.useDeployedImage) {
            this.setFastDeploy(true);
        } else {
            generationDirectoryArchive = getGenerationDirectoryArchive();
        }
    }

    /**
     * We are going to update the appInfo file in the generation directory.
     */
    public void updateAppInfoFile() {
        // Writes only when the image was rebuilt. It uses lastModifiedTime from
        // checkGenerationDirectory, so calling it before that method stores 0 as the source time.
        if (!this.useDeployedImage) {
            FileArchive dir = getGenerationDirectoryArchive();
            if (dir == null) {
                return;
            }
            DeployedApplicationInfo appInfo =
                    new DeployedApplicationInfo(applicationName, applicationPath);
            appInfo.setSourceTimestamp(lastModifiedTime);
            // The deployment timestamp is the wall-clock time of this call; a failure to store the
            // info is only logged.
            appInfo.setDeploymentTimestamp(System.currentTimeMillis());
            try {
                appInfo.store(dir);
            } catch (IOException ex) {
                if (logger.isLoggable(_120_LEVEL)) {
                    logger.log(_120_LEVEL, _120, dir.getArchiveUri(), ex);
                }
            }
        }
    }

    protected void addPersistenceUnits(String puUri, Persistence puDescriptor) throws IOException {
        File puFile;
        // A null or empty URI means the persistence root is the deployment root itself. Otherwise
        // slashes become the platform separator, so lib/model.jar becomes <root>\lib\model.jar on
        // Windows.
        if (puUri == null || puUri.equals("")) {
            puFile = new File(getDeploymentRootArchive().getArchiveUri());
        } else {
            puFile = new File(getDeploymentRootArchive().getArchiveUri(), puUri.replace('/', File.separatorChar));
        }

        PersistenceUnits pu = new PersistenceUnits(puUri, puFile, puDescriptor);
        // A second registration under the same URI replaces the first. null and the empty string
        // are separate keys even though both resolve to the root.
        persistenceUnits.put(puUri, pu);
    }

    protected PersistenceUnit getPersistenceUnit(String unitName) throws PersistenceUnitNotFoundException {
        PersistenceUnit emf;

        // Without a unit name the choice must be unambiguous. More than one PersistenceUnits, or
        // more than one unit inside the only one, throws, and no units at all returns null.
        if (unitName == null || unitName.trim().equals("")) {
            Collection<PersistenceUnits> pus = getAllPersistenceUnits();

            // try to find the PersistenceUnits (has in turn the PersistenceUnit's)
            if (pus.size() > 1) {
                throw new PersistenceUnitNotFoundException("There is more than one persistence unit. Provide a unitName.");
            }

            if (pus.isEmpty()) {
                return null;
            }

            PersistenceUnits pu = pus.iterator().next();
            Collection<PersistenceUnit> managers = pu.getPersistenceUnitCollection();

            if (managers.size() > 1) {
                throw new PersistenceUnitNotFoundException("There is more than one persistence unit. Provide a unitName.");
            }

            // A single PersistenceUnits holding no unit falls through and returns null.
            if (managers.size() == 1) {

                return managers.iterator().next();
            }

        } else {
            // With a name, the first group holding that unit wins; if the name occurs in several
            // groups, the HashMap iteration order decides.
            for (PersistenceUnits pu : getAllPersistenceUnits()) {
                emf = pu.getPersistenceUnit(unitName);
                if (emf != null) {
                    return emf;
                }
            }
        }
        return null;
    }

    protected Persistence getPersistenceDescriptor(AbstractArchive puRootArchive) throws DeploymentException {
        Persistence persistence = null;
        try {
            // Returns null instead of failing when the archive holds no persistence descriptor;
            // any failure while reading is logged and wrapped in DeploymentException.
            PersistenceDescriptorFile descFile = new PersistenceDescriptorFile();

            // If it could not find a deployment descriptor in the given persistence return null
            if (!descFile.existsDescriptorFile(puRootArchive)) {
                return null;
            }

            if (logger.isLoggable(_115_LEVEL)) {
                logger.log(_115_LEVEL, _115);
            }
            persistence = (Persistence) descFile.getDeploymentDescriptor(puRootArchive);
            if (logger.isLoggable(_116_LEVEL)) {
                logger.log(_116_LEVEL, _116);
            }
        } catch (Exception ex) {

            if (logger.isLoggable(_119_LEVEL)) {
                logger.log(_119_LEVEL, _119);
            }
            throw new DeploymentException(ex);
        }

        return persistence;
    }

    protected void loadPersistenceUnits() throws DeploymentException {
        try {
            // Each registered group is loaded with the subclass class loader. The first
            // DeploymentException is logged and rethrown, so the remaining groups stay unloaded.
            for (String puUri : persistenceUnits.keySet()) {
                PersistenceUnits pu = getPersistenceUnits(puUri);
                if (logger.isLoggable(_117_LEVEL)) {
                    logger.log(_117_LEVEL, _117, pu.getPersistenceUnitRootFile().getAbsolutePath());
                }
                pu.load(getClassLoader());
            }
        } catch (DeploymentException ex) {
            logger.log(_118_LEVEL, _118, ex);
            throw ex;
        }
    }

    /**
     * Does nothing in this class; subclasses may override it.
     */
    @Override
    public void processPortComponentlink(ServiceClientType serviceClientType, ServiceRefType serviceRefType) {
    }

    public ApplicationDeploymentDescription getApplicationDeploymentDescription() {
        return applicationDeploymentDescription;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }

    public abstract JeusModuleType getModuleType();

    public void setApplicationType(JeusModuleType applicationType) {
        this.applicationType = applicationType;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String name) {
        this.applicationName = name;
    }

    public ClassLoading getClassLoading() {
        return classLoading;
    }

    public void setClassLoading(ClassLoading classLoading) {
        this.classLoading = classLoading;
    }

    public boolean isFastDeploy() {
        return fastDeploy;
    }

    public void setFastDeploy(boolean fastDeploy) {
        this.fastDeploy = fastDeploy;
    }

    public boolean isBootTime() {
        return this.isBoot;
    }

    public void setBootTime(boolean bootTime) {
        this.isBoot = bootTime;
    }

    public boolean isKeepGenerated() {
        return keepGenerated;
    }

    public void setKeepGenerated(boolean keepGenerated) {
        this.keepGenerated = keepGenerated;
    }

    public boolean isDirectoryModeApplication() {
        return isDirectoryModeApplication;
    }

    public void setDirectoryModeApplication(boolean directoryModeApplication) {
        isDirectoryModeApplication = directoryModeApplication;
    }

    public String getSecurityDomainName() {
        return securityDomainName;
    }

    /**
     * Needs initialize to have run, because it reads the stored description.
     */
    public boolean isSystemApp() {
        return this.applicationDeploymentDescription.isSystemApp();
    }

    @Override
    public FileArchive getDeploymentRootArchive() {
        return deploymentRootArchive;
    }

    public void setDeploymentRootArchive(FileArchive deploymentRootArchive) {
        this.deploymentRootArchive = deploymentRootArchive;
    }

    public void setModuleGenerationDirectoryArchive(FileArchive archive) {
        this.generationDirectoryArchive = archive;
    }

    /**
     * loadPersistenceUnits uses this loader for each unit group.
     */
    public abstract ClassLoader getClassLoader();

    /**
     * Returns the application level classloader for this application.
     */
    public ClassLoader getApplicationClassLoader() {
        return applicationClassLoader;
    }

    public void setApplicationClassLoader(ClassLoader loader) {
        applicationClassLoader = loader;
    }

    /**
     * when this deployer is Clustered application
     */
    public boolean isClusteredApplication() {
        // False in an embedded container or outside a server. Otherwise it is true when the
        // current server belongs to a cluster in the runtime domain descriptor, regardless of the
        // application's own targets.
        if (JeusEnvironment.isEmbeddedContainer() || !JeusEnvironment.isRunningInServer())
            return false;
        else {
            String clusterName = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getClusterNameOf(getCurrentServerName());
            if (clusterName != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the target server names added to this deployer, as an unmodifiable list
     */
    public List<String> getServerTargets() {
        // An unmodifiable view, so later addTargetServer calls show through it; duplicate names
        // are kept.
        return Collections.unmodifiableList(serverTargetsInCluster);
    }

    /**
     * @param targetServerName the name of the server that will be used as a target for the cluster
     */
    public void addTargetServer(String targetServerName) {
        serverTargetsInCluster.add(targetServerName);
    }

    public DeploymentContext getDeploymentContext() {
        return deploymentContext;
    }

    /* DeploymentContext Related */
    public void pushDeploymentContext() {
        // distribute, start, stop and doUndistribute each pair this push with popDeploymentContext
        // in a finally block, so the previous context is restored even on failure.
        DeploymentContext.pushContext(deploymentContext);
    }

    public void popDeploymentContext() {
        DeploymentContext.popContext();
    }

    /**
     * @return 현재의 state를 리턴한다.
     */
    public ApplicationState getState() {
        return state.get();
    }

    /**
     * @param state 현재의 state를 설정한다.
     */
    public void setState(ApplicationState state) {
        // Sets the state directly, without the compareAndSet checks the lifecycle methods use.
        this.state.set(state);
    }

    public Policy getAppPolicy() {
        return appPolicy;
    }

    public void setAppPolicy(Policy appPolicy) {
        // Stores a new Policy holding the given one, not the caller's instance.
        Policy policy = new Policy();
        policy.add(appPolicy);
        this.appPolicy = policy;
    }

    /**
     * @return 해당 Application에 대응되는 J2EEDeployedObject를 리턴한다.
     */
    public J2EEDeployedObject getJ2EEDeployedObject() {
        return j2EEDeployedObject;
    }

    /**
     * Becomes true in prepareUndeploy or checkDeploy and is never reset in this class.
     */
    public boolean isUndeployed() {
        return isUndeployed;
    }

    /**
     * @return TargetModuleID이다.
     */
    public TargetModuleID getTargetModuleID() {
        return targetModuleID;
    }

    public void setAppNamingEnvManager(ApplicationNamingEnvManager appNamingEnvManager) {
        this.appNamingEnvManager = appNamingEnvManager;
    }

    public ApplicationNamingEnvManager getAppNamingEnvManager() {
        return appNamingEnvManager;
    }

    /* Persistence Unit Related */

    /**
     * @return the persistence units declared at the given uri.
     */
    protected PersistenceUnits getPersistenceUnits(String puUri) {
        return persistenceUnits.get(puUri);
    }

    public void setPersistenceUnits(Map<String, PersistenceUnits> unitsMap) {
        this.persistenceUnits = unitsMap;
    }

    /**
     * @return true if the application has Persistence Unit information
     */
    public boolean isPersistenceUnitDeclared() {
        // True once at least one URI has been registered.
        return this.persistenceUnits.size() > 0;
    }

    public Map<String, PersistenceUnits> getPersistenceUnits() {
        return persistenceUnits;
    }

    protected Collection<PersistenceUnits> getAllPersistenceUnits() {
        // A read-only view of the map's values that reflects later additions.
        return Collections.unmodifiableCollection(persistenceUnits.values());
    }

    /* CDI Related */

    public boolean isCDIApplication() {
        return this.cdiArchiveInfo != null;
    }

    public CDIArchiveInfo getCDIArchiveInfo() {
        return cdiArchiveInfo;
    }

    /**
     * Returns the empty string until setJ2EEDDString is called.
     */
    public String getdeploymentDescriptor() throws Exception {
        return j2EEDDString;
    }

    /**
     * @param desc : deployment descriptor string
     */
    public void setJ2EEDDString(String desc) {
        this.j2EEDDString = desc;
    }

    /**
     * Returns null until setJeusDeploymentPlan is called.
     */
    public String getjeusDeploymentPlan() throws Exception {
        return jeusDDString;
    }

    public void setJeusDeploymentPlan(String plan) {
        this.jeusDDString = plan;
    }

    private String combineApplicationNameAndIndex() {
        // With a packaged time, the result is applicationID plus a separator plus the friendly
        // time, for example shop/<time>; without one it is just the applicationID.
        if (gracefulRedeploymentInformation.getApplicationPackagedTime() != null) {
            return applicationID + File.separator
                    + FileUtils.makeFriendlyFileName(gracefulRedeploymentInformation.getApplicationPackagedTime());
        }

        return applicationID;
    }

    public String getApplicationIndex() {
        // Accepts missing redeployment information, unlike getApplicationTime, which dereferences
        // it.
        return gracefulRedeploymentInformation == null ? null : gracefulRedeploymentInformation.getApplicationIndex();
    }

    public String getApplicationTime() {
        return gracefulRedeploymentInformation.getApplicationPackagedTime();
    }

    /**
     * For applicationName shop and index 2 this builds _shop_2; with no index it builds _shop.
     */
    void makeInternalUniqueName() {
        StringBuilder builder = new StringBuilder();
        builder.append("_").append(applicationName);

        if (gracefulRedeploymentInformation.getApplicationIndex() != null) {
            builder.append("_").append(gracefulRedeploymentInformation.getApplicationIndex());
        }

        internalUniqueName = builder.toString();
    }

    public String getInternalUniqueName() {
        return internalUniqueName;
    }

    /**
     * Returns the source modification time recorded by checkGenerationDirectory (0 before that
     * runs), not the packaged time from the redeployment information.
     */
    public long getApplicationPackagedTime() {
        return lastModifiedTime;
    }

    public GracefulRedeploymentInformation getGracefulRedeploymentInformation() {
        return gracefulRedeploymentInformation;
    }

    public void setRepresentativeMBean(J2EEManagedObjectSupport representativeMBean) {
        this.representativeMBean = representativeMBean;
    }

    public J2EEManagedObjectSupport getRepresentativeMBean() {
        return representativeMBean;
    }

    protected void changeRepresentativeMBeanReference(J2EEDeployedObjectMBean realMBeanRef) {
    }

    protected void rollbackComponentRepresentativeMBeanReferences() {
    }

    /**
     * A snapshot of the description, the current state, the object name and the packaged time.
     * Server and cluster targets are copied only when those lists are non-null and non-empty.
     */
    public DeployedApplicationInformation createDeployedApplicationInformation() {
        DeployedApplicationInformation deployedAppInfo = new DeployedApplicationInformation();

        ApplicationDeploymentDescription deploymentDescription = this.getApplicationDeploymentDescription();
        deployedAppInfo.setDeploymentDescription(deploymentDescription);
        deployedAppInfo.setApplicationState(this.getState());
        deployedAppInfo.setObjectName(this.getJ2EEDeployedObject().getObjectName());
        deployedAppInfo.setApplicationTime(this.getApplicationTime());

        if (deploymentDescription.isAllTarget()) {
            deployedAppInfo.setAllTarget();
        }

        if (deploymentDescription.getServerNames() != null && !deploymentDescription.getServerNames().isEmpty()) {
            deployedAppInfo.setServerTargets(deploymentDescription.getServerNames());
        }

        if (deploymentDescription.getClusterNames() != null && !deploymentDescription.getClusterNames().isEmpty()) {
            deployedAppInfo.setClusterTargets(deploymentDescription.getClusterNames());
        }

        return deployedAppInfo;
    }

    /**
     * Builds <deployed dir>/<applicationID>[/<friendly packaged time>]/<deployment root name>,
     * with the time segment only when graceful redeployment is supported, for example <deployed
     * dir>/shop/<root name>.
     */
    protected final String makeWorkSpacePath() {
        String workspacePath = currentServerContext().getDeployedDirPath()
                + File.separator + applicationID;

        if (this.gracefulRedeploymentInformation.isGracefulRedeploymentSupported()) {
            workspacePath += File.separator + makeFriendlyFileName(gracefulRedeploymentInformation.getApplicationPackagedTime());
        }
        workspacePath += File.separator + FileUtils.getDeploymentRootName(this.applicationDeploymentDescription.getApplicationPath());

        return workspacePath;
    }

    public WeldBootstrap getWeldBootstrap() {
        return weldBootstrap;
    }

    public FileArchive getWorkspaceArchive() {
        return workspaceArchive;
    }

    public void setWorkspaceArchive(FileArchive workspaceArchive) {
        this.workspaceArchive = workspaceArchive;
    }

    public boolean isUseDeployedImage() {
        return useDeployedImage;
    }

    /**
     * Called as the last step of initialize, with this deployer as the argument.
     */
    protected abstract void createDeploymentPlanApplier(AbstractDeployer abstractDeployer);

    public abstract void setGracefulUndeployerWorkItem(WorkItem workItem);

    public DeploymentPlanApplier getDeploymentPlanApplier() {
        return deploymentPlanApplier;
    }
}
