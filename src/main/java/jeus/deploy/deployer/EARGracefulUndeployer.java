package jeus.deploy.deployer;

import java.util.Collection;

import jeus.util.LeftTime;

/**
 * Holds back the undeployment of an EAR until none of its modules is serving a request, or until
 * the graceful time runs out.
 */
public class EARGracefulUndeployer {
	private static final long CHECK_INTERVAL_MILLIS = 100;

	private final Collection<ModuleDeployer> moduleDeployers;
	private final LeftTime leftTime;

	public EARGracefulUndeployer(Collection<ModuleDeployer> moduleDeployers, LeftTime leftTime) {
		this.moduleDeployers = moduleDeployers;
		this.leftTime = leftTime;
	}

	/**
	 * Returns when every module can be undeployed, when the time is up, or when the thread is
	 * interrupted (the interrupt is kept).
	 */
	public void waitForCompletion() {
		while (!isUndeployable()) {
			long left = leftTime.check();
			if (left <= 0) {
				return;
			}
			try {
				Thread.sleep(Math.min(left, CHECK_INTERVAL_MILLIS));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private boolean isUndeployable() {
		for (ModuleDeployer moduleDeployer : moduleDeployers) {
			if (!moduleDeployer.isUndeployable()) {
				return false;
			}
		}
		return true;
	}
}
