package jeus.transaction;

import javax.resource.spi.XATerminator;
import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.geronimo.transaction.manager.ImportedTransactionActiveException;

/**
 * The XATerminator of the transactions that begin outside this process (the work of an inbound
 * resource adapter, a call from another process): begin imports an Xid and runs it on the calling
 * thread, end takes it off again, and prepare, commit, rollback, forget and recover complete the
 * imported transactions.
 */
public class TMXAResource implements XATerminator {
	private final String name;

	public TMXAResource(String name) {
		this.name = name;
	}

	/**
	 * @return the timeout in seconds of an imported transaction that comes without one
	 */
	public long getDefaultTransactionTimeout() {
		return TMCommonService.defaultTimeout / 1000;
	}

	/**
	 * @throws XAException XAER_DUPID when another thread runs the transaction
	 */
	public void begin(Xid xid, long timeoutSeconds) throws XAException, SystemException,
			InvalidTransactionException {
		long timeout = timeoutSeconds == 0 ? TMCommonService.defaultTimeout : timeoutSeconds * 1000;
		try {
			TMCommonService.manager.begin(xid, timeout);
		} catch (ImportedTransactionActiveException e) {
			throw (XAException) new XAException(XAException.XAER_DUPID).initCause(e);
		}
		TransactionImpl.of(TMCommonService.manager.getTransaction(), timeout);
	}

	/**
	 * TMFAIL marks the transaction rollback-only before it leaves the thread.
	 */
	public void end(Xid xid, int flags) throws XAException {
		try {
			if (flags == XAResource.TMFAIL) {
				TMCommonService.manager.setRollbackOnly();
			}
			TMCommonService.manager.end(xid);
		} catch (SystemException e) {
			throw (XAException) new XAException(XAException.XAER_RMERR).initCause(e);
		}
	}

	public int prepare(Xid xid) throws XAException {
		return TMCommonService.manager.prepare(xid);
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		TMCommonService.manager.commit(xid, onePhase);
	}

	public void rollback(Xid xid) throws XAException {
		TMCommonService.manager.rollback(xid);
	}

	public void forget(Xid xid) throws XAException {
		TMCommonService.manager.forget(xid);
	}

	public Xid[] recover(int flag) throws XAException {
		return TMCommonService.manager.recover(flag);
	}

	@Override
	public String toString() {
		return "TMXAResource[" + name + "]";
	}
}
