package jeus.server;

import java.io.Serializable;
import java.util.Map;

import jeus.gms.JEUSGMSException;
import jeus.gms.JeusGMS;
import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.FailureRecoveryNotification;
import jeus.gms.listener.FailureRecoveryWithoutLockListener;
import jeus.gms.listener.FailureSuspectedNotification;
import jeus.gms.listener.GroupLeadershipNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.JoinedAndReadyNotification;
import jeus.gms.listener.Listener;
import jeus.gms.listener.MembershipListener;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.server.lifecycle.LifeCycleSupport;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.transaction.TMInfo;
import jeus.transaction.TMServer;
import jeus.transaction.logging.AutomatedHowlLogManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;

/**
 * AutomatedTransactionRecoveryService is a service which allows automated
 * recovery of two phase transactions managed by JEUS Transaction Manager
 * when a member of the cluster fails.
 * <p>
 * The service requires JEUS GMS to be running.
 */
public class AutomatedTransactionRecoveryService extends LifeCycleSupport {

	/**
	 * Enum which keys used to identify information in the distributed cache
	 * shared in the cluster via JEUS GMS.
	 */
	private static enum TransactionManagerKeys {
		/**
		 * Key which represents the name of the container in which
		 * Transaction Manager is running.
		 */
		NAME,
		/**
		 * Key which represents information about Transaction Manager.
		 */
		TM_INFO,
		/**
		 * Key which represents directory to global transaction log.
		 */
		TX_LOG_DIR
	}

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus");
	/**
	 * Created eagerly. startService and the listener methods work on this one shared instance's
	 * serverName and jeusGMS.
	 */
	private static final AutomatedTransactionRecoveryService instance = new AutomatedTransactionRecoveryService();

	/**
	 * Component name used to identify this service in JEUS GMS.
	 */
	private static final String COMPONENT = "AutomatedTransactionRecoveryService";

	/**
	 * Interval between checks whether a member has lowered its fence.
	 * Waiting time is in milliseconds.
	 */
	private static final long FENCE_LOWERED_SLEEP_TIME = 30000l;

	/**
	 * Integer value that tells how many times
	 * the Automated Recover Thread should check
	 * the cluster if the member has lower their
	 * fence.
	 */
	private static final int FENCE_LOWERED_MAX_COUNT = 60;

	/**
	 * Name of this server.
	 */
	private String serverName;

	/**
	 * Reference to JEUS GMS.
	 */
	private JeusGMS jeusGMS;

	private Listener listener;

	/**
	 * Returns an instance of {@link AutomatedTransactionRecoveryService}
	 * which manages automated two phase transaction recovery for resources
	 * involved in global transactions.
	 */
	public static AutomatedTransactionRecoveryService getInstance() {
		return instance;
	}

	/**
	 * Starts this service in the container.
	 *
	 * @param serverName name of this server.
	 * @param jeusGMS    reference to JEUS GMS.
	 */
	public void startService(String serverName, JeusGMS jeusGMS) {
		// Set before start so that processJoin can compare joined members against this server's
		// own name.
		this.serverName = serverName;
		try {
			/* jeusGMS가 주어지면 매개변수로 전달하여
			 * doStart() 내부에서 해당 JeusGMS 인스턴스를 사용하도록 한다 */
			if (jeusGMS == null)
				start(null);
			else
				start(new Object[]{jeusGMS});
		} catch (Throwable t) {
			// A failed start, such as no GMS being available, is only logged. The service then
			// stays unregistered and the caller is not told.
			if (logger.isLoggable(JeusMessage_Server._710_LEVEL)) {
				logger.log(JeusMessage_Server._710_LEVEL, JeusMessage_Server._710, new String[]{serverName}, t);
			}
		}
	}

	/**
	 * Stops this service in the container.
	 */
	public void stopService() {
		try {
			stop(null);
		} catch (Throwable t) {
			/* stop 중 발생한 예외는 무시한다 */
		}
	}

	/**
	 * Life cycle of the service - on starup
	 */
	protected void doStart(Object[] args) throws Throwable {

		/*
		 * Gets a reference to JEUS GMS.
		 */

		if (args == null) {
			/* no JeusGMS given; use the cluster GMS */
			jeusGMS = JEUSGroupManagementService.getJeusClusterGMS();
		} else if (args.length <= 0) {
			jeusGMS = JEUSGroupManagementService.getJeusClusterGMS();
		} else if (args[0] instanceof JeusGMS) {
			jeusGMS = (JeusGMS) args[0];
		} else {
			// A first argument that is not a JeusGMS falls back to the cluster GMS, as a null or
			// empty args does.
			jeusGMS = JEUSGroupManagementService.getJeusClusterGMS();
		}
		if (jeusGMS == null) {
			throw new JeusServerException(JeusMessage_Server._711);
		}

		/* register for the membership service */
		listener = new AutomatedTransactionRecoveryListener();
		// Registered after jeusGMS is assigned, because every listener callback returns early
		// while jeusGMS is null. The server has joined the group before this service starts, so
		// the current members, this server among them, are replayed as joins.
		jeusGMS.registerListener(listener, COMPONENT, true);
	}

	protected void doStop(Object[] args) throws Throwable {
		if (jeusGMS != null && listener != null) {
			jeusGMS.deregisterListener(listener, COMPONENT);
		}
		listener = null;
		jeusGMS = null;
	}

	/**
	 * Waits until the specified member lowers its fence, by checking the cluster
	 * periodically with pre-defined intervals. The method returns to the caller
	 * if the specified member lowers its fence, if an {@link InterruptedException}
	 * is thrown in which case an appropriate logging is done, or if the maximum
	 * number of checks is exceeded.
	 * <p>
	 * A log is printed on every check while the member is still fenced, and an
	 * error log is printed when the waiting is given up.
	 */
	public static void checkIfFenceLowered(JeusGMS jeusGMS, String memberToken) {
		// A null token or the lack of any GMS returns at once without waiting.
		if (memberToken == null)
			return;

		// The static entry point falls back to the singleton's GMS, which is only set once doStart
		// has run.
		if (jeusGMS == null)
			jeusGMS = instance.jeusGMS;
		if (jeusGMS == null)
			return;

		/* waits until the specified member lowers its fence */
		int tryCount = FENCE_LOWERED_MAX_COUNT;
		// At most 61 checks run, as tryCount goes from 60 down to 0 and each sleeps 30000 ms. A
		// member that stays fenced therefore blocks the caller for about 61 x 30 s = 30.5 minutes
		// before the wait gives up.
		while (tryCount >= 0 && jeusGMS.isFenced(COMPONENT, memberToken)) {
			if (logger.isLoggable(JeusMessage_Server._718_LEVEL)) {
				logger.log(JeusMessage_Server._718_LEVEL, JeusMessage_Server._718,
						memberToken, FENCE_LOWERED_SLEEP_TIME, tryCount);
			}

			try {
				Thread.sleep(FENCE_LOWERED_SLEEP_TIME);
				--tryCount;
			} catch (InterruptedException ie) {
				if (logger.isLoggable(JeusMessage_Server._719_LEVEL)) {
					logger.log(JeusMessage_Server._719_LEVEL, JeusMessage_Server._719,
							memberToken, FENCE_LOWERED_SLEEP_TIME, tryCount, ie);
				}
				Thread.currentThread().interrupt();
				// An interrupt ends the wait with tryCount still 0 or more, so the give-up log
				// below is not printed for it.
				break;
			}
		}

		/* 어쩔 수 없이 일정 기간 내 fence가 내려가지 않는 경우 에러 로그를 출력하고,
		 * waiting을 종료한다 */
		if (tryCount < 0) {
			// Only reached when every check was used up. Callers continue either way, so
			// raiseFence raises the fence even when the earlier one was never lowered.
			if (logger.isLoggable(JeusMessage_Server._720_LEVEL)) {
				logger.log(JeusMessage_Server._720_LEVEL, JeusMessage_Server._720,
						memberToken);
			}
		}
	}

	/**
	 * Fences the specified member in the cluster via JEUS GMS.
	 *
	 * @throws JEUSGMSException based on the types of exceptions thrown by {@link JeusGMS#raiseFence(String, String)}
	 */
	private void raiseFence(String memberToken) throws JEUSGMSException {
		// Before raising, this waits through checkIfFenceLowered for any existing fence to be
		// lowered. A failure event can therefore hold this listener's thread for up to about 30.5
		// minutes.
		if (memberToken == null || jeusGMS == null)
			return;

		/* Checks fence and waits for it to be lowered if already fenced. */
		checkIfFenceLowered(jeusGMS, memberToken);
		if (Thread.currentThread().isInterrupted())
			return;

		/* raise fence */
		jeusGMS.raiseFence(COMPONENT, memberToken);
	}

	/**
	 * Lowers fence of the specified member in the cluster via JEUS GMS.
	 *
	 * @throws JEUSGMSException based on the types of exceptions thrown by {@link JeusGMS#lowerFence(String, String)}
	 */
	private void lowerFence(String memberToken) throws JEUSGMSException {
		if (memberToken == null || jeusGMS == null)
			return;

		/* lowers fence */
		jeusGMS.lowerFence(COMPONENT, memberToken);
	}

	/**
	 * Listens to membership events of the cluster.
	 * <p>
	 * On JOIN events it publishes this server's transaction manager information,
	 * or stops an automated recovery running for the joined member. On failure
	 * recovery events it starts automated transaction recovery for the failed member.
	 */
	private class AutomatedTransactionRecoveryListener
			implements MembershipListener, FailureRecoveryWithoutLockListener {

		/**
		 * Processes JOIN event of the cluster. If this server joined, its transaction
		 * manager information is added to the distributed cache; otherwise an automated
		 * recovery running for the joined member is stopped and its fence is lowered.
		 */
		public void processJoin(JoinNotification notification) {
			if (jeusGMS == null)
				return;

			String memberToken = notification.getMemberToken();
			if (memberToken.equals(serverName)) {
				/* Adds information related to this server to distributed cache */
				try {
					// Each key is published in its own try, so a failure on one key does not stop
					// the others from being published.
					jeusGMS.addToCache(COMPONENT, serverName, TransactionManagerKeys.NAME, serverName);

					if (logger.isLoggable(JeusMessage_Server._713_LEVEL)) {
						logger.log(JeusMessage_Server._713_LEVEL, JeusMessage_Server._713, TransactionManagerKeys.NAME, serverName);
					}
				} catch (JEUSGMSException e) {
					if (logger.isLoggable(JeusMessage_Server._712_LEVEL)) {
						logger.log(JeusMessage_Server._712_LEVEL, JeusMessage_Server._712, TransactionManagerKeys.NAME, e);
					}
				}

				try {
					jeusGMS.addToCache(COMPONENT, serverName, TransactionManagerKeys.TM_INFO, TMServer.getTMInfo());

					if (logger.isLoggable(JeusMessage_Server._713_LEVEL)) {
						logger.log(JeusMessage_Server._713_LEVEL, JeusMessage_Server._713, TransactionManagerKeys.TM_INFO, TMServer.getTMInfo());
					}
				} catch (JEUSGMSException e) {
					if (logger.isLoggable(JeusMessage_Server._712_LEVEL)) {
						logger.log(JeusMessage_Server._712_LEVEL, JeusMessage_Server._712, TransactionManagerKeys.TM_INFO, e);
					}
				}

				/* tx log dir은 지정된 경우에만 캐시에 등록한다 */
				String txLogDir = TMServer.getTxLogDir();
				// TX_LOG_DIR is only published when set. On failure recovery an absent key is
				// passed on as a null directory.
				if (txLogDir != null) {
					try {
						jeusGMS.addToCache(COMPONENT, serverName, TransactionManagerKeys.TX_LOG_DIR, txLogDir);

						if (logger.isLoggable(JeusMessage_Server._713_LEVEL)) {
							logger.log(JeusMessage_Server._713_LEVEL, JeusMessage_Server._713, TransactionManagerKeys.TX_LOG_DIR, txLogDir);
						}
					} catch (JEUSGMSException e) {
						if (logger.isLoggable(JeusMessage_Server._712_LEVEL)) {
							logger.log(JeusMessage_Server._712_LEVEL, JeusMessage_Server._712, TransactionManagerKeys.TX_LOG_DIR, e);
						}
					}
				}
			} else {
				/* 만일 다른 멤버가 JOIN되었다면, 해당 멤버에 대해 AutomatedHowlLogManager에서 진행 중일지 모를
				 * Automated Recovery를 중지시켜 본 멤버에 의해 recover되는 transaction이 없도록 한다 */
				Map<Serializable, Serializable> details = null;
				try {
					// The joined member is another server. Its cached TM_INFO identifies which
					// recovery this server may be running for it.
					details = jeusGMS.getFromCache(COMPONENT, memberToken);
				} catch (JEUSGMSException e) {
					if (logger.isLoggable(JeusMessage_Server._724_LEVEL)) {
						logger.log(JeusMessage_Server._724_LEVEL, JeusMessage_Server._724, memberToken, e);
					}
					return;
				}
				// A member with nothing cached has no recovery running here, so there is nothing
				// to stop.
				if (details == null)
					return;

				Object temp = details.get(TransactionManagerKeys.TM_INFO);
				if (!(temp instanceof TMInfo)) {
					/* TM 정보가 없으면 로그 없이 무시한다 */
					return;
				}
				TMInfo joinTMInfo = (TMInfo) temp;

				/* 기존 recovery를 중지시키고 멤버의 fence를 내리도록 한다 */
				if (AutomatedHowlLogManager.isAutomatedTransactionRecoveryRunning(joinTMInfo)) {
					/* stops current active automated transaction recovery */
					AutomatedHowlLogManager.stopAutomatedTransactionRecovery(joinTMInfo);

					// The fence was raised by this server when it started the recovery, so it is
					// lowered once that recovery is stopped.
					try {
						lowerFence(memberToken);
					} catch (JEUSGMSException e) {
						if (logger.isLoggable(JeusMessage_Server._721_LEVEL)) {
							logger.log(JeusMessage_Server._721_LEVEL, JeusMessage_Server._721, memberToken, e);
						}
					}
				}
			}
		}

		public void processJoinedAndReady(JoinedAndReadyNotification notification) {
		}

		public void processPlannedShutdown(PlannedShutdownNotification notification) {
		}

		public void processFailureSuspected(FailureSuspectedNotification notification) {
		}

		public void processFailure(FailureNotification notification) {
		}

		public void processGroupLeadership(GroupLeadershipNotification notification) {
		}

		/**
		 * Processes the failure recovery event of a member.
		 * <p>
		 * Reads the failed member's transaction manager information from the
		 * distributed cache, fences the member and starts automated transaction
		 * recovery for it. If the recovery is not running afterwards, the fence
		 * is lowered again.
		 */
		public void processFailureRecoveryWithoutLock(FailureRecoveryNotification notification) {
			if (jeusGMS == null)
				return;

			/* keeping track of failed member */
			String failureMember = notification.getMemberToken();

			/* gets information of the failed member from the distributed cache */
			Map<Serializable, Serializable> details = null;
			try {
				details = jeusGMS.getFromCache(COMPONENT, failureMember);
			} catch (JEUSGMSException e) {
				if (logger.isLoggable(JeusMessage_Server._724_LEVEL)) {
					logger.log(JeusMessage_Server._724_LEVEL, JeusMessage_Server._724, failureMember, e);
				}
				return;
			}
			if (details == null)
				return;

			/* get name of container in which the member which reported failure is running */
			Object temp = details.get(TransactionManagerKeys.NAME);
			// NAME and TM_INFO are both required. A missing or wrongly typed value aborts the
			// recovery before any fence is raised.
			if (!(temp instanceof String)) {
				if (logger.isLoggable(JeusMessage_Server._717_LEVEL)) {
					logger.log(JeusMessage_Server._717_LEVEL, JeusMessage_Server._717, failureMember, TransactionManagerKeys.NAME, temp);
				}
				return;
			}
			String failureContainerName = (String) temp;

			/* get TM information of the member that failed */
			temp = details.get(TransactionManagerKeys.TM_INFO);
			if (!(temp instanceof TMInfo)) {
				if (logger.isLoggable(JeusMessage_Server._717_LEVEL)) {
					logger.log(JeusMessage_Server._717_LEVEL, JeusMessage_Server._717, failureMember, TransactionManagerKeys.TM_INFO, temp);
				}
				return;
			}
			TMInfo failureTMInfo = (TMInfo) temp;

			/* Gets the Transaction Manager log (tx log) directory of the failed member,
			 * which stays null if it was not stored in the cache. */
			String txLogDir = null;

			temp = details.get(TransactionManagerKeys.TX_LOG_DIR);
			// TX_LOG_DIR is optional. An absent key leaves txLogDir null, but a present key of the
			// wrong type aborts the recovery.
			if (temp != null) {
				if (!(temp instanceof String)) {
					if (logger.isLoggable(JeusMessage_Server._717_LEVEL)) {
						logger.log(JeusMessage_Server._717_LEVEL, JeusMessage_Server._717, failureMember, TransactionManagerKeys.TX_LOG_DIR, temp);
					}
					return;
				}
				txLogDir = (String) temp;
			}

			/* 클러스터상 아직 살아있는 멤버라면 recovery하지 않는다 */
			if (jeusGMS.isMemberAlive(failureMember)) {
				if (logger.isLoggable(JeusMessage_Server._722_LEVEL)) {
					logger.log(JeusMessage_Server._722_LEVEL, JeusMessage_Server._722, failureMember);
				}
				return;
			}

			/* recovery를 시작하기 전에 장애 멤버에 fence를 올린다.
			 * 실패하면 로그만 남기고 중단한다 */
			try {
				// Fencing only happens after the alive check, so a member still in the cluster is
				// never fenced. If raising fails, recovery is not started.
				raiseFence(failureMember);
			} catch (JEUSGMSException e) {
				if (logger.isLoggable(JeusMessage_Server._723_LEVEL)) {
					logger.log(JeusMessage_Server._723_LEVEL, JeusMessage_Server._723, failureMember, e);
				}
				return;
			}
			if (Thread.currentThread().isInterrupted())
				return;

			if (logger.isLoggable(JeusMessage_Server._714_LEVEL)) {
				logger.log(JeusMessage_Server._714_LEVEL, JeusMessage_Server._714, failureMember, failureContainerName, failureTMInfo);
			}

			AutomatedHowlLogManager.startAutomatedTransactionRecovery(failureContainerName, failureTMInfo, txLogDir);

			// If recovery did not stay running, the fence is lowered again so the member is not
			// left fenced with nobody recovering it. When it is running, the fence stays up until
			// processJoin stops the recovery for that member.
			if (!AutomatedHowlLogManager.isAutomatedTransactionRecoveryRunning(failureTMInfo)) {
				try {
					lowerFence(failureMember);
				} catch (JEUSGMSException e) {
					if (logger.isLoggable(JeusMessage_Server._721_LEVEL)) {
						logger.log(JeusMessage_Server._721_LEVEL, JeusMessage_Server._721, failureMember, e);
					}
				}

				if (logger.isLoggable(JeusMessage_Server._715_LEVEL)) {
					logger.log(JeusMessage_Server._715_LEVEL, JeusMessage_Server._715, failureMember, failureContainerName, failureTMInfo);
				}
			} else if (logger.isLoggable(JeusMessage_Server._716_LEVEL)) {
				logger.log(JeusMessage_Server._716_LEVEL, JeusMessage_Server._716, failureMember, failureContainerName, failureTMInfo);
			}
		}
	}
}
