package jeus.transaction;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.transaction.resources.XAResourceWrapper;

import org.apache.geronimo.transaction.manager.NamedXAResource;

/**
 * A transaction of this process: the served manager's transaction with its global id and the time
 * it times out. The transaction log names each enlisted resource; one enlisted without a name
 * takes its class name, so a resource whose in-doubt branches are to be recovered must be enlisted
 * as an {@link XAResourceWrapper} named like the factory registered for it.
 */
public class TransactionImpl implements Transaction {
	final org.apache.geronimo.transaction.manager.TransactionImpl tx;
	private final GTID gtid;
	private final long deadline;
	/** The wrapper enlisted for each resource that came without a name. */
	private final Map<XAResource, XAResource> named = new IdentityHashMap<XAResource, XAResource>();

	private TransactionImpl(org.apache.geronimo.transaction.manager.TransactionImpl tx, long timeoutMillis) {
		this.tx = tx;
		this.gtid = new GTID(getXid().getGlobalTransactionId());
		this.deadline = System.currentTimeMillis() + timeoutMillis;
	}

	/**
	 * The one instance kept with the served transaction, made on the first call with the given
	 * timeout.
	 */
	static TransactionImpl of(Transaction tx, long timeoutMillis) {
		org.apache.geronimo.transaction.manager.TransactionImpl served = (org.apache.geronimo.transaction.manager.TransactionImpl) tx;
		TransactionImpl t = (TransactionImpl) served.getResource(TransactionImpl.class);
		if (t == null) {
			t = new TransactionImpl(served, timeoutMillis);
			served.putResource(TransactionImpl.class, t);
			TMCommonService.addTransaction(t);
		}
		return t;
	}

	public GTID getGTID() {
		return gtid;
	}

	Xid getXid() {
		return (Xid) tx.getTransactionKey();
	}

	public long getRemainingTime() {
		return deadline - System.currentTimeMillis();
	}

	public boolean isTimedOut() {
		return getRemainingTime() < 0;
	}

	Object getResource(Object key) {
		return tx.getResource(key);
	}

	void putResource(Object key, Object value) {
		tx.putResource(key, value);
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
			SystemException {
		tx.commit();
	}

	public void rollback() throws SystemException {
		tx.rollback();
	}

	public synchronized boolean enlistResource(XAResource xaRes) throws RollbackException, SystemException {
		if (!(xaRes instanceof NamedXAResource)) {
			XAResource wrapper = named.get(xaRes);
			if (wrapper == null) {
				wrapper = new XAResourceWrapper(xaRes, xaRes.getClass().getName());
				named.put(xaRes, wrapper);
			}
			xaRes = wrapper;
		}
		return tx.enlistResource(xaRes);
	}

	public synchronized boolean delistResource(XAResource xaRes, int flag) throws SystemException {
		XAResource wrapper = named.get(xaRes);
		return tx.delistResource(wrapper != null ? wrapper : xaRes, flag);
	}

	public int getStatus() {
		return tx.getStatus();
	}

	public void registerSynchronization(Synchronization sync) throws RollbackException, SystemException {
		tx.registerSynchronization(sync);
	}

	public void setRollbackOnly() {
		tx.setRollbackOnly();
	}

	@Override
	public String toString() {
		return "Transaction[" + gtid + "]";
	}
}
