package jeus.deploy.deployer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.ejb.EJBEngine;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.work.Work;
import jeus.util.LeftTime;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_EJB12;

/**
 * Graceful Undeployer in EJB containers.
 * This class waits till the old EJB module can be undeployed or the graceful timeout passes.
 * After that, run undeployment.
 */
public class EJBGracefulUndeployer implements GracefulUndeployer, Work {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

	private final Lock checkLock = new ReentrantLock();
	private final Condition noMoreAccessCondition = checkLock.newCondition();
	private final EJBModuleDeployer oldModuleDeployer;
	private final LeftTime gracefulTimeoutLeftTime;
	private Subject subject;
	
	private final AtomicBoolean cancelled = new AtomicBoolean(false);

	public EJBGracefulUndeployer(EJBModuleDeployer oldModuleDeployer, LeftTime gracefulTimeoutLeftTime, Subject subject) {
	    ApplicationDeploymentDescription oldDeploymentDescription = oldModuleDeployer.getApplicationDeploymentDescription();
	    // The deployer kept is the one DeploymentAdministrator currently holds for the old
	    // module's deployment description, not necessarily the argument. It must be an
	    // EJBModuleDeployer or the cast fails.
	    this.oldModuleDeployer = (EJBModuleDeployer) DeploymentAdministrator.getInstance().getDeployer(oldDeploymentDescription);
		this.gracefulTimeoutLeftTime = gracefulTimeoutLeftTime;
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
    }

    public void waitForCompletion() {
		checkLock.lock();
		try {
		    // Registered while checkLock is held, so a signalNoMoreAccess from the old module
		    // waits for the lock until await() releases it. It cannot slip in between the
		    // undeployable check and the wait.
		    oldModuleDeployer.setGracefulUndeployerRef(this);
			do {
				if(cancelled.get()) {
					//cancelled by release()
					break;
				}
				if(oldModuleDeployer.isOldUndeployable()) {
					//immediately deployable
					break;
				}
				if(gracefulTimeoutLeftTime.leftTime() <= 0) {
					//time out
					break;
				}
				gracefulTimeoutLeftTime.check();
				try {
					// await() releases checkLock while waiting. After a signal, timeout or
					// spurious wake-up the loop checks again. Interrupts are swallowed, so only
					// cancellation, undeployability or an expired timeout ends the wait.
					noMoreAccessCondition.await(gracefulTimeoutLeftTime.leftTime(), TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					//just ignore it.
				}
			}
			while (true);

		} finally {
	        checkLock.unlock();
		}
	}

	@Override
	public void run() {
		if (logger.isLoggable(JeusMessage_EJB12._9601_LEVEL)) {
			logger.log(JeusMessage_EJB12._9601_LEVEL, JeusMessage_EJB12._9601, oldModuleDeployer.getApplicationID());
		}

		// The module is listed as retiring for the whole wait and undeployment. The outer finally
		// removes it on every exit, including cancellation and failure.
		EJBEngine.getDefaultEngine().addRetiringModule(oldModuleDeployer.getModule());
		try {
			//wait for completion because there no 'service session' and 'no more access'
			waitForCompletion();

			// This work may have been cancelled by release().
			if(cancelled.get()) {
				if (logger.isLoggable(JeusMessage_EJB12._9604_LEVEL)) {
					logger.log(JeusMessage_EJB12._9604_LEVEL, JeusMessage_EJB12._9604, oldModuleDeployer.getApplicationID());
				}
				return;
			}
			
			try {
				SecurityCommonService.loginWithRuntimeException(subject);
				
                //undeploy old module
				executeUndeployment();
			} finally {
				SecurityCommonService.logoutWithRuntimeException();
			}

			if (logger.isLoggable(JeusMessage_EJB12._9603_LEVEL)) {
				logger.log(JeusMessage_EJB12._9603_LEVEL, JeusMessage_EJB12._9603, oldModuleDeployer.getApplicationID());
			}
		} finally {
			EJBEngine.getDefaultEngine().removeRetiringModule(oldModuleDeployer.getModule());
		}
	}

    private void executeUndeployment() {
        ApplicationDeploymentDescription deploymentDescription = oldModuleDeployer.getApplicationDeploymentDescription();
        try {
            deploymentDescription.setFindingOldApplication(true);
            //new application will not be searched.
            deploymentDescription.setFindingNewApplication(false);
            
            DeploymentAdministrator.getInstance().undeploy(deploymentDescription);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_EJB12._9602_LEVEL)) {
                logger.log(JeusMessage_EJB12._9602_LEVEL, JeusMessage_EJB12._9602, oldModuleDeployer.getApplicationID(), e);
            }
        }
    }

    @Override
	public String getName() {
		return "GracefulUndeployer-" + oldModuleDeployer.getApplicationID() + "#" + oldModuleDeployer.getApplicationIndex();
	}

	@Override
	public void release() {
		// The flag is read in the wait loop and again in run() after waitForCompletion() returns.
		cancelled.set(true);
		signalNoMoreAccess();
		signalAllServerSideSessionsAreDestroyed();
	}

	@Override
	public AbstractDeployer getOldDeployer() {
		return oldModuleDeployer;
	}
}
