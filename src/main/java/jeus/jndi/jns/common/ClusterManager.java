package jeus.jndi.jns.common;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;

import jeus.jndi.JNSContextFactory;
import jeus.util.HostInfo;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JNSCommon;
import jeus.util.net.NetworkConstants;
import jeus.util.properties.JeusJNDIProperties;

/**
 * Tracks failed servers by their resolved "ip:port" name. While any server is failed, an instance
 * of this class is scheduled to recheck them, and it schedules a new instance for each further
 * round.
 */
public class ClusterManager extends ScheduleTask {

	/*
	 * While failedServerSet holds some server(s), a recheck timer task is scheduled and timerTask is not null.
	 */
	private static final Set<String> failedServerSet = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Cache from a raw server name to its resolved "ip:port" form. Entries are never removed.
	 */
	private static final ConcurrentHashMap<String, String> validServerNameMap = new ConcurrentHashMap<>();
	private static ScheduleTask timerTask;
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jndi.cluster");
	/*
	 * Cluster-decorated link names whose servers have failed.
	 */
	private static final Set<String> failedLinkSet = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Per-thread guard for startClustering; any non-null value means the thread is already
	 * clustering.
	 */
	private final static ThreadLocal isInClustering = new ThreadLocal();

	/**
	 * Marks a server as reachable again. The recheck task is cancelled once no failed server
	 * remains.
	 */
	public static synchronized void addCluster(String serverName) {
		serverName = checkServerName(serverName);
		failedServerSet.remove(serverName);
		if (logger.isLoggable(JeusMessage_JNSCommon._1_LEVEL)) {
			logger.log(JeusMessage_JNSCommon._1_LEVEL, JeusMessage_JNSCommon._1, serverName, failedServerSet);
		}
		// check all servers are normal
		if (failedServerSet.size() == 0 && timerTask != null) {
			if (logger.isLoggable(JeusMessage_JNSCommon._2_LEVEL)) {
				logger.log(JeusMessage_JNSCommon._2_LEVEL, JeusMessage_JNSCommon._2);
			}
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Server Name Check
	 *      ("ip", port) ==> ip : port.
	 *      hostname ==> ip : port.
	 * @param serverName a source string.
	 * @return String value.
	 */
	private static String checkServerName(String serverName) {
		// If the host cannot be resolved, the unresolved host name is composed and cached, so
		// later calls return the same key.
		String validServerName = validServerNameMap.get(serverName);
		if (validServerName == null) {
			HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(serverName);
			String hostname = hostInfo.getHostname();
			int port = hostInfo.getPort();
			try {
				hostname = NetworkConstants.getByName(hostname).getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			validServerName = HostInfo.composeServerAddress(hostname, port);
			// putIfAbsent makes concurrent first callers agree on one stored value.
			String previous = validServerNameMap.putIfAbsent(serverName, validServerName);
			if (previous != null) {
				validServerName = previous;
			}
		}
		return validServerName;
	}

	public static boolean isFailedServer(String serverName) {
		serverName = checkServerName(serverName);
		boolean result = failedServerSet.contains(serverName);
		if (logger.isLoggable(JeusMessage_JNSCommon._3_LEVEL)) {
			logger.log(JeusMessage_JNSCommon._3_LEVEL, JeusMessage_JNSCommon._3, serverName, failedServerSet, ClusterManager.class.getClassLoader());
		}
		return result;
	}

	public static boolean isFailedServer(String hostaddr, int port) {
		return isFailedServer(HostInfo.composeServerAddress(hostaddr, port));
	}

	public static synchronized void addFailList(String serverName) {
		serverName = checkServerName(serverName);
		// The size is read before the add, so the timer starts only on the change from no failed
		// servers to one.
		int prevSize = failedServerSet.size();
		if (!failedServerSet.contains(serverName)) {
			failedServerSet.add(serverName);
		}

		if (logger.isLoggable(JeusMessage_JNSCommon._4_LEVEL)) {
			logger.log(JeusMessage_JNSCommon._4_LEVEL, JeusMessage_JNSCommon._4, serverName, failedServerSet);
		}

		// Start the recheck timer when the first server fails.
		if (prevSize == 0 && timerTask == null) {
			if (logger.isLoggable(JeusMessage_JNSCommon._5_LEVEL)) {
				logger.log(JeusMessage_JNSCommon._5_LEVEL, JeusMessage_JNSCommon._5);
			}
			// timerTask stays set until run() finds the set empty or addCluster empties it. That
			// stops a second timer from being started.
			timerTask = new ClusterManager();
			ScheduledExecutor.getInstance().schedule(timerTask, JeusJNDIProperties.CLUSTER_RECHECK_PERIOD);
		}
	}

	public static void addFailList(String hostaddr, int port) {
		addFailList(HostInfo.composeServerAddress(hostaddr, port));
	}

	public void run() {
		try {
			// About failedServerSet, make new list for synchronizing concurrency.
			List<String> failServerNames = new ArrayList<String>();
			synchronized (ClusterManager.class) {
				failServerNames.addAll(failedServerSet);
			}

			// Revive failServerNames
			for(String failServerName: failServerNames) {
				checkFailServer(failServerName);
			}

			// After schedule is completed
			synchronized (ClusterManager.class) {
				if (timerTask != null && timerTask != this) {
					// addFailList already scheduled the next round.
					return;
				}
				// Make timertask new again
				if (failedServerSet.size() > 0) {
					timerTask = new ClusterManager();
					ScheduledExecutor.getInstance().schedule(timerTask, JeusJNDIProperties.CLUSTER_RECHECK_PERIOD);
				} else {
					if (logger.isLoggable(JeusMessage_JNSCommon._6_LEVEL)) {
						logger.log(JeusMessage_JNSCommon._6_LEVEL, JeusMessage_JNSCommon._6);
					}
					timerTask = null;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns true if the server is not failed or a new initial context to it succeeds. Returns
	 * false only when that connection throws NamingException.
	 */
	public static boolean checkFailServer(String failServerName) {
		failServerName = checkServerName(failServerName);
		if (!isFailedServer(failServerName)) {
			return true;
		}
		Hashtable table = new Hashtable();
		table.put("java.naming.provider.url", failServerName);
		try {
			// Get JNSContext with table by static method in JNSContextFactory. if it's failed for connection exception, throws NamingException.
			JNSContextFactory.getInternalInitialContext(table, false);

			synchronized (ClusterManager.class) {
				// Remove from failedSet when returned normal value.
				addCluster(failServerName);
			}
			if (logger.isLoggable(JeusMessage_JNSCommon._8_LEVEL)) {
				logger.log(JeusMessage_JNSCommon._8_LEVEL, JeusMessage_JNSCommon._8, failServerName, failedServerSet);
			}
			return true;
		} catch (NamingException e) {
			if (logger.isLoggable(JeusMessage_JNSCommon._9_LEVEL)) {
				logger.log(JeusMessage_JNSCommon._9_LEVEL, JeusMessage_JNSCommon._9, failServerName, e);
			}
			return false;
		}
	}

	public static boolean checkFailServers() {
		// About failedServerSet, make new list for synchronizing concurrency.
		List<String> failServerNames = new ArrayList<String>();
		synchronized (ClusterManager.class) {
			failServerNames.addAll(failedServerSet);
		}
		return checkFailServers(failServerNames);
	}

	/**
	 * Returns true if any of the given servers is reachable again.
	 *
	 * @param failServerNames servers to recheck.
	 * @return true if a server was revived or is not failed.
	 */
	public static boolean checkFailServers(List<String> failServerNames) {
		// Revive failServerNames
		for(String failServerName: failServerNames) {
			if(checkFailServer(failServerName)) {
				return true;
			}
		}
		return false;
	}

	public static int getFailedServersSize() {
		return failedServerSet.size();
	}

	/**
	 * Returns failedServerSet be copied.
	 *
	 * @return String[] value.
	 */
	public static String[] getFailedServerSet() {
		return failedServerSet.toArray(new String[failedServerSet.size()]);
	}

	/**
	 * Returns the live set rather than a copy. Callers that iterate it must synchronize on the
	 * set.
	 */
	public static Set<String> getCurrenctFailedServerSet() {
		return failedServerSet;
	}

	/**
	 * @param link cluser-decorated link.
	 */
	public static void addFailedLink(String link) {
		// Links are kept by full name, but the server is marked failed by the address part. A name
		// without that part counts as "localhost".
		failedLinkSet.add(link);
		String serverName = DynamicLinkRef.getClusterExportUrl(link);
		addFailList(serverName);
	}

	/**
	 * @param link cluser-decorated link.
	 */
	public static void removeFailedLink(String link) {
		failedLinkSet.remove(link);
		String serverName = DynamicLinkRef.getClusterExportUrl(link);
		addCluster(serverName);
	}

	/**
	 * @param link cluser-decorated link.
	 */
	public static boolean isFailedLink(String link) {
		return failedLinkSet.contains(link);
	}

	/**
	 * Returns false if this thread is already clustering. Each true result must be paired with
	 * endClustering.
	 */
	public static boolean startClustering() {
		if (isInClustering.get() != null) {
			return false;
		}
		isInClustering.set(isInClustering);
		return true;
	}

	public static void endClustering() {
		isInClustering.set(null);
	}
}
