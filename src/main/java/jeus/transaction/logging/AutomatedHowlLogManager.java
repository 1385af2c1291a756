package jeus.transaction.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import jeus.transaction.RecoverableResource;
import jeus.transaction.TMInfo;
import jeus.transaction.TMServer;
import jeus.transaction.TMService;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusTMProperties;

import org.apache.geronimo.transaction.manager.GeronimoTransactionManager;
import org.apache.geronimo.transaction.manager.NamedXAResource;
import org.apache.geronimo.transaction.manager.RecoveryImpl;
import org.apache.geronimo.transaction.manager.TransactionLog;
import org.apache.geronimo.transaction.manager.XidFactory;
import org.apache.geronimo.transaction.manager.XidFactoryImpl;

/**
 * Completes, from this server, the transactions a failed cluster member left in doubt: the
 * member's log is read with its transaction manager id, and every resource registered here is
 * recovered against it, again every jeus.tm.recoveryInterval ms up to jeus.tm.recoveryTrial times,
 * until no logged transaction is left or the member comes back.
 */
public class AutomatedHowlLogManager {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transaction");

	private static final Map<TMInfo, Recovery> running = new ConcurrentHashMap<TMInfo, Recovery>();

	/**
	 * Starts recovering the member's transactions on the TM thread pool. A null log directory
	 * means the member logged nothing: its prepared branches are rolled back.
	 */
	public static void startAutomatedTransactionRecovery(String containerName, TMInfo tmInfo, String txLogDir) {
		if (running.containsKey(tmInfo)) {
			return;
		}
		TransactionLog log = null;
		try {
			XidFactory xids = new XidFactoryImpl(tmInfo.getTmId());
			log = TMServer.openLog(txLogDir, xids);
			Recovery recovery = new Recovery(tmInfo, log, new GeronimoTransactionManager(1, xids, log));
			running.put(tmInfo, recovery);
			TMService.getTMThreadPool().execute(recovery);
		} catch (Exception e) {
			running.remove(tmInfo);
			TMServer.closeLog(log);
			logger.log(Level.WARNING, "Recovering the transactions of " + containerName + " (" + tmInfo + ") failed.", e);
		}
	}

	/**
	 * Stops the recovery and waits until the member's log is closed, so the member can open it.
	 */
	public static void stopAutomatedTransactionRecovery(TMInfo tmInfo) {
		Recovery recovery = running.remove(tmInfo);
		if (recovery != null) {
			recovery.stop.countDown();
			try {
				recovery.done.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * A recovery counts as running from its start until it is stopped, also when it has done its
	 * work: the member stays fenced until then.
	 */
	public static boolean isAutomatedTransactionRecoveryRunning(TMInfo tmInfo) {
		return running.containsKey(tmInfo);
	}

	private static class Recovery implements Runnable {
		private final TMInfo tmInfo;
		private final TransactionLog log;
		private final GeronimoTransactionManager manager;
		private final CountDownLatch stop = new CountDownLatch(1);
		private final CountDownLatch done = new CountDownLatch(1);

		Recovery(TMInfo tmInfo, TransactionLog log, GeronimoTransactionManager manager) {
			this.tmInfo = tmInfo;
			this.log = log;
			this.manager = manager;
		}

		public void run() {
			try {
				RecoveryImpl recovery = new RecoveryImpl(manager);
				recovery.recoverLog();
				for (int trial = 0; trial < JeusTMProperties.RECOVERY_RETRIAL; trial++) {
					for (RecoverableResource resource : TMService.getRegisteredResources()) {
						recover(recovery, resource);
					}
					if (recovery.localRecoveryComplete()
							|| stop.await(JeusTMProperties.RECOVERY_INTERVAL, TimeUnit.MILLISECONDS)) {
						break;
					}
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Recovering the transactions of " + tmInfo + " failed.", e);
			} finally {
				TMServer.closeLog(log);
				done.countDown();
			}
		}

		private void recover(RecoveryImpl recovery, RecoverableResource resource) {
			try {
				NamedXAResource xaRes = resource.getNamedXAResource();
				try {
					recovery.recoverResourceManager(xaRes);
				} finally {
					resource.returnNamedXAResource(xaRes);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Recovering " + resource.getName() + " for " + tmInfo + " failed.", e);
			}
		}
	}
}
