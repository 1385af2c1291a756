package jeus.deploy.deployer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.work.Work;
import jeus.util.LeftTime;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_EJB12;

/**
 * After a graceful redeployment of an EAR, waits until no module of the old EAR is used any more,
 * or until the old application's undeployment timeout passes, and then undeploys the old EAR. It
 * is made while the new EAR is distributed, before the new deployer is registered, so the deployer
 * registered for the application id then is the old one.
 */
public class EARGracefulUndeployerForRedeployment implements GracefulUndeployer, Work {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	private final Lock checkLock = new ReentrantLock();
	private final Condition noMoreAccessCondition = checkLock.newCondition();
	private final EARDeployer oldEARDeployer;
	private final LeftTime gracefulTimeoutLeftTime;
	private final Subject subject;
	private final AtomicBoolean cancelled = new AtomicBoolean(false);

	/**
	 * @param newEARDeployer                     the deployer of the new version
	 * @param oldApplicationUndeploymentTimeout  seconds; 0 waits without limit
	 */
	public EARGracefulUndeployerForRedeployment(EARDeployer newEARDeployer, long oldApplicationUndeploymentTimeout,
			Subject subject) {
		this.oldEARDeployer = (EARDeployer) DeploymentAdministrator.getInstance().getDeployer(newEARDeployer.getApplicationID());
		this.gracefulTimeoutLeftTime = LeftTime.getInfiniteLeftTimeIfLeftTimeIsZero(oldApplicationUndeploymentTimeout * 1000);
		this.subject = subject;
	}

	@Override
	public void signalNoMoreAccess() {
		checkLock.lock();
		try {
			noMoreAccessCondition.signal();
		} finally {
			checkLock.unlock();
		}
	}

	@Override
	public void signalAllServerSideSessionsAreDestroyed() {
		signalNoMoreAccess();
	}

	private void waitForCompletion() {
		checkLock.lock();
		try {
			// Registered under checkLock, so a signal cannot slip in between the check and the wait.
			for (ModuleDeployer moduleDeployer : oldEARDeployer.getModuleDeployerTable()) {
				moduleDeployer.setGracefulUndeployerRef(this);
			}
			while (!cancelled.get() && !isOldUndeployable() && gracefulTimeoutLeftTime.check() > 0) {
				try {
					noMoreAccessCondition.await(gracefulTimeoutLeftTime.leftTime(), TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// only undeployability, the timeout or release ends the wait
				}
			}
		} finally {
			checkLock.unlock();
		}
	}

	private boolean isOldUndeployable() {
		for (ModuleDeployer moduleDeployer : oldEARDeployer.getModuleDeployerTable()) {
			if (!moduleDeployer.isOldUndeployable()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void run() {
		if (logger.isLoggable(JeusMessage_EJB12._9601_LEVEL)) {
			logger.log(JeusMessage_EJB12._9601_LEVEL, JeusMessage_EJB12._9601, oldEARDeployer.getApplicationID());
		}
		waitForCompletion();
		if (cancelled.get()) {
			if (logger.isLoggable(JeusMessage_EJB12._9604_LEVEL)) {
				logger.log(JeusMessage_EJB12._9604_LEVEL, JeusMessage_EJB12._9604, oldEARDeployer.getApplicationID());
			}
			return;
		}

		ApplicationDeploymentDescription deploymentDescription = oldEARDeployer.getApplicationDeploymentDescription();
		try {
			SecurityCommonService.loginWithRuntimeException(subject);
			try {
				deploymentDescription.setFindingOldApplication(true);
				deploymentDescription.setFindingNewApplication(false);
				DeploymentAdministrator.getInstance().undeploy(deploymentDescription);
			} finally {
				SecurityCommonService.logoutWithRuntimeException();
			}
			if (logger.isLoggable(JeusMessage_EJB12._9603_LEVEL)) {
				logger.log(JeusMessage_EJB12._9603_LEVEL, JeusMessage_EJB12._9603, oldEARDeployer.getApplicationID());
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_EJB12._9602_LEVEL)) {
				logger.log(JeusMessage_EJB12._9602_LEVEL, JeusMessage_EJB12._9602, oldEARDeployer.getApplicationID(), e);
			}
		}
	}

	@Override
	public String getName() {
		return "EARGracefulUndeployer-" + oldEARDeployer.getApplicationID() + "#" + oldEARDeployer.getApplicationIndex();
	}

	@Override
	public void release() {
		cancelled.set(true);
		signalNoMoreAccess();
	}

	@Override
	public AbstractDeployer getOldDeployer() {
		return oldEARDeployer;
	}
}
