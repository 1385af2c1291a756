package jeus.transaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Status;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.xa.XAException;

import jeus.server.work.ManagedThreadPool;
import jeus.util.properties.JeusTMProperties;

import org.apache.geronimo.transaction.log.UnrecoverableLog;
import org.apache.geronimo.transaction.manager.GeronimoTransactionManager;
import org.apache.geronimo.transaction.manager.TransactionLog;
import org.apache.geronimo.transaction.manager.XidFactory;
import org.apache.geronimo.transaction.manager.XidFactoryImpl;

/**
 * The transaction service common to servers and clients: the served transaction manager of this
 * process and the XA resources registered for recovery. Until {@link TMService} starts a manager
 * with a log, transactions run in memory only.
 */
public class TMCommonService {
	static volatile GeronimoTransactionManager manager = inMemoryManager();
	/** Timeout in ms of a transaction begun while none is set for the thread. */
	static volatile long defaultTimeout = JeusTMProperties.activeTO;
	static volatile ManagedThreadPool tmThreadPool;
	static volatile boolean recoveryStarted;

	private static final Map<String, RecoverableResource> resources = new ConcurrentHashMap<String, RecoverableResource>();
	private static final Set<String> recoveryNames = ConcurrentHashMap.newKeySet();
	/** The transactions of this process by id; an entry goes once its transaction is collected. */
	private static final Map<GTID, WeakReference<TransactionImpl>> transactions = Collections
			.synchronizedMap(new WeakHashMap<GTID, WeakReference<TransactionImpl>>());

	static GeronimoTransactionManager newManager(long timeoutMillis, XidFactory xids, TransactionLog log)
			throws XAException {
		return new GeronimoTransactionManager((int) Math.max(1, timeoutMillis / 1000), xids, log);
	}

	static GeronimoTransactionManager inMemoryManager() {
		try {
			return newManager(JeusTMProperties.activeTO, new XidFactoryImpl(), new UnrecoverableLog());
		} catch (XAException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void registerDataSource(XAResourceFactory factory, String dataSourceId) {
		registerXAResource(factory, dataSourceId);
	}

	/**
	 * Registers a resource under its name (a data source or connection pool id). Once recovery has
	 * started, for all resources or for this name, the resource is recovered at once.
	 */
	public static void registerXAResource(XAResourceFactory factory, String name) {
		RecoverableResource resource = new RecoverableResource(name, factory);
		resources.put(name, resource);
		if (recoveryStarted || recoveryNames.contains(name)) {
			recover(resource);
		}
	}

	static void addRecoveryName(String name) {
		recoveryNames.add(name);
	}

	/**
	 * Recovery runs on the TM thread pool; the served manager retries a failed attempt.
	 */
	static void recover(final RecoverableResource resource) {
		tmThreadPool.execute(() -> manager.registerNamedXAResourceFactory(resource));
	}

	/**
	 * The synchronization registry of the transaction manager running now.
	 */
	public static TransactionSynchronizationRegistry getTransactionSynchronizationRegistry() {
		return manager;
	}

	public static List<RecoverableResource> getRegisteredResources() {
		return new ArrayList<RecoverableResource>(resources.values());
	}

	static void clearRegisteredResources() {
		resources.clear();
		recoveryNames.clear();
		recoveryStarted = false;
	}

	/**
	 * The registered resource whose factory equals the given one, or null.
	 */
	static RecoverableResource findRegisteredResource(XAResourceFactory factory) {
		for (RecoverableResource resource : resources.values()) {
			if (resource.factory.equals(factory)) {
				return resource;
			}
		}
		return null;
	}

	static void addTransaction(TransactionImpl tx) {
		transactions.put(tx.getGTID(), new WeakReference<TransactionImpl>(tx));
	}

	private static TransactionImpl findTransaction(GTID id) {
		WeakReference<TransactionImpl> ref = transactions.get(id);
		return ref == null ? null : ref.get();
	}

	/**
	 * Whether the transaction is known here and not completed.
	 */
	public static boolean isTxAlive(GTID id) {
		TransactionImpl tx = findTransaction(id);
		if (tx == null) {
			return false;
		}
		int status = tx.getStatus();
		return status != Status.STATUS_COMMITTED && status != Status.STATUS_ROLLEDBACK
				&& status != Status.STATUS_NO_TRANSACTION;
	}

	public static boolean isTxTimeout(GTID id) {
		TransactionImpl tx = findTransaction(id);
		return tx != null && tx.isTimedOut();
	}

	/**
	 * Whether the transaction of the calling thread is past its timeout.
	 */
	public static boolean isTxTimeout() {
		TransactionImpl tx = TxHelper.getTransactionManager().getTransaction();
		return tx != null && tx.isTimedOut();
	}
}
