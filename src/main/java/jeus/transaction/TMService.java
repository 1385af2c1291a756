package jeus.transaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import jeus.descriptor.ThreadPoolingDescriptor;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.SystemThreadPoolFactory;

/**
 * The transaction service of a server or client process: starts and stops its transaction
 * manager, recovers the registered resources, and takes the calling thread's transaction off the
 * thread and back.
 */
public class TMService extends TMCommonService {

	/**
	 * Stands for "no transaction" (a NOT_SUPPORTED call) where a transaction is expected. It is
	 * never completed, and nothing can be enlisted in it.
	 */
	public static final Transaction nullTransaction = new NullTransaction();

	/** Transactions taken off their threads, until they are resumed. */
	private static final Map<GTID, TransactionImpl> suspended = new ConcurrentHashMap<GTID, TransactionImpl>();

	/**
	 * Starts the transaction manager of a server with the settings of its descriptor: its thread
	 * pool, its log (recovering what the log holds) and its default timeout.
	 */
	public static void initTMServer(TransactionManagerDescriptor desc, String serverName, int port, int id)
			throws TMException {
		ThreadPoolingDescriptor pooling = desc.getThreadPoolingDescriptor();
		tmThreadPool = pooling.isUseShared()
				? ManagedThreadPoolFactory.getReservedThreadPool(ManagedThreadPoolFactory.SYSTEM_THREAD_POOL_NAME,
						ManagedThreadPoolFactory.SERVICE_NAME_TM, pooling.getReservedThreadNum())
				: SystemThreadPoolFactory.createThreadPool(ManagedThreadPoolFactory.SERVICE_NAME_TM, pooling);
		TMServer.start(desc, new TMInfo(serverName, port, id));
	}

	/**
	 * Starts the transaction manager of a client process; without a descriptor it takes the
	 * jeus.tm.* system property values.
	 */
	public static void initTMServerInClient(TransactionManagerDescriptor desc, String name, int port, int id)
			throws TMException {
		initTMServer(desc != null ? desc : new TransactionManagerDescriptor(), name, port, id);
	}

	/**
	 * Closes the log and forgets the registered resources; transactions begun afterwards run in
	 * memory only.
	 */
	public static void destroyTMServer() {
		TMServer.stop();
		clearRegisteredResources();
	}

	/**
	 * Recovers every registered resource, and each one registered from now on.
	 */
	public static void startRecovery() {
		recoveryStarted = true;
		for (RecoverableResource resource : getRegisteredResources()) {
			recover(resource);
		}
	}

	/**
	 * The resource registered under this name from now on is recovered at once.
	 */
	public static void startRecoveryWithExportName(String name) {
		addRecoveryName(name);
	}

	public static ManagedThreadPool getTMThreadPool() {
		return tmThreadPool;
	}

	/**
	 * Takes the calling thread's transaction off the thread.
	 *
	 * @return its id for {@link #resumeCurrentTransaction}, or null when the thread had none
	 */
	public static GTID suspendCurrentTransaction() {
		try {
			TransactionImpl tx = TxHelper.getTransactionManager().suspend();
			if (tx == null) {
				return null;
			}
			suspended.put(tx.getGTID(), tx);
			return tx.getGTID();
		} catch (SystemException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Puts the transaction suspended under this id back on the calling thread; null does nothing.
	 */
	public static void resumeCurrentTransaction(GTID id) {
		if (id == null) {
			return;
		}
		TransactionImpl tx = suspended.remove(id);
		if (tx == null) {
			throw new IllegalStateException("no suspended transaction " + id);
		}
		try {
			TxHelper.getTransactionManager().resume(tx);
		} catch (Exception e) {
			throw new IllegalStateException("resuming the transaction " + id + " failed", e);
		}
	}

	private static final class NullTransaction implements Transaction {
		public int getStatus() {
			return Status.STATUS_NO_TRANSACTION;
		}

		public void commit() {
			throw noTransaction();
		}

		public void rollback() {
			throw noTransaction();
		}

		public void setRollbackOnly() {
			throw noTransaction();
		}

		public boolean enlistResource(XAResource xaRes) {
			throw noTransaction();
		}

		public boolean delistResource(XAResource xaRes, int flag) {
			throw noTransaction();
		}

		public void registerSynchronization(Synchronization sync) {
			throw noTransaction();
		}

		private static IllegalStateException noTransaction() {
			return new IllegalStateException("no transaction");
		}
	}
}
