package jeus.application;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jeus.deploy.deployer.GracefulUndeployer;

/**
 * Counts the calls in progress in one EJB module and notes which of its session containers still
 * hold sessions. A graceful stop waits here for the calls to end; during a graceful redeploy the
 * old module's undeployer is told when no call and no session is left.
 */
public class RequestCountInfo {
	private final Lock lock = new ReentrantLock();
	private final Condition noRequest = lock.newCondition();
	private int requestCount;
	/** Each registered session container, and whether it holds sessions now. */
	private final Map<Object, Boolean> sessionContainers = new HashMap<Object, Boolean>();
	private int containersWithSessions;
	private GracefulUndeployer gracefulUndeployer;

	public void increaseRequestCount() {
		lock.lock();
		try {
			requestCount++;
		} finally {
			lock.unlock();
		}
	}

	public void decreaseRequestCount() {
		GracefulUndeployer noMoreAccess = null;
		lock.lock();
		try {
			if (--requestCount == 0) {
				noRequest.signalAll();
				noMoreAccess = undeployerIfNoMoreAccess();
			}
		} finally {
			lock.unlock();
		}
		if (noMoreAccess != null) {
			noMoreAccess.signalNoMoreAccess();
		}
	}

	public int getRequestCount() {
		lock.lock();
		try {
			return requestCount;
		} finally {
			lock.unlock();
		}
	}

	public int getRequestAndSessionCount() {
		lock.lock();
		try {
			return requestCount + containersWithSessions;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Waits up to timeoutMillis (not at all when it is not positive) for the calls in progress to
	 * end. Returns false when some are still running.
	 */
	public boolean waitUntilCompleteCall(long timeoutMillis) throws InterruptedException {
		lock.lock();
		try {
			long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
			while (requestCount > 0) {
				if (nanos <= 0) {
					return false;
				}
				nanos = noRequest.awaitNanos(nanos);
			}
			return true;
		} finally {
			lock.unlock();
		}
	}

	public void setGracefulUndeployer(GracefulUndeployer gracefulUndeployer) {
		lock.lock();
		try {
			this.gracefulUndeployer = gracefulUndeployer;
		} finally {
			lock.unlock();
		}
	}

	public void addSessionContainer(Object sessionContainer) {
		lock.lock();
		try {
			if (!sessionContainers.containsKey(sessionContainer)) {
				sessionContainers.put(sessionContainer, Boolean.FALSE);
			}
		} finally {
			lock.unlock();
		}
	}

	/** A registered container holds sessions; repeated calls count it once. */
	public void increaseSessionCount(Object sessionContainer) {
		lock.lock();
		try {
			if (Boolean.FALSE.equals(sessionContainers.get(sessionContainer))) {
				sessionContainers.put(sessionContainer, Boolean.TRUE);
				containersWithSessions++;
			}
		} finally {
			lock.unlock();
		}
	}

	/** A registered container holds no session any more. */
	public void decreaseSessionCount(Object sessionContainer) {
		GracefulUndeployer noSession = null;
		GracefulUndeployer noMoreAccess = null;
		lock.lock();
		try {
			if (Boolean.TRUE.equals(sessionContainers.get(sessionContainer))) {
				sessionContainers.put(sessionContainer, Boolean.FALSE);
				if (--containersWithSessions == 0) {
					noSession = gracefulUndeployer;
					noMoreAccess = undeployerIfNoMoreAccess();
				}
			}
		} finally {
			lock.unlock();
		}
		// The undeployer is signalled outside the lock: it takes its own lock and then asks for
		// the counts here.
		if (noSession != null) {
			noSession.signalAllServerSideSessionsAreDestroyed();
		}
		if (noMoreAccess != null) {
			noMoreAccess.signalNoMoreAccess();
		}
	}

	private GracefulUndeployer undeployerIfNoMoreAccess() {
		return requestCount + containersWithSessions == 0 ? gracefulUndeployer : null;
	}
}
