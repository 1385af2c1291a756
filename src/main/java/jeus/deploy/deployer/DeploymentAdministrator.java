/*
 * Keeps the server-wide registry of application deployers and drives each application through
 * distribute, start, stop, undeploy and redeploy. Deployers live in deployersMap, keyed by
 * application id. Each id has a list guarded by its own fair lock. New deployers are inserted at
 * index 0 of an existing list, so during a graceful redeployment index 0 holds the new copy and
 * index 1 the old one. Before a deployer is built, the application file and deployment plan are
 * resolved or fetched from the admin server depending on the server mode, and the description is
 * completed from the archive and its deploy.properties. A type-specific deployer is then built,
 * extracted, distributed and only then registered. Concurrent operations on one id are turned away
 * through putIfAbsent fences, and graceful-capable names get a two-digit index so old and new
 * copies can run side by side. init and the EJB and web factory setters must have run before
 * makeDeployer builds deployers of those types.
 */
package jeus.deploy.deployer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.connector.management.ResourceAdapterModuleInternal;
import jeus.deploy.ApplicationNotExistException;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.JeusRedeploymentException;
import jeus.deploy.RegisteredFileNotFoundException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.util.ModuleNameResolver;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.j2ee.AppClientModule;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.J2EEApplication;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.J2EEServer;
import jeus.security.base.Domain;
import jeus.security.base.SecurityCommonService;
import jeus.security.spi.SecurityInstaller;
import jeus.server.DomainContext;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.ServerContext;
import jeus.server.filetransfer.AlreadyHoldingLockException;
import jeus.server.filetransfer.FileSynchronizer;
import jeus.util.ErrorMsgManager;
import jeus.util.HostInfo;
import jeus.util.JeusProperties;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;
import jeus.util.message.JeusMessage_JMX;
import jeus.xml.binding.JeusJAXBException;

public class DeploymentAdministrator {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	/**
	 * Eagerly created single instance. The private constructor leaves j2EEServer and the EJB and
	 * web factories unset until init and the setters are called.
	 */
	private static final DeploymentAdministrator INSTANCE = new DeploymentAdministrator();

	/**
	 * Supplied through setEjbModuleDeployerFactory and setWebModuleDeployerFactory. makeDeployer
	 * reads these fields directly, so the setter must run before the first EJB or WAR deployer is
	 * built.
	 */
	private DeployerFactory ejbModuleDeployerFactory;
	private DeployerFactory webModuleDeployerFactory;
	/**
	 * The EAR factory is the only one created here; makeDeployer bypasses it only in the
	 * InstanceAlreadyExistsException path.
	 */
	private DeployerFactory earDeployerFactory = new EARDeployerFactory();

	/**
	 * Set by init. makeDeployer takes the server ObjectName from it and, in the EAR fallback path,
	 * its MBean server.
	 */
	private J2EEServer j2EEServer;

	/**
	 * Per application id, the deployers that share that id. Each list is read and changed only
	 * under its holder's lock. undeploy drops the map entry once the list becomes empty.
	 */
	private final ConcurrentMap<String /*application-id*/, DeployerListHolder> deployersMap = new ConcurrentHashMap<String, DeployerListHolder>();
	/**
	 * Last graceful-redeployment index handed out per application name, between 1 and 9.
	 * determineGracefulRedeploymentInformation reads it to choose the next index.
	 * updateApplicationNameToIndexMap writes it after a successful distribution, and the
	 * undistribute helper removes it once the id has left deployersMap.
	 */
	private final ConcurrentMap<String /*application-name*/, Integer> applicationNameToIndexMap = new ConcurrentHashMap<String, Integer>();

	/**
	 * Ids whose distribution is in progress. putIfAbsent lets one caller proceed per id, and the
	 * others fail at once instead of waiting; the entry is removed in a finally block.
	 */
	private final ConcurrentMap<String /*application-id*/, Object> distributeFenceMap = new ConcurrentHashMap<String, Object>();
	/**
	 * Same kind of fence for redeploy, keyed by application id, so two redeployments of one id
	 * cannot overlap. It is separate from distributeFenceMap, so the nested distribute of a
	 * non-graceful redeployment is not blocked by it.
	 */
	private final ConcurrentMap<String /*application-id*/, Object> redeployFenceMap = new ConcurrentHashMap<String, Object>();
	/**
	 * Names claimed by isAppNameAlreadyUsed while a distribution is under way, covering the gap
	 * before the new deployer appears in deployersMap. postDistribute clears the whole map, not
	 * just one name.
	 */
	private final ConcurrentMap<String /*application-name*/, Object> appNameFenceMap = new ConcurrentHashMap<String, Object>();
	/**
	 * Only the presence of a key matters in the fence maps, so one shared value object serves all
	 * of them.
	 */
	private final Object dummy = new Object();

	/**
	 * Optional properties file looked up in the archive by
	 * determineApplicationDeploymentDescription; the keys below are the ones it reads.
	 */
	public static final String DEPLOY_PROPERTIES_FILE_NAME = "deploy.properties";
	private static final String KEEP_GENERATED = "keep-generated";
	private static final String CLASSLOADING = "classloading";
	private static final String FAST_DEPLOY = "fast-deploy";
	private static final String AUTO_REDEPLOY_INTERVAL = "auto-deploy-check-interval";
	private static final String SECURITY_DOMAIN = "security-domain-name";

	private DeploymentAdministrator() {
	}

	/**
	 * 
	 * @return DeploymentAdministrator instance for application control
	 */
	public static DeploymentAdministrator getInstance() {
		return INSTANCE;
	}

	/**
	 * 
	 * @return Logger
	 */
	public static JeusLogger getLogger() {
		return logger;
	}

	/**
	 * initialize the Deployment Administrator
	 * 
	 * @param j2EEServer j2eeserver mbean
	 */
	public void init(J2EEServer j2EEServer) {
		// No check is made here; every later makeDeployer call relies on this server being set.
		this.j2EEServer = j2EEServer;
	}

	/**
	 * Distributes application that is deployed.
	 * 
	 * @param applicationDeploymentDescription application deployment description
	 * @return successfully deployed {@link AbstractDeployer}
	 * @throws Exception if any error happens while distributing application
	 */
	public AbstractDeployer distribute(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
		// Delegates with isBootTime false and clears all name fences in finally, so a name claimed
		// during a failed attempt does not block the next distribution.
		try {
			return distribute(applicationDeploymentDescription, false);
		} finally {
			postDistribute();
		}
	}

	/**
	 * Distributes application that is deployed. Fails if an application with
	 * the same id is already distributed.
	 *
	 * @param isBootTime true distributing during server startup
	 * @return successfully deployed {@link AbstractDeployer}
	 * @throws Exception if any error happens while distributing application
	 */
	public AbstractDeployer distribute(
			ApplicationDeploymentDescription applicationDeploymentDescription, boolean isBootTime)
			throws Exception {
		// determineApplicationDeploymentDescription updates and returns the same object, so this
		// reference is the caller's description on every path. At boot time it is used exactly as
		// given.
		ApplicationDeploymentDescription descriptionDetermined = applicationDeploymentDescription;
		GracefulRedeploymentInformation redeployInformation = null;
		AbstractDeployer deployer = null;

		if (logger.isLoggable(JeusMessage_Deploy._95_LEVEL)) {
			logger.log(JeusMessage_Deploy._95_LEVEL, JeusMessage_Deploy._95, applicationDeploymentDescription.getApplicationId());
		}

		// Claims the id for this thread. A second concurrent distribute of the same id fails here
		// without touching any state, and the finally block below releases the claim.
		if (distributeFenceMap.putIfAbsent(applicationDeploymentDescription.getApplicationId(), dummy) != null) {
			throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._170,
					applicationDeploymentDescription.getApplicationId()));
		}
		try {
			// An id with a registered head deployer cannot be distributed again. The check comes
			// after the fence, so no other distribute of this id can register one in between.
			if (getDeployer(applicationDeploymentDescription) != null) {
				throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._171, applicationDeploymentDescription.getApplicationId()));
			}
			try {

				// Outside boot time, the application file and deployment plan are first resolved
				// or fetched for this server. The description is then completed (absolute path,
				// name, deploy.properties values, directory mode) with the name-in-use check
				// enabled.
				if (!isBootTime) {
					downloadAppFile(applicationDeploymentDescription);
					downloadDeploymentPlan(applicationDeploymentDescription);
					descriptionDetermined = determineApplicationDeploymentDescription(applicationDeploymentDescription, false);
				}

				// At boot time the plan is copied instead, from this server's deployment-plans
				// directory to deployed/<id>/<plan>. When the source file is absent nothing is
				// copied and no error is raised.
				if (isBootTime && applicationDeploymentDescription.getDeploymentPlanName() != null) {
					String deploymentPlanSourcePath = JeusEnvironment.currentServerContext().getDeploymentplansDirPath() + File.separator + applicationDeploymentDescription.getDeploymentPlanName();
					String deploymentPlanDestinationPath = JeusEnvironment.currentServerContext().getDeployedDirPath() + File.separator + applicationDeploymentDescription.getApplicationId() + File.separator + applicationDeploymentDescription.getDeploymentPlanName();
					if ((new File(deploymentPlanSourcePath)).exists()) {
						FileUtils.copyWithLastModified(deploymentPlanSourcePath, deploymentPlanDestinationPath);
					}
				}

				// Computed before the deployer is built because the packaged time it yields is
				// passed to the deployer factory along with the application name.
				redeployInformation = determineGracefulRedeploymentInformation(descriptionDetermined);
				deployer = prepareDistribution(descriptionDetermined, redeployInformation, isBootTime, false);

				deployer.distribute();

			} catch (Exception e) {
				// Missing application files and failures caused by a JAXB error are logged as
				// one-line messages; all other failures are logged with their stack trace. In
				// every case the exception is rethrown after cleanup.
				if (e instanceof RegisteredFileNotFoundException) {
					logger.log(JeusMessage_Deploy._28_LEVEL, JeusMessage_Deploy._28, applicationDeploymentDescription.getApplicationId(), e.toString());
				} else if (e.getCause() instanceof JeusJAXBException) {
					logger.log(JeusMessage_Deploy._28_LEVEL, JeusMessage_Deploy._28, applicationDeploymentDescription.getApplicationId(), "WARNING: This application is a previous version. Deploy it using the upgrade(-u) option.");
				} else {
					logger.log(JeusMessage_Deploy._27_LEVEL, JeusMessage_Deploy._27, applicationDeploymentDescription.getApplicationId(), e);
				}

				// undistribute may not be performed about partially distributed application.
				if (deployer == null) {
					deployer = getDeployer(applicationDeploymentDescription);
				}

				if (deployer != null) {
					if (logger.isLoggable(JeusMessage_Deploy._199_LEVEL)) {
						logger.log(JeusMessage_Deploy._199_LEVEL, JeusMessage_Deploy._199, applicationDeploymentDescription.getApplicationId(), e);
					}

					try {
						// Cleanup errors are only logged, so the original failure, not the cleanup
						// failure, reaches the caller.
						deployer.undistribute();
					} catch (Exception ignored) {
						logger.log(JeusMessage_Deploy._30_LEVEL, JeusMessage_Deploy._30,
								applicationDeploymentDescription.getApplicationName(), ignored);
					}
				}

				throw e;
			}
			// Reached only when distribute succeeded, so a failed distribution never becomes
			// visible in deployersMap. The name index is recorded only for graceful-capable
			// applications.
			deployer.updateAppInfoFile();
			addDeployer(descriptionDetermined.getApplicationId(), deployer);
			updateApplicationNameToIndexMap(redeployInformation, descriptionDetermined);

			if (logger.isLoggable(JeusMessage_Deploy._96_LEVEL)) {
				logger.log(JeusMessage_Deploy._96_LEVEL, JeusMessage_Deploy._96, applicationDeploymentDescription.getApplicationId());
			}
		} finally {
			// Released even on failure, so a retry for the same id can start at once.
			distributeFenceMap.remove(applicationDeploymentDescription.getApplicationId());
		}

		return deployer;
	}

	/**
	 * Starts the application distributed.
	 * 
	 * @param applicationDeploymentDescription application deployment
	 *            description
	 * @throws Exception if any error happens while starting an application or
	 *             the application is already undistributed or undeployed.
	 */
	public void start(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
		if (logger.isLoggable(JeusMessage_Deploy._98_LEVEL)) {
			logger.log(JeusMessage_Deploy._98_LEVEL, JeusMessage_Deploy._98, applicationDeploymentDescription.getApplicationId());
		}

		// getDeployer honours the description's finding-new and finding-old flags, so with two
		// copies registered the flags choose which one is started.
		AbstractDeployer deployer = getDeployer(applicationDeploymentDescription);
		if (deployer == null) {
			// A missing new copy and a missing application produce different messages. Both are
			// JeusDeploymentException, whereas stop throws ApplicationNotExistException.
			if (applicationDeploymentDescription.isFindingNewApplication()) {
				throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._46, applicationDeploymentDescription.getApplicationId()));
			} else {
				throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._31, applicationDeploymentDescription.getApplicationId()));
			}
		}

		deployer.start();

		if (logger.isLoggable(JeusMessage_Deploy._99_LEVEL)) {
			// The logged text is the id, followed by the application time when the deployer has
			// one, for example "shop, 1700".
			StringBuilder builder = new StringBuilder(deployer.getApplicationID());
			if (deployer.getApplicationTime() != null) {
				builder.append(", ").append(deployer.getApplicationTime());
			}
			logger.log(JeusMessage_Deploy._99_LEVEL, JeusMessage_Deploy._99, builder.toString());
		}
	}

	/**
	 * Stops the application distributed.
	 * 
	 * @param applicationDeploymentDescription application deployment
	 *            description
	 * @throws Exception if any error happens while stopping an application
	 */
	public void stop(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
		if (logger.isLoggable(JeusMessage_Deploy._101_LEVEL)) {
			logger.log(JeusMessage_Deploy._101_LEVEL, JeusMessage_Deploy._101, applicationDeploymentDescription.getApplicationId());
		}

		AbstractDeployer deployer = getDeployer(applicationDeploymentDescription);
		// Unlike start, a missing deployer raises ApplicationNotExistException, which callers can
		// tell apart from other deployment failures.
		if (deployer == null) {
			throw new ApplicationNotExistException(JeusMessageBundles.getMessage(JeusMessage_Deploy._31, applicationDeploymentDescription.getApplicationId()));
		}

		deployer.stop();

		if (logger.isLoggable(JeusMessage_Deploy._102_LEVEL)) {
			logger.log(JeusMessage_Deploy._102_LEVEL, JeusMessage_Deploy._102, applicationDeploymentDescription.getApplicationId());
		}
	}

	/**
	 * A timeout of 0 selects the non-graceful undistribute. Any Throwable is logged and returned,
	 * not thrown, so the caller's loop always continues to the next deployer.
	 */
	private Throwable undistribute(AbstractDeployer deployer, int gracefulTimeoutInSec) {
		// Any non-zero timeout, including a negative one, is passed on to the timed overload.
		try {
			if (gracefulTimeoutInSec == 0) {
				deployer.undistribute();
			} else {
				deployer.undistribute(gracefulTimeoutInSec);
			}
		} catch (Throwable th) {
			logger.log(JeusMessage_Deploy._30_LEVEL, JeusMessage_Deploy._30, deployer.getApplicationID(), th);
			return th;
		} finally {
			// The name index is cleared only after the id's entry has left deployersMap. undeploy
			// removes that entry before calling here when the list empties. Removing one copy of a
			// graceful pair therefore keeps the index, and the next redeployment continues from
			// it.
			if (!deployersMap.containsKey(deployer.getApplicationID())) {
				applicationNameToIndexMap.remove(deployer.getApplicationName());
			}
		}
		return null;
	}

	/**
	 * Deploys a new application. This command distributes and starts that a new
	 * application into the server(s). (This command performs both deploying and
	 * starting an application at the same time)
	 * 
	 * @param applicationDeploymentDescription application deployment
	 *            description
	 * @throws Exception throws error if any error occurs during deploying an
	 *             application
	 */
	public void deploy(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
		// A start failure propagates and leaves the distributed deployer registered, so the caller
		// can start it again or undeploy it.
		AbstractDeployer abstractDeployer = distribute(applicationDeploymentDescription);
		abstractDeployer.start();
	}

	/**
	 * Undeploys (or unregisters) the existing application from the server. This
	 * command performs undistributing and stopping an application.
	 * 
	 * @param applicationDeploymentDescription application deployment
	 *            description
	 * @throws Exception throws error if there is non-existent application or
	 *             any error occurs during undeploying an application
	 */
	public void undeploy(ApplicationDeploymentDescription applicationDeploymentDescription) throws Exception {
		String applicationId = applicationDeploymentDescription.getApplicationId();

		if (logger.isLoggable(JeusMessage_Deploy._103_LEVEL)) {
			logger.log(JeusMessage_Deploy._103_LEVEL, JeusMessage_Deploy._103, applicationDeploymentDescription.getApplicationId());
		}

		// The null check comes after the log call, which is then written with a null id.
		if (applicationId == null) {
			throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._172));
		}

		DeployerListHolder deployerListHolder = deployersMap.get(applicationId);
		// An id without deployers is also removed from the Server's application records before the
		// error is thrown.
		if (deployerListHolder == null) {
			Server.getInstance().removeApplication(applicationDeploymentDescription);
			throw new ApplicationNotExistException(JeusMessageBundles.getMessage(JeusMessage_Deploy._31, applicationId));
		}

		Collection<AbstractDeployer> toBeUndeployedList = new ArrayList<AbstractDeployer>();
		// The list is only rearranged under the lock. The slower stop and undistribute work runs
		// after the unlock, so lookups on this id are not blocked while deployers shut down.
		deployerListHolder.lock.lock();
		try {
			// Rollback case, for a list [new, old]. The new copy at index 0 is removed and marked
			// ROLLBACK_TO_OLD, and the old copy becomes the head and is set RUNNING. A shared
			// representative MBean is pointed back at the old copy. Fewer than two deployers is an
			// error.
			if (applicationDeploymentDescription.isFindingNewApplication()) {
				if (deployerListHolder.deployerList.isEmpty() || deployerListHolder.deployerList.size() == 1) {
					throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._39, applicationId));
				}

				AbstractDeployer newDeployer = deployerListHolder.deployerList.remove(0);
				newDeployer.getDeploymentContext().setGracefulRedeploymentStatus(DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.ROLLBACK_TO_OLD);
				toBeUndeployedList.add(newDeployer);

				AbstractDeployer oldDeployer = deployerListHolder.deployerList.get(0);
				oldDeployer.setState(ApplicationState.RUNNING);

				J2EEManagedObjectSupport representativeMBean = newDeployer.getRepresentativeMBean();
				if (representativeMBean != null) {
					newDeployer.changeRepresentativeMBeanReference(oldDeployer.getJ2EEDeployedObject());
					oldDeployer.rollbackComponentRepresentativeMBeanReferences();
				}
			} else if (applicationDeploymentDescription.isFindingOldApplication()) {
				// Old-undeployment case: needs two deployers and a RUNNING new head. The old copy
				// at index 1 is removed, and the head is marked OLD_UNDEPLOYMENT_NEW, which makes
				// redeploy refuse this id until the status is reset below.
				if (deployerListHolder.deployerList.isEmpty() || deployerListHolder.deployerList.size() == 1) {
					throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._38, applicationId));
				}

				AbstractDeployer newDeployer = deployerListHolder.deployerList.get(0);
				if (ApplicationState.RUNNING != newDeployer.getState()) {
					throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._195, applicationId));
				}

				newDeployer.getDeploymentContext().
						setGracefulRedeploymentStatus(DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.OLD_UNDEPLOYMENT_NEW);

				AbstractDeployer oldDeployer = deployerListHolder.deployerList.remove(1);
				oldDeployer.getDeploymentContext().
						setGracefulRedeploymentStatus(DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.OLD_UNDEPLOYMENT);
				toBeUndeployedList.add(oldDeployer);
			} else {
				// Plain undeploy removes every registered copy. With a list [new, old] it is
				// refused unless the description asks to undeploy both, so a plain request cannot
				// remove both copies of a graceful pair.
				if (deployerListHolder.deployerList.isEmpty()) {
					throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._31, applicationId));
				}

				if (!applicationDeploymentDescription.isUndeployOldAndNewApplication() &&
						deployerListHolder.deployerList.size() > 1) {
					throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._40, applicationId));
				}

				toBeUndeployedList.addAll(deployerListHolder.deployerList);
				deployerListHolder.deployerList.clear();

				for (AbstractDeployer deployer : toBeUndeployedList) {
					deployer.getDeploymentContext().
							setGracefulRedeploymentStatus(DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.NONE);
				}
			}

			// Dropping the empty holder lets getDeployer return null for the id and lets the same
			// id be distributed again.
			if (deployerListHolder.deployerList.isEmpty()) {
				deployersMap.remove(applicationId);
			}
		} finally {
			deployerListHolder.lock.unlock();
		}

		Iterator<AbstractDeployer> iterator = toBeUndeployedList.iterator();
		Throwable failure = null;
		while (iterator.hasNext()) {
			AbstractDeployer deployer = iterator.next();
			// A stop failure is ignored so the deployer is still undistributed.
			try {
				deployer.stop();
			} catch (Exception ex) {
				//ignore
			}
			// Only the first failure is kept, but the loop still undistributes every collected
			// deployer before the failure is reported.
			Throwable th = undistribute(deployer, applicationDeploymentDescription.getGracefulUndeploymentTimeoutInSec());
			failure = failure == null ? th : failure;
			iterator.remove();
		}
		if (failure != null) {
			throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._30, applicationId), failure);
		}

		// When one copy survives (rollback or old-undeployment), its graceful status is reset to
		// NONE, which lets redeploy accept this id again.
		if (!deployerListHolder.deployerList.isEmpty()) {
			AbstractDeployer newDeployer = deployerListHolder.deployerList.get(0);
			newDeployer.getDeploymentContext().setGracefulRedeploymentStatus(DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.NONE);
		}

		if (logger.isLoggable(JeusMessage_Deploy._104_LEVEL)) {
			logger.log(JeusMessage_Deploy._104_LEVEL, JeusMessage_Deploy._104, applicationDeploymentDescription.getApplicationId());
		}
	}

	/**
	 * Redeploys a new version of the existing application. This command
	 * performs both undeploying an existing application and deploying a new one
	 * at the same time.
	 * 
	 * @param newDeploymentDescription application deployment description.
	 * @return result message of the redeployment
	 * @throws Exception if there does not exist a deployed application or
	 *             application type is not applied one or any other error occurs
	 *             during redeploying an application
	 */
	public String redeploy(ApplicationDeploymentDescription newDeploymentDescription) throws Exception {
		AbstractDeployer newApplicationDeployer = null;

		if (logger.isLoggable(JeusMessage_Deploy._105_LEVEL)) {
			logger.log(JeusMessage_Deploy._105_LEVEL, JeusMessage_Deploy._105, newDeploymentDescription.getApplicationId());
		}

		// Per-id fence: a second redeploy of the same id fails at once. The outer finally releases
		// it on every exit, including the returns inside the try.
		if (redeployFenceMap.putIfAbsent(newDeploymentDescription.getApplicationId(), dummy) != null) {
			throw new JeusRedeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._173, newDeploymentDescription.getApplicationId()));
		}
		try {
			// Gets AbstractDeployer from deployers map immediately.
			DeployerListHolder deployerListHolder = deployersMap.get(newDeploymentDescription.getApplicationId());

			// Only an id that is already registered can be redeployed.
			if (deployerListHolder == null) {
				throw new JeusRedeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._32, newDeploymentDescription.getApplicationId()));
			}

			AbstractDeployer oldApplicationDeployer;

			deployerListHolder.lock.lock();
			try {
				// Rejected while two copies exist, or while the old copy of an earlier graceful
				// redeployment is still being undeployed.
				if (deployerListHolder.deployerList.size() > 1
						|| DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.OLD_UNDEPLOYMENT_NEW.equals(deployerListHolder.deployerList.get(0).getDeploymentContext().getGracefulRedeploymentStatus())) {
					throw new JeusRedeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._41, newDeploymentDescription.getApplicationId()));
				}

				// Looked up through the description so the finding flags are honoured; a null
				// result means the requested copy is absent.
				oldApplicationDeployer = getDeployer(newDeploymentDescription);
				if (oldApplicationDeployer == null) {
					throw new JeusRedeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._32, newDeploymentDescription.getApplicationId()));
				}
			} finally {
				deployerListHolder.lock.unlock();
			}

			// Fetch and description failures are wrapped as JeusRedeploymentException. isRedeploy
			// true skips the name-in-use check, since the running copy still owns the name.
			try {
				downloadAppFile(newDeploymentDescription);
				downloadDeploymentPlan(newDeploymentDescription);
				determineApplicationDeploymentDescription(newDeploymentDescription, true);
			} catch (Exception e) {
				throw new JeusRedeploymentException(e.getMessage(), e);
			}

			// The old deployer's own description and graceful information are the baseline for the
			// checks that follow.
			ApplicationDeploymentDescription oldDeploymentDescription = oldApplicationDeployer.getApplicationDeploymentDescription();
			GracefulRedeploymentInformation oldRedeploymentInformation = oldApplicationDeployer.getGracefulRedeploymentInformation();

			// The application type cannot change across a redeployment.
			if (oldDeploymentDescription.getApplicationType() != newDeploymentDescription.getApplicationType()) {
				throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._33, newDeploymentDescription.getApplicationName()));
			}

			/*
			 * Determines that the new application supports graceful redeploy or
			 * not. If it does and the original app does also, distributes the
			 * new app beside the old app. Otherwise, works as same as normal
			 * redeploy.
			 */
			try {
				// Decision, case by case. Old not graceful gives a normal redeploy, and so does
				// old graceful with force-normal set, after a log message. Old graceful and new
				// not graceful without force is an error. Both graceful continues to a
				// side-by-side redeploy.
				if (oldRedeploymentInformation.isGracefulRedeploymentSupported()) {
					GracefulRedeploymentInformation newRedeployInformation = determineGracefulRedeploymentInformation(newDeploymentDescription);

					if (newDeploymentDescription.isForceNormalRedeployment() || !newRedeployInformation.isGracefulRedeploymentSupported()) {
						// The else-if branch is reached only without force-normal, that is, when
						// the new archive lacks graceful support.
						if (newDeploymentDescription.isForceNormalRedeployment()) {
							logger.log(JeusMessage_Deploy._35_LEVEL, JeusMessage_Deploy._35, newDeploymentDescription.getApplicationName());
						} else if (!newDeploymentDescription.isForceNormalRedeployment()) {
							throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._34, newDeploymentDescription.getApplicationName()));
						}

						// A normal redeploy undeploys the old copy first, so old and new never run
						// side by side.
						newApplicationDeployer = redeployNonGracefulApp(oldDeploymentDescription, newDeploymentDescription);
						return JeusMessageBundles.getMessage(JeusMessage_Deploy._43);
					}

					// A side-by-side redeploy requires the old copy to be RUNNING.
					if (ApplicationState.RUNNING != oldApplicationDeployer.getState()) {
						throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._196, newDeploymentDescription.getApplicationId()));
					}

					// Both values come from file modification times. For example, an old packaged
					// time of 1700 and a new time string "1700" are treated as the same package
					// and refused.
					if (oldApplicationDeployer.getApplicationPackagedTime() == Long.valueOf(newRedeployInformation.getApplicationPackagedTime()).longValue()) {
						throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._37, newDeploymentDescription.getApplicationName()));
					}

					// Only WAR, EJB and EAR applications take the side-by-side path.
					if (oldDeploymentDescription.getApplicationType() != JeusModuleType.WAR
							&& oldDeploymentDescription.getApplicationType() != JeusModuleType.EJB
							&& oldDeploymentDescription.getApplicationType() != JeusModuleType.EAR) {
						throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._197));
					}

					// Built with isRedeploy true and marked REDEPLOY_PROGRESSING while it
					// distributes. It is given the old copy's representative MBean, which the
					// catch block points back at the old copy on failure.
					newApplicationDeployer = prepareDistribution(newDeploymentDescription, newRedeployInformation, false, true);
					newApplicationDeployer.getDeploymentContext().setGracefulRedeploymentStatus(DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.REDEPLOY_PROGRESSING);
					newApplicationDeployer.setRepresentativeMBean(oldApplicationDeployer.getRepresentativeMBean());

					newApplicationDeployer.distribute();
					newApplicationDeployer.updateAppInfoFile();

					// addDeployer inserts the new copy at index 0 of the existing holder, pushing
					// the old copy to index 1. From here on, getDeployer without flags returns the
					// new copy.
					addDeployer(newDeploymentDescription.getApplicationId(), newApplicationDeployer);
					updateApplicationNameToIndexMap(newRedeployInformation, newDeploymentDescription);

					String message;

					// With distribute-only, the new copy is registered but not started, and a
					// different result message is returned.
					if (newDeploymentDescription.isDistributeOnlyOnRedeploy()) {
						message = JeusMessageBundles.getMessage(JeusMessage_Deploy._44);
					} else {
						newApplicationDeployer.start();
						message = JeusMessageBundles.getMessage(JeusMessage_Deploy._42);
					}

					// The transient status is cleared only after a successful distribute and the
					// optional start.
					newApplicationDeployer.getDeploymentContext().setGracefulRedeploymentStatus(DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.NONE);

					if (logger.isLoggable(JeusMessage_Deploy._106_LEVEL)) {
						logger.log(JeusMessage_Deploy._106_LEVEL, JeusMessage_Deploy._106, newDeploymentDescription.getApplicationId());
					}

					return message;
				} else {
					newApplicationDeployer = redeployNonGracefulApp(oldDeploymentDescription, newDeploymentDescription);
					return JeusMessageBundles.getMessage(JeusMessage_Deploy._43);
				}
			} catch (Throwable th) {
				// Any failure undistributes the new copy if one was built. When an MBean is
				// shared, it is pointed back at the old copy, and the old copy's component MBean
				// references are restored.
				logger.log(JeusMessage_Deploy._36_LEVEL, JeusMessage_Deploy._36, th);

				if (newApplicationDeployer != null) {
					try {
						newApplicationDeployer.undistribute();
					} catch (Throwable ignored) {
					} finally {
						J2EEManagedObjectSupport representativeMBean = newApplicationDeployer.getRepresentativeMBean();
						if (representativeMBean != null) {
							newApplicationDeployer.changeRepresentativeMBeanReference(oldApplicationDeployer.getJ2EEDeployedObject());
							oldApplicationDeployer.rollbackComponentRepresentativeMBeanReferences();
						}
					}
				}

				// JeusDeploymentException passes through unchanged; anything else, including
				// errors, is wrapped in one.
				if (th instanceof JeusDeploymentException) {
					throw (JeusDeploymentException) th;
				}

				throw new JeusDeploymentException(th);
			}
		} finally {
			redeployFenceMap.remove(newDeploymentDescription.getApplicationId());
		}
	}


	/**
	 * Undeploys the old copy before distributing the new one, so the two never coexist. On any
	 * failure it tries to undeploy whatever the new description finds and rethrows the original
	 * exception. The old copy is not distributed again.
	 */
	private AbstractDeployer redeployNonGracefulApp(ApplicationDeploymentDescription oldDeploymentDescription,
													ApplicationDeploymentDescription newDeploymentDescription)
			throws Exception {
		AbstractDeployer newDeployer = null;
		try {
			undeploy(oldDeploymentDescription);
			newDeployer = distribute(newDeploymentDescription);
			// A distribute-only redeployment does not start the new application.
			if (!newDeploymentDescription.isDistributeOnlyOnRedeploy()) {
				newDeployer.start();
			}
		} catch (Exception e) {
			try {
				undeploy(newDeploymentDescription);
			} catch (Exception ex) {
				//ignore
			}

			throw e;
		}
		if (logger.isLoggable(JeusMessage_Deploy._106_LEVEL)) {
			logger.log(JeusMessage_Deploy._106_LEVEL, JeusMessage_Deploy._106, newDeploymentDescription.getApplicationId());
		}

		return newDeployer;
	}

	/**
	 * Fetches with isBootTime false and the download enabled.
	 */
	public boolean downloadAppFile(ApplicationDeploymentDescription applicationDeploymentDescription)
			throws Exception {
		return downloadAppFile(applicationDeploymentDescription, false);
	}

	/**
	 * Answers whether downloadAppFile would fetch the archive, without changing the description.
	 * Only a managed server on a different host from the DAS needs a download. Even then it needs
	 * one only for a non-shared, non-directory application with no staged copy already present.
	 */
	public boolean isDownloadAppFile(ApplicationDeploymentDescription applicationDeploymentDescription) {
		ServerContext serverCtx = JeusEnvironment.currentServerContext();

		if (serverCtx.isAdminServer() || serverCtx.isIndependentMode() || isSameMachineWithDAS()) {
			return false;
		} else {
			// --------------------------------------------------
			// Managed server on a machine other than DAS
			// --------------------------------------------------
			boolean download = true;
			String applicationPath = applicationDeploymentDescription.getDASApplicationPath();
			File appFile = new File(applicationPath);

			// Directory or shared applications need no download.
			if (appFile.isDirectory() || applicationDeploymentDescription.isShared()) {
				download = false;
			} else {
				// Extension by type, from the standard ModuleType. Other types keep an empty
				// extension, and then only staging mode yields a staging path to check.
				String extension = "";
				JeusModuleType appType = applicationDeploymentDescription.getApplicationType();
				if (appType == JeusModuleType.EAR) {
					extension = ModuleType.EAR.getModuleExtension();
				} else if (appType == JeusModuleType.EJB) {
					extension = ModuleType.EJB.getModuleExtension();
				} else if (appType == JeusModuleType.WAR) {
					extension = ModuleType.WAR.getModuleExtension();
				} else if (appType == JeusModuleType.RAR) {
					extension = ModuleType.RAR.getModuleExtension();
				} else if (appType == JeusModuleType.CAR) {
					extension = ModuleType.CAR.getModuleExtension();
				}

				String stagingFileName = null;
				File stagingFile = null;
				// Staging mode uses the file name as is; otherwise the extension is appended. For
				// example, id shop with path /apps/shop and WAR type gives
				// <staging>/shop/shop.war.
				if (applicationDeploymentDescription.isStagingMode()) {
					stagingFileName = JeusEnvironment.currentDomain().getDownloadedStagingDirName()
							+ File.separator + applicationDeploymentDescription.getApplicationId()
							+ File.separator + appFile.getName();
				} else if (!extension.isEmpty()) {
					stagingFileName = JeusEnvironment.currentDomain().getDownloadedStagingDirName()
							+ File.separator + applicationDeploymentDescription.getApplicationId()
							+ File.separator + appFile.getName() + extension;
				}
				if (stagingFileName != null) {
					stagingFile = new File(stagingFileName);
				}

				if (stagingFile != null && stagingFile.exists()) {
					download = false;
				}

			}
			return download;
		}
	}

	/**
	 * Plain string comparison of the DAS host name with this server's local address, so both must
	 * be written in the same form (both names or both addresses) to match.
	 */
	public boolean isSameMachineWithDAS() {
		ServerContext serverCtx = JeusEnvironment.currentServerContext();

		String dasHostInfo = serverCtx.getDasHostInfo().getHostname();
		String serverHostInfo = serverCtx.getLocalAddress();

		return dasHostInfo.equals(serverHostInfo);
	}

	/**
	 * Keeps the download enabled; only the three-argument form can resolve the path without
	 * fetching.
	 */
	public boolean downloadAppFile(ApplicationDeploymentDescription applicationDeploymentDescription, boolean isBootTime)
			throws Exception {
		return downloadAppFile(applicationDeploymentDescription, isBootTime, true);
	}

	/**
	 * Determines the application path for this server and downloads the
	 * application file from DAS if needed.
	 *
	 * @param applicationDeploymentDescription the application deployment description
	 * @param isBootTime				   true distributing during server startup
	 * @param needToDownload			   true if we need to download
	 * @return true if the application file was downloaded or the path was
	 *         resolved in independent mode
	 * @throws Exception if the application file cannot be found or downloaded
	 */
	public boolean downloadAppFile(ApplicationDeploymentDescription applicationDeploymentDescription, boolean isBootTime, boolean needToDownload)
			throws Exception {
		String applicationId = applicationDeploymentDescription.getApplicationId();
		DomainContext domainCtx = JeusEnvironment.currentDomain();
		ServerContext serverCtx = JeusEnvironment.currentServerContext();
		String dasApplicationPath = applicationDeploymentDescription.getDASApplicationPath();
		File appFile = new File(dasApplicationPath);
		// Backslashes are normalised so the file name is cut out for paths written with either
		// separator; for example, C:\apps\shop.ear gives shop.ear. With no slash past position 0,
		// File.getName is used.
		String appPath = dasApplicationPath.replace("\\", "/");
		int fileNameIdx = appPath.lastIndexOf("/");
		String applicationFileName;

		if (fileNameIdx > 0) {
			applicationFileName = appPath.substring(fileNameIdx + 1);
		} else {
			applicationFileName = appFile.getName();
		}

		// Created with mkdir, which makes only the last directory level.
		File downloadDir = new File(domainCtx.getDownloadedAppDirName());
		if (!downloadDir.exists()) {
			downloadDir.mkdir();
		}

		String extension = "";
		JeusModuleType appType = applicationDeploymentDescription.getApplicationType();
		if (appType == JeusModuleType.EAR) {
			extension = ModuleType.EAR.getModuleExtension();
		} else if (appType == JeusModuleType.EJB) {
			extension = ModuleType.EJB.getModuleExtension();
		} else if (appType == JeusModuleType.WAR) {
			extension = ModuleType.WAR.getModuleExtension();
		} else if (appType == JeusModuleType.RAR) {
			extension = ModuleType.RAR.getModuleExtension();
		} else if (appType == JeusModuleType.CAR) {
			extension = ModuleType.CAR.getModuleExtension();
		}

		String stagingFileName = null;
		File stagingFile = null;
		// The same staging path isDownloadAppFile checks. Staging mode keeps the file name,
		// otherwise the type extension is appended. With no extension and no staging mode,
		// stagingFile stays null.
		if (applicationDeploymentDescription.isStagingMode()) {
			stagingFileName = domainCtx.getDownloadedStagingDirName()
					+ File.separator + applicationId
					+ File.separator + applicationFileName;
			stagingFile = new File(stagingFileName);
		} else if (!extension.isEmpty()) {
			stagingFileName = domainCtx.getDownloadedStagingDirName()
					+ File.separator + applicationId
					+ File.separator + applicationFileName + extension;
			stagingFile = new File(stagingFileName);
		}

		// Independent mode never downloads. Sources are tried in this order: shared DAS path, an
		// existing staged copy (which also switches staging mode on), a DAS directory, a DAS file
		// reachable here, an earlier download, and an earlier deployed copy. If none exists an
		// error is thrown; otherwise true is returned.
		if (serverCtx.isIndependentMode()) {
			// --------------------------------------------------
			// to independent MS mode
			// --------------------------------------------------
			if (applicationDeploymentDescription.isShared()) {
				applicationDeploymentDescription.setApplicationPath(dasApplicationPath);
			} else if (stagingFile != null && stagingFile.exists()) {
				applicationDeploymentDescription.setApplicationPath(stagingFileName);
				applicationDeploymentDescription.setStagingMode(true);
			} else if (appFile.isDirectory()) {
				applicationDeploymentDescription.setApplicationPath(dasApplicationPath);
			} else if (appFile.exists()) {
				// In this case, the application file must be on a shared disk.
				if (logger.isLoggable(JeusMessage_Deploy._129_LEVEL)) {
					logger.log(JeusMessage_Deploy._129_LEVEL, JeusMessage_Deploy._129,
							JeusEnvironment.getCurrentServerName());
				}
				applicationDeploymentDescription.setApplicationPath(dasApplicationPath);
			} else {
				String downloadedPath = domainCtx.getDownloadedAppDirName() + File.separator + applicationId + File.separator + applicationFileName;
				String deployedPath = serverCtx.getDeployedDirPath() + File.separator + applicationId + File.separator + FileUtils.getDeploymentRootName(dasApplicationPath);
				File downloadedFile = new File(downloadedPath);
				File deployedFile = new File(deployedPath);
				if (downloadedFile.exists()) {
					if (logger.isLoggable(JeusMessage_Deploy._130_LEVEL)) {
						logger.log(JeusMessage_Deploy._130_LEVEL, JeusMessage_Deploy._130, applicationId);
					}
					applicationDeploymentDescription.setApplicationPath(downloadedPath);
				} else if (deployedFile.exists()) {
					if (logger.isLoggable(JeusMessage_Deploy._130_LEVEL)) {
						logger.log(JeusMessage_Deploy._130_LEVEL, JeusMessage_Deploy._130, applicationId);
					}
					applicationDeploymentDescription.setApplicationPath(deployedPath);
				} else {
					throw new JeusDeploymentException(ErrorMsgManager
							.getLocalizedString(JeusMessage_Deploy._174));
				}
			}
			return true;
		} else if (serverCtx.isAdminServer()) {
			// --------------------------------------------------
			// to DAS MS mode
			// --------------------------------------------------
			if (logger.isLoggable(JeusMessage_Deploy._132_LEVEL)) {
				// The admin server uses its own path and reports that nothing was downloaded.
				logger.log(JeusMessage_Deploy._132_LEVEL, JeusMessage_Deploy._132, serverCtx.getServerName());
			}
			applicationDeploymentDescription.setApplicationPath(dasApplicationPath);
			return false;
		} else if (stagingFile != null && stagingFile.exists() && needToDownload == false) {
			// A staged copy already present is used when the caller disabled the download, and
			// staging mode is switched on.
			applicationDeploymentDescription.setApplicationPath(stagingFileName);
			applicationDeploymentDescription.setStagingMode(true);
			return false;
		} else if (appFile.isDirectory() && !applicationDeploymentDescription.isStagingMode()) {
			// A directory is referenced in place unless staging mode is on. In staging mode it
			// falls through to the staging and transfer path.
			if (logger.isLoggable(JeusMessage_Deploy._201_LEVEL)) {
				logger.log(JeusMessage_Deploy._201_LEVEL, JeusMessage_Deploy._201);
			}
			applicationDeploymentDescription.setApplicationPath(dasApplicationPath);
			return false;
		} else if (applicationDeploymentDescription.isShared()) {
			// Shared applications are read from the DAS path directly.
			if (logger.isLoggable(JeusMessage_Deploy._133_LEVEL)) {
				logger.log(JeusMessage_Deploy._133_LEVEL, JeusMessage_Deploy._133);
			}
			applicationDeploymentDescription.setApplicationPath(dasApplicationPath);
			return false;
		} else {

			// DAS host details come from the domain descriptor's admin server name, not from the
			// server context's DAS host info used by isSameMachineWithDAS.
			JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();
			String currentServerName = JeusEnvironment.getCurrentServerName();
			String dasName = configurationRoot.getDomainDescriptor().getAdminServerName();
			HostInfo dasHostInfo = serverCtx.getServerHostInfo(dasName);
			// --------------------------------------------------
			// to managed server mode
			// --------------------------------------------------
			String localAddress = serverCtx.getLocalAddress();
			// Same textual host comparison as isSameMachineWithDAS: a managed server on the DAS
			// machine reads the DAS path directly.
			if (localAddress.equals(dasHostInfo.getHostname())) {
				// ======================================================
				// Managed server already exists in DAS machine
				// ======================================================
				if (logger.isLoggable(JeusMessage_Deploy._134_LEVEL)) {
					logger.log(JeusMessage_Deploy._134_LEVEL, JeusMessage_Deploy._134, dasName, dasHostInfo, currentServerName, serverCtx.getLocalServerHostInfo());
				}
				applicationDeploymentDescription.setApplicationPath(dasApplicationPath);
				return false; // does not need to download anything
			} else {
				// ======================================================
				// Managed server is located on a remote machine.
				// ======================================================
				String destinationPath = domainCtx.getDownloadedAppDirName()
						+ File.separator + applicationId + File.separator + applicationFileName;
				if (applicationDeploymentDescription.isStagingMode() ||
						(stagingFile != null && stagingFile.exists())) {
					destinationPath = stagingFileName;
					if (stagingFile == null) {
						throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._131, applicationId));
					}
					applicationDeploymentDescription.setApplicationPath(stagingFileName);
					applicationDeploymentDescription.setStagingMode(true);
				} else {
					applicationDeploymentDescription.setApplicationPath(destinationPath);
				}
				// With the download disabled, only the path is resolved.
				if (needToDownload == false) {
					return false;
				}
				FileSynchronizer fileSynchronizer = FileSynchronizer.getInstance(dasHostInfo, SecurityCommonService.getCurrentSubject(), isBootTime);
				// receiveFile's result is returned as the download flag. When the transfer lock
				// for this file is already held, the method logs and returns false, leaving the
				// path set to the target.
				try {
					// the file should be from the DAS domain directory.
					return fileSynchronizer.receiveFile(dasApplicationPath, destinationPath, applicationId);
				} catch (AlreadyHoldingLockException e) {
					if (logger.isLoggable(JeusMessage_Deploy._254_LEVEL)) {
						logger.log(JeusMessage_Deploy._254_LEVEL, JeusMessage_Deploy._254, applicationId);
					}
					return false; // in this case, the lock is already held by other thread, or process.
				}
			}
		}
	}

	/**
	 * Copies or downloads the deployment plan of the application into this server.
	 */
	public boolean downloadDeploymentPlan(ApplicationDeploymentDescription applicationDeploymentDescription)
			throws Exception {
		String deploymentPlanName = applicationDeploymentDescription.getDeploymentPlanName();
		// With no plan configured there is nothing to do.
		if (deploymentPlanName == null) {
			return false;
		}

		ServerContext serverContext = JeusEnvironment.currentServerContext();
		DomainContext domainContext = JeusEnvironment.currentDomain();

		// The plan's place on this server is deployed/<id>/<plan name>, the same place distribute
		// copies it to at boot time.
		File deploymentPlanInThisServer = new File(serverContext.getDeployedDirPath() + File.separator + applicationDeploymentDescription.getApplicationId() + File.separator + deploymentPlanName);

		HostInfo dASHostInfo = serverContext.getServerHostInfo(JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAdminServerName());

		String localAddress = serverContext.getLocalAddress();
		// Independent mode is lenient. On the DAS machine the plan is copied from the domain's
		// plan directory when timestamps differ, and a failed copy or missing DAS plan is
		// tolerated when a local copy exists. On another host only the local copy is checked.
		// Returns false on every path that does not throw.
		if (serverContext.isIndependentMode()) {
			// to independent MS mode
			if (localAddress.equals(dASHostInfo.getHostname())) {
				File deploymentPlanInDAS = new File(domainContext.getDeploymentPlanDirPath() + File.separator + deploymentPlanName);
				if (logger.isLoggable(JeusMessage_Deploy._129_LEVEL)) {
					logger.log(JeusMessage_Deploy._129_LEVEL, JeusMessage_Deploy._129, JeusEnvironment.getCurrentServerName());
				}
				if (deploymentPlanInDAS.exists()) {
					// Equal modification times are taken as up to date, so no copy is made.
					if (deploymentPlanInThisServer.exists() &&
							(deploymentPlanInDAS.lastModified() == deploymentPlanInThisServer.lastModified())) {
						if (logger.isLoggable(JeusMessage_Deploy._203_LEVEL)) {
							logger.log(JeusMessage_Deploy._203_LEVEL, JeusMessage_Deploy._203, deploymentPlanName);
						}
					} else {
						try {
							if (logger.isLoggable(JeusMessage_Deploy._204_LEVEL)) {
								logger.log(JeusMessage_Deploy._204_LEVEL, JeusMessage_Deploy._204, deploymentPlanName);
							}
							FileUtils.copyWithLastModified(deploymentPlanInDAS, deploymentPlanInThisServer);
						} catch (IOException e) {
							if (!deploymentPlanInThisServer.exists()) {
								throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._206, deploymentPlanName), e);
							} else if (logger.isLoggable(JeusMessage_Deploy._205_LEVEL)) {
								logger.log(JeusMessage_Deploy._205_LEVEL, JeusMessage_Deploy._205, deploymentPlanName);
							}
						}
					}
				} else {
					if (!deploymentPlanInThisServer.exists()) {
						throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._208, deploymentPlanName));
					} else if (logger.isLoggable(JeusMessage_Deploy._207_LEVEL)) {
						logger.log(JeusMessage_Deploy._207_LEVEL, JeusMessage_Deploy._207, deploymentPlanName);
					}
				}
			} else {
				if (!deploymentPlanInThisServer.exists()) {
					throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._208, deploymentPlanName));
				} else if (logger.isLoggable(JeusMessage_Deploy._209_LEVEL)) {
					logger.log(JeusMessage_Deploy._209_LEVEL, JeusMessage_Deploy._209, deploymentPlanName);
				}
			}
			return false;
		} else if (localAddress.equals(dASHostInfo.getHostname())) {
			// A non-independent server on the DAS machine is strict: a missing DAS plan or a
			// failed copy throws. True means a copy was made; false means the local copy was
			// current.
			File deploymentPlanInDAS = new File(domainContext.getDeploymentPlanDirPath() + File.separator + deploymentPlanName);
			if (logger.isLoggable(JeusMessage_Deploy._129_LEVEL)) {
				logger.log(JeusMessage_Deploy._129_LEVEL, JeusMessage_Deploy._129, deploymentPlanName);
			}
			if (deploymentPlanInDAS.exists()) {
				if (deploymentPlanInThisServer.exists() &&
						(deploymentPlanInDAS.lastModified() == deploymentPlanInThisServer.lastModified())) {
					if (logger.isLoggable(JeusMessage_Deploy._203_LEVEL)) {
						logger.log(JeusMessage_Deploy._203_LEVEL, JeusMessage_Deploy._203, deploymentPlanName);
					}
					return false;
				}
				try {
					if (logger.isLoggable(JeusMessage_Deploy._204_LEVEL)) {
						logger.log(JeusMessage_Deploy._204_LEVEL, JeusMessage_Deploy._204, deploymentPlanName);
					}
					FileUtils.copyWithLastModified(deploymentPlanInDAS, deploymentPlanInThisServer);
					return true;
				} catch (IOException e) {
					throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._216, deploymentPlanName), e);
				}
			} else {
				throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._202, deploymentPlanName));
			}
		} else {
			// to managed server mode
			if (logger.isLoggable(JeusMessage_Deploy._217_LEVEL)) {
				logger.log(JeusMessage_Deploy._217_LEVEL, JeusMessage_Deploy._217, deploymentPlanName);
			}
			// Remote managed server: the plan is requested from the DAS by a deploymentplan:/ name
			// and the transfer result is returned; any exception propagates.
			FileSynchronizer fileSynchronizer = FileSynchronizer.getInstance(dASHostInfo, SecurityCommonService.getCurrentSubject());
			return fileSynchronizer.receiveFile("deploymentplan:/" + deploymentPlanName, deploymentPlanInThisServer.getAbsolutePath());
		}
	}

	/**
	 * Method to download deployment plans
	 * If deployment plan already exists or has already been downloaded, it will not be downloaded.
	 * If download fails, it could still be deployed if an existing deployment plan exists.
	 * And the name of the deployment plan failed to download is added to set.
	 *
	 * @param deploymentPlanNameSet set of deployment plan names
	 * @return set of names of deployment plans that failed to download
	 */
	public Set<String> downloadDeploymentPlans(Set<String> deploymentPlanNameSet) {
		// Failures are collected rather than thrown, so one bad plan does not stop the others; an
		// empty input yields an empty set.
		Set<String> deploymentPlanNameSetDownloadFailed = new HashSet<String>();

		for (String deploymentPlanName : deploymentPlanNameSet) {
			ServerContext serverContext = JeusEnvironment.currentServerContext();
			DomainContext domainContext = JeusEnvironment.currentDomain();

			// Unlike downloadDeploymentPlan, the target is this server's deployment-plans
			// directory, not deployed/<id>.
			File deploymentPlanInThisServer = new File(serverContext.getDeploymentplansDirPath() + File.separator + deploymentPlanName);

			HostInfo dASHostInfo = serverContext.getServerHostInfo(JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAdminServerName());

			String localAddress = serverContext.getLocalAddress();
			// Same three-way split as downloadDeploymentPlan; each case that throws there adds the
			// name to the failed set here. In independent mode, a missing or failed copy counts as
			// failed only when no local copy exists.
			if (serverContext.isIndependentMode()) {
				// to independent MS mode
				if (localAddress.equals(dASHostInfo.getHostname())) {
					File deploymentPlanInDAS = new File(domainContext.getDeploymentPlanDirPath() + File.separator + deploymentPlanName);
					if (logger.isLoggable(JeusMessage_Deploy._129_LEVEL)) {
						logger.log(JeusMessage_Deploy._129_LEVEL, JeusMessage_Deploy._129, JeusEnvironment.getCurrentServerName());
					}
					if (deploymentPlanInDAS.exists()) {
						if (deploymentPlanInThisServer.exists() &&
								(deploymentPlanInDAS.lastModified() == deploymentPlanInThisServer.lastModified())) {
							if (logger.isLoggable(JeusMessage_Deploy._203_LEVEL)) {
								logger.log(JeusMessage_Deploy._203_LEVEL, JeusMessage_Deploy._203, deploymentPlanName);
							}
						} else {
							try {
								if (logger.isLoggable(JeusMessage_Deploy._204_LEVEL)) {
									logger.log(JeusMessage_Deploy._204_LEVEL, JeusMessage_Deploy._204, deploymentPlanName);
								}
								FileUtils.copyWithLastModified(deploymentPlanInDAS, deploymentPlanInThisServer);
							} catch (IOException e) {
								if (deploymentPlanInThisServer.exists()) {
									if (logger.isLoggable(JeusMessage_Deploy._205_LEVEL)) {
										logger.log(JeusMessage_Deploy._205_LEVEL, JeusMessage_Deploy._205, deploymentPlanName);
									}
								} else {
									if (logger.isLoggable(JeusMessage_Deploy._206_LEVEL)) {
										logger.log(JeusMessage_Deploy._206_LEVEL, JeusMessage_Deploy._206, deploymentPlanName);
									}
									deploymentPlanNameSetDownloadFailed.add(deploymentPlanName);
								}
							}
						}
					} else {
						if (deploymentPlanInThisServer.exists()) {
							if (logger.isLoggable(JeusMessage_Deploy._207_LEVEL)) {
								logger.log(JeusMessage_Deploy._207_LEVEL, JeusMessage_Deploy._207, deploymentPlanName);
							}
						} else {
							if (logger.isLoggable(JeusMessage_Deploy._208_LEVEL)) {
								logger.log(JeusMessage_Deploy._208_LEVEL, JeusMessage_Deploy._208, deploymentPlanName);
							}
							deploymentPlanNameSetDownloadFailed.add(deploymentPlanName);
						}
					}
				} else {
					if (deploymentPlanInThisServer.exists()) {
						if (logger.isLoggable(JeusMessage_Deploy._209_LEVEL)) {
							logger.log(JeusMessage_Deploy._209_LEVEL, JeusMessage_Deploy._209, deploymentPlanName);
						}
					} else {
						if (logger.isLoggable(JeusMessage_Deploy._208_LEVEL)) {
							logger.log(JeusMessage_Deploy._208_LEVEL, JeusMessage_Deploy._208, deploymentPlanName);
						}
						deploymentPlanNameSetDownloadFailed.add(deploymentPlanName);
					}
				}
			} else if (localAddress.equals(dASHostInfo.getHostname())) {
				File deploymentPlanInDAS = new File(domainContext.getDeploymentPlanDirPath() + File.separator + deploymentPlanName);
				if (logger.isLoggable(JeusMessage_Deploy._129_LEVEL)) {
					logger.log(JeusMessage_Deploy._129_LEVEL, JeusMessage_Deploy._129, deploymentPlanName);
				}
				if (deploymentPlanInDAS.exists()) {
					if (deploymentPlanInThisServer.exists() &&
							(deploymentPlanInDAS.lastModified() == deploymentPlanInThisServer.lastModified())) {
						if (logger.isLoggable(JeusMessage_Deploy._203_LEVEL)) {
							logger.log(JeusMessage_Deploy._203_LEVEL, JeusMessage_Deploy._203, deploymentPlanName);
						}
						// The local copy is current, so skip to the next plan.
						continue;
					}
					try {
						if (logger.isLoggable(JeusMessage_Deploy._204_LEVEL)) {
							logger.log(JeusMessage_Deploy._204_LEVEL, JeusMessage_Deploy._204, deploymentPlanName);
						}
						FileUtils.copyWithLastModified(deploymentPlanInDAS, deploymentPlanInThisServer);
					} catch (IOException e) {
						if (logger.isLoggable(JeusMessage_Deploy._216_LEVEL)) {
							logger.log(JeusMessage_Deploy._216_LEVEL, JeusMessage_Deploy._216, deploymentPlanName);
						}
						// On the DAS machine outside independent mode, a failed copy counts as
						// failed even if an older local copy exists.
						deploymentPlanNameSetDownloadFailed.add(deploymentPlanName);
					}
				} else {
					if (logger.isLoggable(JeusMessage_Deploy._202_LEVEL)) {
						logger.log(JeusMessage_Deploy._202_LEVEL, JeusMessage_Deploy._202, deploymentPlanName);
					}
					deploymentPlanNameSetDownloadFailed.add(deploymentPlanName);
				}
			} else {
				// to managed server mode
				if (logger.isLoggable(JeusMessage_Deploy._217_LEVEL)) {
					logger.log(JeusMessage_Deploy._217_LEVEL, JeusMessage_Deploy._217, deploymentPlanName);
				}
				try {
					// Any transfer exception, not only IOException, marks the plan as failed.
					FileSynchronizer fileSynchronizer = FileSynchronizer.getInstance(dASHostInfo, SecurityCommonService.getCurrentSubject());
					fileSynchronizer.receiveFile("deploymentplan:/" + deploymentPlanName, deploymentPlanInThisServer.getAbsolutePath());
				} catch (Exception exception) {
					if (logger.isLoggable(JeusMessage_Deploy._218_LEVEL)) {
						logger.log(JeusMessage_Deploy._218_LEVEL, JeusMessage_Deploy._218, deploymentPlanName);
					}
					deploymentPlanNameSetDownloadFailed.add(deploymentPlanName);
				}
			}
		}
		return deploymentPlanNameSetDownloadFailed;
	}

	/**
	 * If the ApplicationDeploymentDescription.applicaitonPath is relative path,
	 * convert the path to absolute path. Determines the application name if it
	 * is not set. The given applicationDeploymentDescription is updated and
	 * returned.
	 * 
	 * @param applicationDeploymentDescription application deployment
	 *            description
	 * @param isRedeploy deployer is for redeploy
	 * @return the updated application deployment description
	 * @throws JeusDeploymentException In case the application name is already
	 *              used, or there is no application where applicationPath
	 *              indicates
	 */
	public ApplicationDeploymentDescription determineApplicationDeploymentDescription(
			ApplicationDeploymentDescription applicationDeploymentDescription, boolean isRedeploy) throws JeusDeploymentException {

		String applicationPath = applicationDeploymentDescription.getApplicationPath();

		// The path must already be set, as downloadAppFile does on its non-throwing paths.
		if (applicationPath == null) {
			throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._176,
					applicationDeploymentDescription.getApplicationId()));
		} else {
			File application = new File(applicationPath);

			// A relative path is resolved against this server's deployed directory and written
			// back; for example, shop.ear becomes <deployed>/shop.ear.
			if (!application.isAbsolute()) {
				applicationPath = JeusEnvironment.currentServerContext().getDeployedDirPath() + File.separator + applicationPath;
				application = new File(applicationPath);
				applicationDeploymentDescription.setApplicationPath(applicationPath);
			}

			// Thrown as RegisteredFileNotFoundException, which distribute logs as a one-line
			// message.
			if (!application.exists()) {
				throw new RegisteredFileNotFoundException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._175, new Object[]{applicationDeploymentDescription.getApplicationId(), applicationPath}));
			}

			AbstractArchive applicationArchive = null;
			try {
				try {
					applicationArchive = ArchiveHelper.openArchive(applicationDeploymentDescription.getApplicationPath());
				} catch (IOException e) {
					throw new JeusDeploymentException(ErrorMsgManager.
							getLocalizedString(JeusMessage_Deploy._177, applicationDeploymentDescription.getApplicationPath()), e);
				}

				String applicationNameDetermined = applicationDeploymentDescription.getApplicationName();
				// An explicit name wins. Otherwise the name is resolved from the archive for the
				// five known types and stays null for any other type.
				if (applicationNameDetermined == null) {
					try {
						if (applicationDeploymentDescription.getApplicationType().equals(JeusModuleType.EAR)) {
							applicationNameDetermined = ModuleNameResolver.getModuleName(applicationArchive, ModuleType.EAR);
						} else if (applicationDeploymentDescription.getApplicationType().equals(JeusModuleType.EJB)) {
							applicationNameDetermined = ModuleNameResolver.getModuleName(applicationArchive, ModuleType.EJB);
						} else if (applicationDeploymentDescription.getApplicationType().equals(JeusModuleType.CAR)) {
							applicationNameDetermined = ModuleNameResolver.getModuleName(applicationArchive, ModuleType.CAR);
						} else if (applicationDeploymentDescription.getApplicationType().equals(JeusModuleType.RAR)) {
							applicationNameDetermined = ModuleNameResolver.getModuleName(applicationArchive, ModuleType.RAR);
						} else if (applicationDeploymentDescription.getApplicationType().equals(JeusModuleType.WAR)) {
							applicationNameDetermined = ModuleNameResolver.getModuleName(applicationArchive, ModuleType.WAR);
						}
					} catch (Throwable th) {
						throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._181), th);
					}
				}

				// Skipped on redeploy because the running copy owns the name. On a first
				// deployment this call also claims the name until postDistribute.
				if (!isRedeploy && isAppNameAlreadyUsed(applicationNameDetermined)) {
					throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._52, applicationNameDetermined));
				}

				applicationDeploymentDescription.setApplicationName(applicationNameDetermined);

				try {
					// Values from deploy.properties only fill gaps: each is applied only when the
					// description has not set it. keep-generated and fast-deploy accept only true
					// or false in any case, and classloading only isolated or shared. The security
					// domain accepts any non-null value.
					if (applicationArchive.contains(DEPLOY_PROPERTIES_FILE_NAME)) {
						InputStream is = applicationArchive.getEntry(DEPLOY_PROPERTIES_FILE_NAME);
						Properties properties = new Properties();
						try {
							properties.load(is);
						} finally {
							is.close();
						}

						String keepgen = properties.getProperty(KEEP_GENERATED);
						// The test is on the current boolean, so a description holding false is
						// treated as unset: false plus keep-generated=TRUE gives true. A
						// description holding true is never turned off.
						if (!applicationDeploymentDescription.isKeepGenerated() && (Boolean.TRUE.toString().equalsIgnoreCase(keepgen) ||
								Boolean.FALSE.toString().equalsIgnoreCase(keepgen))) {
							applicationDeploymentDescription.setKeepGenerated(Boolean.parseBoolean(keepgen));
						}

						String classloading = properties.getProperty(CLASSLOADING);
						if (!applicationDeploymentDescription.isSetClassLoading() && (ClassLoading.ISOLATED.toString().equalsIgnoreCase(classloading) ||
								ClassLoading.SHARED.toString().equalsIgnoreCase(classloading))) {
							applicationDeploymentDescription.setClassLoading(ClassLoading.ISOLATED.toString().equalsIgnoreCase(classloading) ? ClassLoading.ISOLATED : ClassLoading.SHARED);
						}

						String fastDeploy = properties.getProperty(FAST_DEPLOY);
						if (!applicationDeploymentDescription.isFastDeploy() && (Boolean.TRUE.toString().equalsIgnoreCase(fastDeploy) || Boolean.FALSE.toString().equalsIgnoreCase(fastDeploy))) {
							applicationDeploymentDescription.setFastDeploy(Boolean.parseBoolean(fastDeploy));
						}

						String autoRedeployInterval = properties.getProperty(AUTO_REDEPLOY_INTERVAL);
						// Taken only when the description's interval is zero or negative. A
						// non-numeric value is printed and ignored, leaving the interval
						// unchanged.
						if (applicationDeploymentDescription.getAutoRedeployInterval() <= 0 && autoRedeployInterval != null) {
							try {
								Long autoRedeployIntervalLongValue = Long.parseLong(autoRedeployInterval);
								applicationDeploymentDescription.setAutoRedeployInterval(autoRedeployIntervalLongValue);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}

						String securityDomain = properties.getProperty(SECURITY_DOMAIN);
						if (applicationDeploymentDescription.getSecurityDomainName() == null && securityDomain != null) {
							applicationDeploymentDescription.setSecurityDomainName(securityDomain);
						}
					}
				} catch (IOException e) {
					//no deploy property file in application
				}
			} finally {
				// The archive is closed on every path; close errors are ignored.
				try {
					if (applicationArchive != null) {
						applicationArchive.close();
					}
				} catch (IOException ignored) {

				}
			}

			// Directory mode is recomputed from the final path.
			// determineGracefulRedeploymentInformation and extractApplication both depend on it.
			File application1 = new File(applicationDeploymentDescription.getApplicationPath());
			if (application1.isDirectory()) {
				applicationDeploymentDescription.setDirectoryMode(true);
			} else {
				applicationDeploymentDescription.setDirectoryMode(false);
			}

			String securityDomainNameDetermined = applicationDeploymentDescription.getSecurityDomainName();
			// The default application domain is assigned only when the security service is
			// installed; otherwise the name stays null.
			if (securityDomainNameDetermined == null && SecurityInstaller.isSecurityInstalled()) {
				applicationDeploymentDescription.setSecurityDomainName(Domain.DEFAULT_APPLICATION_DOMAIN_NAME);
			}

			return applicationDeploymentDescription;
		}
	}

	/**
	 * Reads the graceful-redeploy flag from the manifest and, when it is set, derives the packaged
	 * time and next name index. Nothing is written to the index map here, so a failed attempt does
	 * not use up an index.
	 */
	private GracefulRedeploymentInformation determineGracefulRedeploymentInformation(
			ApplicationDeploymentDescription deploymentDescription) throws JeusDeploymentException {
		GracefulRedeploymentInformation redeployInfo = new GracefulRedeploymentInformation();
		boolean isGracefulRedeployUsed = false;
		AbstractArchive abstractArchive = null;

		try {
			// The directory-mode flag picks the archive kind, so it must already be set, by
			// determineApplicationDeploymentDescription or by the caller.
			if (deploymentDescription.isDirectoryMode()) {
				abstractArchive = FileArchiveFactory.openArchiveStatic(deploymentDescription.getApplicationPath());
			} else {
				abstractArchive = JarArchiveFactory.openArchiveStatic(deploymentDescription.getApplicationPath());
			}

			Manifest manifest = abstractArchive.getManifest();
			if (manifest != null) {
				Attributes attribs = manifest.getMainAttributes();
				// Boolean.parseBoolean enables graceful redeploy only for the value true, in any
				// case. A missing attribute or missing manifest means false.
				isGracefulRedeployUsed = Boolean.parseBoolean(attribs.
						getValue("Jeus-Use-Graceful-Redeploy"));
			}
		} catch (IOException e) {
			throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._51), e);
		} finally {
			try {
				if (abstractArchive != null) {
					abstractArchive.close();
				}
			} catch (IOException e) {
			}
		}

		String applicationIndex = null;
		String applicationTime = null;

		if (isGracefulRedeployUsed) {
			// The packaged time is the file's last-modified time, with 716 added for system
			// applications. For example, a time of 1000 gives "1000", or "1716" for a system
			// application.
			long fileLMT = new File(deploymentDescription.getApplicationPath()).lastModified();
			applicationTime = Long.toString(deploymentDescription.isSystemApp() ? fileLMT + 716 : fileLMT);

			Integer applicationIndexAsInteger;
			// The next index is the last one plus one, restarting at 1 after 9, and formatted with
			// two digits. No previous index gives 01, previous 3 gives 04, and previous 9 gives
			// 10, which wraps to 01.
			if (applicationNameToIndexMap.containsKey(deploymentDescription.getApplicationName())) {
				applicationIndexAsInteger = applicationNameToIndexMap.get(deploymentDescription.getApplicationName());
				applicationIndexAsInteger++;
			} else {
				applicationIndexAsInteger = 1;
			}

			if (applicationIndexAsInteger > 9) {
				applicationIndexAsInteger = 1;
			}

			applicationIndex = String.format("%02d", applicationIndexAsInteger);
		}

		// Without graceful support, both the index and the packaged time stay null.
		redeployInfo.setIsGracefulRedeploymentSupported(isGracefulRedeployUsed);
		redeployInfo.setApplicationIndex(applicationIndex);
		redeployInfo.setApplicationPackagedTime(applicationTime);

		return redeployInfo;
	}

	/**
	 * Builds the deployer, checks its generation directory and extracts the archive. On any
	 * Throwable, the partly built deployer is undistributed and the failure is rethrown as
	 * JeusDeploymentException, unwrapped when it already is one.
	 */
	private AbstractDeployer prepareDistribution(ApplicationDeploymentDescription deploymentDescription,
												 GracefulRedeploymentInformation redeployInformation, boolean isBootTime, boolean isRedeploy) throws JeusDeploymentException {
		AbstractDeployer deployer = null;

		try {
			deployer = makeDeployer(deploymentDescription, redeployInformation, isBootTime, isRedeploy);

			deployer.checkGenerationDirectory();

			extractApplication(deployer);

			return deployer;

		} catch (Throwable throwable) {
			if (deployer != null) {
				try {
					deployer.undistribute();
				} catch (Exception ignored) {
				}
			}

			if (throwable instanceof JeusDeploymentException) {
				throw (JeusDeploymentException) throwable;
			}

			throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._27,
					deploymentDescription.getApplicationName()), throwable);
		}
	}

	private AbstractDeployer makeDeployer(ApplicationDeploymentDescription deploymentDescription, GracefulRedeploymentInformation redeployInformation,
										  boolean isBootTime, boolean isRedeploy) throws Exception {
		// Depends on init having set j2EEServer.
		ObjectName j2eeServerName = j2EEServer.getObjectName();
		String applicationName = deploymentDescription.getApplicationName();
		String packagedTime = redeployInformation.getApplicationPackagedTime();
		AbstractDeployer deployer = null;

		if (deploymentDescription.getApplicationType().equals(JeusModuleType.EAR)) {
			try {
				// EAR deployers come from the EAR factory with a null fourth argument and the
				// redeploy flag.
				deployer = earDeployerFactory.createDeployer(applicationName, packagedTime, j2eeServerName, null, isRedeploy);
				deployer.initialize(deploymentDescription, redeployInformation);
			} catch (InstanceAlreadyExistsException ex) { // for CTS
				// When the MBean name is taken, the error is final unless CTS_ENABLED is set and
				// the existing MBean has name lifecycle_ejb_vehicle. That MBean's ObjectName is
				// parsed from the exception message. It is then undeployed, and an EARDeployer is
				// built directly, bypassing the factory.
				if (!JeusProperties.CTS_ENABLED) {
					throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_JMX.JMX_40, deploymentDescription.getApplicationName()));
				}

				String message = ex.getMessage();
				ObjectName connectorObject = new ObjectName(message);
				if (!connectorObject.getKeyProperty("name").equals("lifecycle_ejb_vehicle")) {
					throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_JMX.JMX_40, deploymentDescription.getApplicationName()));
				}
				j2EEServer.getMbs().invoke(new ObjectName(message), "undeploy", null, null);
				J2EEApplication mbean = (J2EEApplication) J2EEApplication.createMBean(applicationName, packagedTime, j2eeServerName);
				deployer = new EARDeployer(mbean);
				mbean.setDeployer(deployer);
				deployer.initialize(deploymentDescription, redeployInformation);
			}
		} else {
			// EJB and WAR use the injected factories. CAR and RAR build their MBean and deployer
			// here and link the MBean back to the deployer.
			if (deploymentDescription.getApplicationType().equals(JeusModuleType.EJB)) {
				deployer = ejbModuleDeployerFactory.createDeployer(
						applicationName,
						packagedTime,
						j2eeServerName,
						null, isRedeploy);
			} else if (deploymentDescription.getApplicationType().equals(JeusModuleType.CAR)) {
				AppClientModule mbean = AppClientModule.createMBean(applicationName, j2eeServerName);
				deployer = new AppClientModuleDeployer(mbean);
				mbean.setDeployer(deployer);
			} else if (deploymentDescription.getApplicationType().equals(JeusModuleType.RAR)) {
				ResourceAdapterModuleInternal mbean =
						ResourceAdapterModuleInternal.createMBean(applicationName, j2eeServerName);
				deployer = new ResourceAdapterModuleDeployer(mbean);
				mbean.setDeployer(deployer);
			} else if (deploymentDescription.getApplicationType().equals(JeusModuleType.WAR)) {
				deployer = webModuleDeployerFactory.createDeployer(applicationName, packagedTime, j2eeServerName, null, isRedeploy);
			}
			// The assert is checked only with assertions enabled; otherwise an unsupported type
			// leaves deployer null.
			assert (deployer != null);

			ModuleDeploymentDescription moduleDeploymentDescription = new ModuleDeploymentDescription();
			// A standalone module gets a module description whose URI is the file-name part of the
			// application path. It is initialised through the ModuleDeployer form.
			moduleDeploymentDescription.setModuleUri(FileUtils.getFileNameFromPath(deploymentDescription.getApplicationPath()));
			((ModuleDeployer) deployer).initialize(deploymentDescription, moduleDeploymentDescription, redeployInformation);
		}
		// The boot-time flag is set on every deployer after initialisation.
		deployer.setBootTime(isBootTime);
		return deployer;
	}

	private void extractApplication(AbstractDeployer deployer) throws JeusDeploymentException {
		ApplicationDeploymentDescription applicationDeploymentDescription = deployer.getApplicationDeploymentDescription();
		// Directory applications are used in place, and a deployer that reuses its deployed image
		// skips extraction.
		if (!applicationDeploymentDescription.isDirectoryMode()) {
			try {
				if (!deployer.isUseDeployedImage()) {
					extractArchivedApp(applicationDeploymentDescription.getApplicationPath(),
							deployer.getDeploymentRootArchive().getArchiveUri()
					);
				}
			} catch (IOException e) {
				// On an extraction error, the partly written deployment root is deleted before the
				// failure is reported.
				if (deployer.getDeploymentRootArchive() != null) {
					deployer.getDeploymentRootArchive().delete();
				}
				throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._114,
						applicationDeploymentDescription.getApplicationPath(),
						deployer.getDeploymentRootArchive().getArchiveUri()), e);
			}
		}
	}

	/**
	 * Replaces the deployment root with a fresh extraction of the archive. The root's parent
	 * directory is opened, any existing entry with the root's name is deleted, and the archive is
	 * extracted under that name. The archive is closed on every path.
	 */
	public static void extractArchivedApp(String applicationAbsolutePath, String deploymentRootPath) throws IOException, JeusDeploymentException {
		InputJarArchive applicationArchive = null;
		String deploymentRootParentDirectory = FileUtils.getParentDirectory(deploymentRootPath);
		String deploymentRootName = FileUtils.getFileNameFromPath(deploymentRootPath);

		try {
			// The cast requires ArchiveHelper to return an InputJarArchive for this path; a null
			// result is reported as a missing file.
			applicationArchive = (InputJarArchive) ArchiveHelper.openArchive(applicationAbsolutePath);

			if (applicationArchive == null) {
				throw new RegisteredFileNotFoundException(applicationAbsolutePath);
			}

			// if deploymentRoot exists, remove it.
			FileArchive parentDirectoryArchive = FileArchiveFactory.createArchiveStatic(deploymentRootParentDirectory);
			// Deleting first keeps files from an earlier extraction out of the new root.
			if (parentDirectoryArchive.contains(deploymentRootName)) {
				parentDirectoryArchive.deleteEntry(deploymentRootName);
			}

			applicationArchive.extractArchive(parentDirectoryArchive, deploymentRootName);
		} finally {
			try {
				if (applicationArchive != null) {
					applicationArchive.close();
				}
			} catch (IOException ignored) {

			}
		}
	}

	/**
	 * Registers a deployer under its id, newest first.
	 */
	private void addDeployer(String applicationId, AbstractDeployer deployedObject) {
		DeployerListHolder deployerListHolder = deployersMap.get(applicationId);

		// For an existing holder, the new deployer goes to index 0, so an older copy moves to
		// index 1.
		if (deployerListHolder != null) {
			deployerListHolder.lock.lock();
			try {
				deployerListHolder.deployerList.add(0, deployedObject);
			} finally {
				deployerListHolder.lock.unlock();
			}
		} else {
			deployerListHolder = new DeployerListHolder();
			// putIfAbsent settles a race between two first registrations. The loser uses the
			// winner's holder and appends to its list rather than inserting at index 0.
			DeployerListHolder currentHolder = deployersMap.putIfAbsent(applicationId, deployerListHolder);
			if (currentHolder == null) {
				currentHolder = deployerListHolder;
			}
			currentHolder.lock.lock();
			try {
				currentHolder.deployerList.add(deployedObject);
			} finally {
				currentHolder.lock.unlock();
			}
		}
	}

	private void updateApplicationNameToIndexMap(GracefulRedeploymentInformation gracefulRedeploymentInformation,
												 ApplicationDeploymentDescription deploymentDescription) {
		// Records the index only for graceful-capable applications; for example, index "04" is
		// stored as 4.
		if (gracefulRedeploymentInformation != null) {
			if (gracefulRedeploymentInformation.isGracefulRedeploymentSupported()) {
				if (gracefulRedeploymentInformation.getApplicationIndex() != null) {
					applicationNameToIndexMap.put(deploymentDescription.getApplicationName(),
							Integer.parseInt(gracefulRedeploymentInformation.getApplicationIndex()));
				}
			}
		}
	}

	/**
	 * Selection for a list [new, old]: finding-old returns old, finding-new returns new, and
	 * neither returns new. With a single deployer the finding flags return null. A null id,
	 * unknown id or empty list also returns null.
	 */
	public AbstractDeployer getDeployer(ApplicationDeploymentDescription deploymentDescription) {
		String applicationId = deploymentDescription.getApplicationId();
		if (applicationId == null) {
			return null;
		}

		DeployerListHolder deployerListHolder = deployersMap.get(applicationId);
		if (deployerListHolder == null) {
			return null;
		}

		deployerListHolder.lock.lock();
		try {
			if (deploymentDescription.isFindingOldApplication()) {
				if (deployerListHolder.deployerList.size() > 1) {
					return deployerListHolder.deployerList.get(1); // oldapplicationID
				} else {
					return null;
				}
			} else if (deploymentDescription.isFindingNewApplication()) {
				if (deployerListHolder.deployerList.size() > 1) {
					return deployerListHolder.deployerList.get(0); // newapplicationID
				} else {
					return null;
				}
			} else {
				if (deployerListHolder.deployerList.isEmpty()) {
					return null;
				} else {
					return deployerListHolder.deployerList.get(0);
				}
			}
		} finally {
			deployerListHolder.lock.unlock();
		}
	}

	/**
	 * Looks up the head deployer for an id, with no finding flags.
	 */
	public AbstractDeployer getDeployer(String applicationId) {
		ApplicationDeploymentDescription description = new ApplicationDeploymentDescription();
		description.setApplicationId(applicationId);
		return getDeployer(description);
	}

	/**
	 * An id is deployable when nothing is registered, or when the head copy is INSTALLED, STOPPING
	 * or UNDISTRIBUTING; every other state blocks it.
	 */
	public boolean isDeployable(String applicationId) {
		ApplicationDeploymentDescription description = new ApplicationDeploymentDescription();
		description.setApplicationId(applicationId);
		AbstractDeployer deployer = getDeployer(description);

		if (deployer == null) {
			return true;
		} else {
			ApplicationState state = deployer.getState();
			// If state is one of these, it can be deployed with that id
			switch (state) {
				case INSTALLED:
				case STOPPING:
				case UNDISTRIBUTING:
					return true;
			}
			return false;
		}
	}

	/**
	 * Only a head copy in DISTRIBUTING, DISTRIBUTED, STARTING or RUNNING can be undeployed; an
	 * unknown id cannot.
	 */
	public boolean isUndeployable(String applicationId) {
		ApplicationDeploymentDescription description = new ApplicationDeploymentDescription();
		description.setApplicationId(applicationId);
		AbstractDeployer deployer = getDeployer(description);
		if (deployer == null) {
			return false;
		} else {
			ApplicationState state = deployer.getState();
			// If the state is not one of these, it cannot be undeployed by the admin command
			switch (state) {
				case DISTRIBUTING:
				case DISTRIBUTED:
				case STARTING:
				case RUNNING:
					return true;
			}
			return false;
		}
	}

	/**
	 * Only the head copy per id is considered, each read under its holder's lock.
	 */
	public List<AbstractDeployer> getDeployedClusteredApplications() {
		List<AbstractDeployer> clusteredApps = new ArrayList<AbstractDeployer>();
		for (DeployerListHolder deployerListHolder : deployersMap.values()) {
			deployerListHolder.lock.lock();
			try {
				if (!deployerListHolder.deployerList.isEmpty()) {
					AbstractDeployer deployer = deployerListHolder.deployerList.get(0);
					if (deployer.isClusteredApplication()) {
						clusteredApps.add(deployer);
					}
				}
			} finally {
				deployerListHolder.lock.unlock();
			}
		}
		return clusteredApps;
	}

	/**
	 * First checks the head copy of every registered id, then claims the name in appNameFenceMap.
	 * Take two concurrent first deployments named shop: the first putIfAbsent returns null and
	 * proceeds, and the second gets the marker back and is refused.
	 */
	private boolean isAppNameAlreadyUsed(String appName) {
		for (String id : deployersMap.keySet()) {
			DeployerListHolder deployerListHolder = deployersMap.get(id);
			deployerListHolder.lock.lock();
			try {
				if (deployerListHolder.deployerList.isEmpty()) continue;
				AbstractDeployer deployer = deployerListHolder.deployerList.get(0);
				if (appName.equals(deployer.getApplicationName())) {
					return true;
				}
			} finally {
				deployerListHolder.lock.unlock();
			}
		}

		/**
		 * This code avoids the problem that two applications deploy with the same alias at the same time.
		 * If the same alias is used to deploy application concurrently, only one avoids registering.
		 */
		return appNameFenceMap.putIfAbsent(appName, dummy) != null;
	}

	/**
	 * Clears every name claim at once, including names claimed by other distributions still in
	 * progress.
	 */
	public void postDistribute() {
		appNameFenceMap.clear();
	}

	/**
	 * Returns the head copy's target module id, or null when nothing matches.
	 */
	public TargetModuleID getTargetModuleID(ApplicationDeploymentDescription applicationDeploymentDescription) {
		AbstractDeployer deployer = getDeployer(applicationDeploymentDescription);

		if (deployer != null) {
			return deployer.getTargetModuleID();
		}

		return null;
	}

	/**
	 * Head copies of the given type, or of all types when moduleType is null.
	 */
	public Collection<TargetModuleID> getAvailableModules(JeusModuleType moduleType) throws Exception {
		ArrayList<TargetModuleID> list = new ArrayList<TargetModuleID>();
		for (AbstractDeployer app : getSpecificTypeApplications(moduleType)) {
			list.add(app.getTargetModuleID());
		}
		return list;
	}

	/**
	 * Head copies whose state is anything but RUNNING.
	 */
	public Collection<TargetModuleID> getNonRunningModules(JeusModuleType moduleType) throws Exception {
		ArrayList<TargetModuleID> list = new ArrayList<TargetModuleID>();
		for (AbstractDeployer app : getSpecificTypeApplications(moduleType)) {
			if (app.getState() != ApplicationState.RUNNING) {
				list.add(app.getTargetModuleID());
			}
		}
		return list;
	}

	public Collection<TargetModuleID> getRunningModules(JeusModuleType moduleType) throws Exception {
		ArrayList<TargetModuleID> list = new ArrayList<TargetModuleID>();
		for (AbstractDeployer app : getSpecificTypeApplications(moduleType)) {
			if (app.getState() == ApplicationState.RUNNING) {
				list.add(app.getTargetModuleID());
			}
		}
		return list;
	}

	/**
	 * Collects head copies only, each under its holder's lock; the old copy of a graceful pair is
	 * never included.
	 */
	private List<AbstractDeployer> getSpecificTypeApplications(JeusModuleType type) {
		List<AbstractDeployer> deployers = new ArrayList<AbstractDeployer>();
		for (DeployerListHolder deployerListHolder : deployersMap.values()) {
			deployerListHolder.lock.lock();
			try {
				if (!deployerListHolder.deployerList.isEmpty()) {
					AbstractDeployer deployer = deployerListHolder.deployerList.get(0); // newapplicationID
					if (type == null) {
						deployers.add(deployer);
					} else {
						if (deployer.getModuleType().equals(type)) {
							deployers.add(deployer);
						}
					}
				}
			} finally {
				deployerListHolder.lock.unlock();
			}
		}
		return deployers;
	}

	/**
	 * get deployers with description.
	 *
	 * @param description if null, return every deployers.
	 * @return deployers of non-system applications, keyed by application id
	 */
	public Map<String, List<AbstractDeployer>> getAvailableDeployers(ApplicationDeploymentDescription description) {
		// Unlike the methods above, every copy in each list is considered, so both halves of a
		// graceful pair can appear under one id. Only the first non-null criterion among id, type
		// and state filters. With none set, everything except system applications is returned.
		if (description == null) description = new ApplicationDeploymentDescription();

		String applicationIDToGet = description.getApplicationId();
		JeusModuleType applicationType = description.getApplicationType();
		ApplicationState applicationState = description.getApplicationState();

		Map<String, List<AbstractDeployer>> deployersSnapshot = new HashMap<String, List<AbstractDeployer>>();
		for (DeployerListHolder deployerListHolder : deployersMap.values()) {
			deployerListHolder.lock.lock();
			try {
				if (!deployerListHolder.deployerList.isEmpty()) {
					for (AbstractDeployer deployer : deployerListHolder.deployerList) {
						// Only the first given criterion (id, type, state) is applied.

						if (applicationIDToGet != null) {
							// Passing the id on makes addDeployerOrNot check it again; the type
							// and state branches pass null.
							if (applicationIDToGet.equals(deployer.getApplicationID())) {
								addDeployerOrNot(applicationIDToGet, deployer, deployersSnapshot);
							}
						} else if (applicationType != null) {
							if (applicationType.equals(deployer.getModuleType())) {
								addDeployerOrNot(applicationIDToGet, deployer, deployersSnapshot);
							}
						} else if (applicationState != null) {
							if (applicationState.equals(deployer.getState())) {
								addDeployerOrNot(applicationIDToGet, deployer, deployersSnapshot);
							}
						} else {
							addDeployerOrNot(applicationIDToGet, deployer, deployersSnapshot);
						}
					}
				}
			} finally {
				deployerListHolder.lock.unlock();
			}
		}
		return deployersSnapshot;
	}

	/**
	 * Groups deployers by id in the snapshot. The system-application test is made only when an
	 * id's list is first created. A system application therefore never gets a list, and later
	 * copies for that id are tested again.
	 */
	private void addDeployerOrNot(String targetApplicationID, AbstractDeployer deployer,
								  Map<String, List<AbstractDeployer>> deployersSnapshot) {
		String applicationIDToAdd = deployer.getApplicationID();
		if (targetApplicationID != null) {
			if (targetApplicationID.equals(applicationIDToAdd)) {
				List<AbstractDeployer> deployers = deployersSnapshot.get(applicationIDToAdd);
				if (deployers == null) {
					deployers = new ArrayList<AbstractDeployer>();
					ApplicationDeploymentDescription deploymentDescription = deployer.getApplicationDeploymentDescription();

					if (!deploymentDescription.isSystemApp()) {
						deployersSnapshot.put(applicationIDToAdd, deployers);
						deployers.add(deployer);
					}
				} else {
					deployers.add(deployer);
				}
			}
		} else {
			List<AbstractDeployer> deployers = deployersSnapshot.get(applicationIDToAdd);
			if (deployers == null) {
				deployers = new ArrayList<AbstractDeployer>();
				ApplicationDeploymentDescription deploymentDescription = deployer.getApplicationDeploymentDescription();

				if (!deploymentDescription.isSystemApp()) {
					deployersSnapshot.put(applicationIDToAdd, deployers);
					deployers.add(deployer);
				}
			} else {
				deployers.add(deployer);
			}
		}
	}

	/**
	 * Stops the head copy only if it is RUNNING. Every error, including an unknown id, is logged
	 * rather than thrown.
	 */
	public void suspendApplication(ApplicationDeploymentDescription deploymentDescription) {

		AbstractDeployer deployer = getDeployer(deploymentDescription.getApplicationId());
		try {
			if (deployer == null) {
				throw new ApplicationNotExistException();
			}
			if (deployer.getState() == ApplicationState.RUNNING) {
				deployer.stop();
			}
		} catch (Exception e) {
			logger.log(JeusMessage_Deploy._30_LEVEL, JeusMessage_Deploy._30, deploymentDescription.getApplicationId(), e);
		}

	}
	/**
	 * Shuts the head copy down with the timeout narrowed to int and removes the whole id entry.
	 * Errors are logged, not thrown, and the entry stays when shutdown fails.
	 */
	public void shutdownApplication(ApplicationDeploymentDescription deploymentDescription, long shutdownTimeout) {

		AbstractDeployer deployer = getDeployer(deploymentDescription.getApplicationId());
		try {
			if (deployer == null) {
				throw new ApplicationNotExistException();
			} else {
				deployer.shutdown((int)shutdownTimeout);
				deployersMap.remove(deploymentDescription.getApplicationId());
			}
		} catch (Exception e) {
			logger.log(JeusMessage_Deploy._30_LEVEL, JeusMessage_Deploy._30, deploymentDescription.getApplicationId(), e);
		}

	}

	/**
	 * Stops and shuts down a system application.
	 * @param deploymentDescription
	 */
	public void shutdownSystemApp(ApplicationDeploymentDescription deploymentDescription) {

		// Unlike shutdownApplication, the lookup honours the description's finding flags, and the
		// copy is stopped before it is shut down.
		AbstractDeployer deployer = getDeployer(deploymentDescription);
		try {
			if (deployer == null) {
				throw new ApplicationNotExistException();
			} else {
				deployer.stop();
				deployer.shutdown();
				deployersMap.remove(deploymentDescription.getApplicationId());
			}
		} catch (Exception e) {
			logger.log(JeusMessage_Deploy._30_LEVEL, JeusMessage_Deploy._30, deploymentDescription.getApplicationId(), e);
		}

	}

	/**
	 * Only EJB module deployers wait; any other or missing deployer returns at once.
	 */
	public void waitUntilEjbRequestDone(ApplicationDeploymentDescription deploymentDescription, long remainedTimeout) {
		AbstractDeployer deployer = getDeployer(deploymentDescription.getApplicationId());
		if (deployer instanceof EJBModuleDeployer) {
			EJBModuleDeployer ejbModuleDeployer = (EJBModuleDeployer) deployer;
			ejbModuleDeployer.waitUntilEjbRequestDone(remainedTimeout);
		}
	}

	/**
	 * Fair lock: waiting threads acquire it in arrival order. The plain ArrayList relies on every
	 * access going through that lock.
	 */
	private class DeployerListHolder {
		private final ReentrantLock lock = new ReentrantLock(true);
		private final List<AbstractDeployer> deployerList = new ArrayList<AbstractDeployer>();
	}

	public void setEjbModuleDeployerFactory(DeployerFactory ejbModuleDeployerFactory) {
		this.ejbModuleDeployerFactory = ejbModuleDeployerFactory;
	}

	/**
	 * Throws IllegalStateException when no factory was set. makeDeployer reads the field directly
	 * instead of using this getter.
	 */
	public DeployerFactory getEjbModuleDeployerFactory() {
		if (ejbModuleDeployerFactory == null) {
			throw new IllegalStateException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._182));
		}

		return ejbModuleDeployerFactory;
	}

	public void setWebModuleDeployerFactory(DeployerFactory factory) {
		this.webModuleDeployerFactory = factory;
	}

	/**
	 * Same contract as the EJB getter.
	 */
	public DeployerFactory getWebModuleDeployerFactory() {
		if (webModuleDeployerFactory == null) {
			throw new IllegalStateException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._182));
		}

		return webModuleDeployerFactory;
	}
}
