/*
 * Tracks whether the session manager on each other cluster member is ready, using group-membership
 * callbacks and a small text-message exchange, and reports the changes to the injected
 * SessionGMSActiveEventListener. Each membership or message callback first drops events from the
 * local server and from the excluded server. It then passes a status code to the inner
 * SessionJoinChecker, which keeps a status table for each server. A join puts the server on a
 * check list and starts a daemon thread that sends "AreYouReady?" to the listed servers once a
 * second. A failure or planned shutdown schedules a delayed task that marks the server STOP and
 * reports it down only if its status has not changed in the meantime.
 */
package jeus.sessionmanager.distributed.network.GMS;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.gms.JeusGMS;
import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.FailureSuspectedNotification;
import jeus.gms.listener.GroupLeadershipNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.JoinedAndReadyNotification;
import jeus.gms.listener.MembershipListener;
import jeus.gms.listener.MessageListener;
import jeus.gms.listener.MessageNotification;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.net.impl.NodeInfo;
import jeus.sessionmanager.Constants;
import jeus.sessionmanager.distributed.network.SessionClusterStatus;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session3;

public class SessionGMSService implements MembershipListener, MessageListener, SessionClusterStatus {
	/**
	 * Group key for messages; sendMessage passes the same value as a string literal.
	 */
	public static final String SESSION_CLUSTER_KEY = "DistributedSessionCluster";
	protected static final JeusLogger logger = Constants.SESSION_LOGGER;
	/**
	 * A peer sending this is treated like a join: it is set to JOIN or REJOIN and added to the
	 * check list.
	 */
	public static final String JoinNReadyMessage = "SessionManagerReady";
	/**
	 * Reply to AreYouReady; receiving it marks the sender READY.
	 */
	public static final String IamReady = "I'm Ready";
	/**
	 * Probe sent by the checker thread; the receiver replies IamReady and also marks the prober
	 * READY, so one probe makes both sides READY.
	 */
	public static final String AreYouReady = "AreYouReady?";
	public static final String ShutDownMessage = "SessionManagerShutDown";
	/**
	 * Static, so it is shared by every instance; it is overwritten with the sender's latest node
	 * info on each accepted message.
	 */
	public static ConcurrentHashMap<String, NodeInfo> NODE_INFO_MAP = new ConcurrentHashMap<String, NodeInfo>();
	
	protected JeusGMS jeusGMS;
	protected String componentName;
	protected String serverToken;
	protected SessionGMSActiveEventListener activeEventListener;
	protected SessionJoinChecker clusterStatusChecker;
	/**
	 * Replaced by addCheckList whenever the previous thread is dead or has stopped running; read
	 * and written under the isRunning monitor.
	 */
	Thread joinCheckerThread;
	/**
	 * Null until setExcludeName is called; equals(null) is false, so nothing is excluded before
	 * then.
	 */
	private String excludeServerName;
	
	/**
	 * Cluster Service를 생성한다.
	 * 
	 * @param jeusGMS GMS.
	 * @param componentName GMS Component Name.
	 * @param listener 세션 매니저 Active 이벤트 리스너.
	 * @param failOverDelay Fail 이후 Down 처리까지의 대기 시간(초).
	 * @param restartDelay Stop 이후 Down 처리까지의 대기 시간(초).
	 */
	public SessionGMSService(JeusGMS jeusGMS, String componentName, SessionGMSActiveEventListener listener, long failOverDelay, long restartDelay) {
		this.jeusGMS = jeusGMS;
		// This token is seeded as READY in the checker and is filtered out of every incoming
		// event.
		this.serverToken = jeusGMS.getServerToken();
		this.componentName = componentName;
		clusterStatusChecker = new SessionJoinChecker(serverToken, failOverDelay, restartDelay);
		activeEventListener = listener;
	}

	public void processJoin(JoinNotification notification) {
		if (notification.getMemberToken().equals(serverToken)) {
			return;
		} else if (notification.getMemberToken().equals(excludeServerName)) {
			return;
		}
		
		if (logger.isLoggable(JeusMessage_Session3._38101_LEVEL)) {
			logger.log(JeusMessage_Session3._38101_LEVEL, JeusMessage_Session3._38101, notification.getMemberToken());
		}
		clusterStatusChecker.changeStatus(notification.getMemberToken(),
				SessionClusterStatus.JOIN);
	}

	/**
	 * Logs only; READY is set only from processMessage, never from this notification.
	 */
	public void processJoinedAndReady(JoinedAndReadyNotification notification) {
		if (notification.getMemberToken().equals(serverToken)) {
			return;
		} else if (notification.getMemberToken().equals(excludeServerName)) {
			return;
		}
		
		if (logger.isLoggable(JeusMessage_Session3._38102_LEVEL)) {
			logger.log(JeusMessage_Session3._38102_LEVEL, JeusMessage_Session3._38102, notification.getMemberToken());
		}
	}

	public void processPlannedShutdown(PlannedShutdownNotification notification) {
		if (notification.getMemberToken().equals(serverToken)) {
			return;
		} else if (notification.getMemberToken().equals(excludeServerName)) {
			return;
		}
		
		if (logger.isLoggable(JeusMessage_Session3._38103_LEVEL)) {
			logger.log(JeusMessage_Session3._38103_LEVEL, JeusMessage_Session3._38103, notification.getMemberToken());
		}
		// STOP makes the checker record REJOIN_STOP and schedule a down report after restartDelay
		// seconds.
		clusterStatusChecker.changeStatus(notification.getMemberToken(),
				SessionClusterStatus.STOP);
	}

	/**
	 * Logs only; a suspected failure does not change any status.
	 */
	public void processFailureSuspected(FailureSuspectedNotification notification) {
		if (notification.getMemberToken().equals(serverToken)) {
			return;
		} else if (notification.getMemberToken().equals(excludeServerName)) {
			return;
		}
		
		if (logger.isLoggable(JeusMessage_Session3._38104_LEVEL)) {
			logger.log(JeusMessage_Session3._38104_LEVEL, JeusMessage_Session3._38104, notification.getMemberToken());
		}
	}

	public void processFailure(FailureNotification notification) {
		if (notification.getMemberToken().equals(serverToken)) {
			return;
		} else if (notification.getMemberToken().equals(excludeServerName)) {
			return;
		}
		
		if (logger.isLoggable(JeusMessage_Session3._38105_LEVEL)) {
			logger.log(JeusMessage_Session3._38105_LEVEL, JeusMessage_Session3._38105, notification.getMemberToken());
		}
		// FAIL starts the failOverDelay countdown before the member is reported down.
		clusterStatusChecker.changeStatus(notification.getMemberToken(),
				SessionClusterStatus.FAIL);
	}

	/**
	 * Unlike the other callbacks, this one does not filter out the local or excluded server.
	 */
	public void processGroupLeadership(GroupLeadershipNotification notification) {
		if (logger.isLoggable(JeusMessage_Session3._38106_LEVEL)) {
			logger.log(JeusMessage_Session3._38106_LEVEL, JeusMessage_Session3._38106, notification.getMemberToken());
		}
	}

	public void processMessage(MessageNotification notification) {
		String targetServer = notification.getMemberToken();
		if (targetServer.equals(serverToken)) {
			return;
		} else if (targetServer.equals(excludeServerName)) {
			return;
		}
		
		// Recorded before the payload is checked, so any message, even an unrecognised one,
		// updates the map.
		NODE_INFO_MAP.put(targetServer, notification.getSourceNodeInfo());
		// Decodes with the platform default charset, which matches the getBytes() encoding used in
		// sendMessage.
		String receiveMessage = new String(notification.getMessage());
		if (receiveMessage.equals(AreYouReady)) {
			sendMessage(notification.getMemberToken(), IamReady);
			clusterStatusChecker.changeStatus(notification.getMemberToken(),
					SessionClusterStatus.READY);
		} else if (receiveMessage.equals(IamReady)) {
			clusterStatusChecker.changeStatus(notification.getMemberToken(),
					SessionClusterStatus.READY);
		} else if (receiveMessage.equals(JoinNReadyMessage)) {
			clusterStatusChecker.changeStatus(notification.getMemberToken(),
					SessionClusterStatus.JOIN);
		}
	}
	
	/**
	 * A null member makes sendMessage broadcast to the whole group.
	 */
	public void sendMessage(String message) {
		sendMessage(null, message);
	}

	public void sendMessage(String member, String message) {
		// Without a GMS this does nothing, and any Throwable from the send is swallowed, so
		// callers never see delivery failures.
		if (jeusGMS == null) {
			return;
		}
		try {
			if (member == null) {
				jeusGMS.sendMessage("DistributedSessionCluster", message.getBytes());
			} else {
				jeusGMS.sendMessage("DistributedSessionCluster", member, message.getBytes());
			}
		} catch (Throwable t) {
		}
	}

	private void printLog(String member, String message, Boolean isSend) {
		logger.log("#####################################################");		
		if (isSend) {
			logger.log("###   SEND    --> target : " + member + "   Message :"+ message);
		} else {
			logger.log("###   RECEIVE <-- target : " + member + "   Message :"+ message);
		}
		logger.log("#####################################################");
	}

	/**
	 * 클러스터 체커.
	 * 
	 */
	public class SessionJoinChecker implements Runnable, SessionClusterStatus {
		/**
		 * Maps each member token to a SessionClusterStatus code; a missing entry counts as 0. The
		 * codes also index SessionClusterStatus.STATUS for logging.
		 */
		Hashtable<String, Integer> clusterStatus;
		/**
		 * Servers still being probed; this list is guarded by its own monitor, not by the
		 * checker's monitor.
		 */
		List checkList;
		/**
		 * With retryCount 20, one thread start probes for about 20 rounds of 1000 ms, roughly 20
		 * seconds.
		 */
		long waitInterval = 1000;
		int retryCount = 20;
		protected long failOverDelay;
		protected long restartDelay;
		/**
		 * Serves both as a flag and as the lock that pairs the thread's exit decision with a new
		 * thread start.
		 */
		protected AtomicBoolean isRunning = new AtomicBoolean(false);

		private SessionJoinChecker(String myServer, long failOverDelay, long restartDelay) {
			this.failOverDelay = failOverDelay;
			this.restartDelay = restartDelay;
			clusterStatus = new Hashtable<String, Integer>();
			checkList = new ArrayList();
			clusterStatus.put(myServer, new Integer(READY));
		}

		/**
		 * Returns the status held before the event. A status code other than the four cases
		 * changes nothing. For example, the first READY from an unknown server passes beforeStatus
		 * 0 to setReadyStatus, which then fires onSessionManagerReady.
		 */
		public int changeStatus(String server, Integer status) {
			Integer beforeStatus = clusterStatus.get(server);
			if (beforeStatus == null) {
				beforeStatus = new Integer(0);
			}

			switch (status.intValue()) {
			case JOIN:
				setJoinStatus(server, beforeStatus);
				break;
			case READY:
				setReadyStatus(server, beforeStatus);
				break;
			case STOP:
				setStopStatus(server, beforeStatus);
				break;
			case FAIL:
				setFailStatus(server, beforeStatus);
				break;
			}

			return beforeStatus.intValue();
		}

		/**
		 * Holds the checker's monitor, the same lock used by the scheduled down task and by
		 * setReadyStatus. A pending down check therefore cannot interleave with a READY update.
		 */
		public synchronized void setStatus(String server, Integer status) {
			Integer beforeStatus = clusterStatus.put(server, status);
			if (beforeStatus == null) {
				beforeStatus = 0;
			}

			if (status != beforeStatus && logger.isLoggable(JeusMessage_Session3._38201_LEVEL)) {
				logger.log(JeusMessage_Session3._38201_LEVEL, JeusMessage_Session3._38201,
						server,
						SessionClusterStatus.STATUS[beforeStatus.intValue()],
						SessionClusterStatus.STATUS[status.intValue()]);
			}
		}

		/**
		 * Join 이벤트가 발생했을 때 참여하는 서버의 상태를 변경한다.
		 * 
		 * @param server
		 * @param beforeStatus
		 */
		private void setJoinStatus(String server, Integer beforeStatus) {
			if (beforeStatus.intValue() == SessionClusterStatus.READY) {
				setStatus(server, SessionClusterStatus.JOIN);
			}
			/*
			 * Fail이나 Stop 이후의 Join이면 Rejoin으로 설정한다.
			 */
			else if ((beforeStatus.intValue() == SessionClusterStatus.FAIL)
					|| (beforeStatus.intValue() == SessionClusterStatus.REJOIN_STOP)
					|| (beforeStatus.intValue() == SessionClusterStatus.REJOIN)) {
				setStatus(server, SessionClusterStatus.REJOIN);
			}
			/*
			 * Others
			 */
			else {
				setStatus(server, SessionClusterStatus.JOIN);
			}
			
			// Every branch enrolls the server for probing, including a REJOIN.
			addCheckList(server);
		}
		
		private void addCheckList(String server) {
			synchronized (checkList) {
				if (!checkList.contains(server))
					checkList.add(server);
			}
			
			// The start decision is made under isRunning, the same lock run() holds when it
			// decides to exit. A new thread starts only when the list is non-empty and no live,
			// running thread exists.
			synchronized (isRunning) {
				if (clusterStatusChecker.needToCheckProcess() &&
						(joinCheckerThread == null ||
						!joinCheckerThread.isAlive() ||
						!isRunning.get())) {
					
					joinCheckerThread = new Thread(clusterStatusChecker);
					joinCheckerThread.setName("SessionManagerJoinChecker-Thread");
					joinCheckerThread.setDaemon(true);
					// Set before start() so that a concurrent addCheckList sees a running checker
					// and does not start a second thread.
					isRunning.compareAndSet(false, true);
					joinCheckerThread.start();
				}
			}
		}
		
		private void removeJoinCheckList(String server) {
			synchronized (checkList) {
				if (checkList.contains(server))
					checkList.remove(server);
			}
		}

		/**
		 * Ready 이벤트가 발생했을 때 참여하는 서버의 상태를 변경한다.
		 * 
		 * @param server
		 * @param beforeStatus
		 */
		private void setReadyStatus(String server, Integer beforeStatus) {
			removeJoinCheckList(server);
			synchronized (this) {
				// The beforeStatus passed in was read without the lock, so the status is re-read
				// here, where a scheduled down may already have set STOP.
				Integer currentStatus = clusterStatus.get(server);
				if (currentStatus != null) {
					beforeStatus = currentStatus;
				}
				setStatus(server, SessionClusterStatus.READY);
			}
			
			/*
			 * Ready 이벤트인데 이미 Ready 상태인 서버가 있는 경우이다.
			 */
			if (beforeStatus.intValue() == SessionClusterStatus.READY) {
				// A duplicate READY, such as a reply that arrives after the peer's own probe,
				// fires no second event.
				return;
			}

			// When any peer becomes ready, every server still in FAIL or REJOIN_STOP is forced to
			// STOP. Its pending scheduleDown task then sees STOP instead of the awaited status and
			// does not report it down. For example, B fails with failOverDelay 30 and C becomes
			// ready at 10 s; B becomes STOP, and at 30 s nothing is reported.
			Enumeration serverList = clusterStatus.keys();
			if (serverList != null) {
				while (serverList.hasMoreElements()) {
					String serverName = (String) serverList.nextElement();
					if ((clusterStatus.get(serverName).intValue() == SessionClusterStatus.FAIL)
							|| (clusterStatus.get(serverName).intValue() == SessionClusterStatus.REJOIN_STOP)) {
						setStatus(serverName, SessionClusterStatus.STOP);
					}
				}
			}
			
			/*
			 * Fail, Rejoin, Stop 이후의 Ready이면 Reconnect
			 */
			if ((beforeStatus.intValue() == SessionClusterStatus.FAIL)
					|| (beforeStatus.intValue() == SessionClusterStatus.REJOIN)
					|| (beforeStatus.intValue() == SessionClusterStatus.REJOIN_STOP)) {
				// A READY that follows a failure or a stop counts as a reconnect; any other READY
				// counts as a first start.
				activeEventListener.onSessionManagerReconnect(server);
			}
			/*
			 * 일반적인 기동이면  ClusterReady
			 */
			else {
				activeEventListener.onSessionManagerReady(server);
			}
		}

		/**
		 * Fail 이벤트가 발생했을 때 참여하는 서버의 상태를 변경한다.
		 * 
		 * @param server
		 * @param beforeStatus
		 */
		private void setFailStatus(final String server, Integer beforeStatus) {
			removeJoinCheckList(server);
			/*
			 * 이미 다운된 서버의 Fail 처리는 처리하지 않는다.
			 */
			if (beforeStatus.intValue() == SessionClusterStatus.STOP) {
				return;
			}
			
			// The FAIL status is what the scheduled task later compares against.
			setStatus(server, SessionClusterStatus.FAIL);
			if (logger.isLoggable(JeusMessage_Session3._37050_LEVEL)) {
				logger.log(JeusMessage_Session3._37050_LEVEL, JeusMessage_Session3._37050, Long.valueOf(failOverDelay));
			}
			
			scheduleDown(server, SessionClusterStatus.FAIL, failOverDelay);
		}

		/**
		 * After the delay, a server still in the given status becomes STOP and is reported down.
		 */
		private void scheduleDown(final String server, final int awaitedStatus, long delay) {
			ScheduledExecutor executor = ScheduledExecutor.getInstance();
			executor.schedule(
					new Runnable() {
						public void run() {
							int status;
							synchronized (SessionJoinChecker.this) {
								// The entry always exists, because setStatus stored it before the
								// task was scheduled. For example, with failOverDelay 30, a READY
								// arriving 10 s after FAIL leaves READY here, so no down is
								// reported.
								status = clusterStatus.get(server).intValue();
								//상태가 그 사이 변경되었으면 Down 처리를 수행하지 않는다.
								if(status == awaitedStatus) {
									if (logger.isLoggable(JeusMessage_Session3._37052_LEVEL)) {
										logger.log(JeusMessage_Session3._37052_LEVEL, JeusMessage_Session3._37052);
									}
									setStatus(server, SessionClusterStatus.STOP);
								}
							}
							// The listener is called after the monitor is released, so the
							// callback runs without holding the checker lock.
							if(status == awaitedStatus) {
								activeEventListener.onSessionManagerDown(server);
							}
						}
					}, delay, TimeUnit.SECONDS);
		}

		/**
		 * Stop 이벤트가 발생했을 때 참여하는 서버의 상태를 변경한다.
		 * 
		 * @param server
		 * @param beforeStatus
		 */
		private void setStopStatus(final String server, Integer beforeStatus) {
			removeJoinCheckList(server);
			/*
			 * 이미 내려간 서버의 Stop 처리는 처리하지 않는다.
			 */
			if (beforeStatus.intValue() == SessionClusterStatus.STOP) {
				return;
			}
			
			// A planned stop is recorded as REJOIN_STOP rather than STOP. A join within
			// restartDelay then becomes REJOIN, and the READY after it becomes a reconnect.
			setStatus(server, SessionClusterStatus.REJOIN_STOP);
			if (logger.isLoggable(JeusMessage_Session3._37051_LEVEL)) {
				logger.log(JeusMessage_Session3._37051_LEVEL, JeusMessage_Session3._37051, Long.valueOf(restartDelay));
			}
			
			scheduleDown(server, SessionClusterStatus.REJOIN_STOP, restartDelay);
		}
		
		public synchronized boolean needToCheckProcess() {
			if (checkList.isEmpty()) {
				return false;
			}
			return true;
		}

		public void run() {
			try {
				// Runs at most retryCount rounds and leaves early once the check list is empty.
				for (int reTryCount = retryCount; reTryCount > 0; reTryCount--) {
					boolean needRun = false;
					synchronized (isRunning) {
						needRun = needToCheckProcess();
						if (!needRun) {
							// Clearing the flag under isRunning lets the next addCheckList start a
							// fresh thread.
							isRunning.compareAndSet(true, false);
							break;
						}
					}

					/*
					 * 체크할 서버가 있다면.
					 */
					if (needRun) {
						// Sends while holding the checkList lock, so a READY handler that removes
						// a server waits until this round's probes have been sent.
						synchronized (checkList) {
							Iterator iterator = checkList.iterator();
							while (iterator.hasNext()) {
								String server = (String) iterator.next();
								sendMessage(server, AreYouReady);
							}
						}
						try {
							// An interrupt is ignored, and the next round continues.
							Thread.sleep(waitInterval);
						} catch (InterruptedException e) {
						}
					}
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * The given member's join, shutdown, failure and message events are ignored from then on; only
	 * group leadership events are still logged for it.
	 */
	public void setExcludeName(String adminServerName) {
		excludeServerName = adminServerName;
	}
}
