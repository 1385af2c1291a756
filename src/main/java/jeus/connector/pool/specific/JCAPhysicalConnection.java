package jeus.connector.pool.specific;

import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.connector.pool.PhysicalConnection;
import jeus.connector.pool.PhysicalConnectionPool;
import jeus.transaction.TransactionImpl;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_ConnectionPool;

/**
 * A pooled ManagedConnection of a resource adapter. It listens to the connection's events: when
 * the last open handle is closed the connection goes back to the pool, and on an error it is
 * destroyed.
 */
public class JCAPhysicalConnection extends PhysicalConnection implements ConnectionEventListener {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connectionpool");

	private final ManagedConnection mc;
	private final JCAPhysicalConnectionGroupInfo group;
	private final AtomicInteger openHandles = new AtomicInteger();

	JCAPhysicalConnection(PhysicalConnectionPool pool, JCAPhysicalConnectionGroupInfo group, boolean disposable,
			String connectionId, ManagedConnection mc) {
		super(pool, group, disposable, connectionId);
		this.mc = mc;
		this.group = group;
		mc.addConnectionEventListener(this);
	}

	public ManagedConnection getManagedConnection() {
		return mc;
	}

	/**
	 * A new application handle on the managed connection.
	 */
	public Object getConnectionHandle() throws ResourceException {
		Object handle = mc.getConnection(group.getSubject(), group.getConnectionRequestInfo());
		openHandles.incrementAndGet();
		return handle;
	}

	protected XAResource getXAResource() throws ResourceException {
		return mc.getXAResource();
	}

	public void enlistLocalTransaction(TransactionImpl tx) throws Exception {
		enlist(tx, new LocalTransactionXAResource(mc.getLocalTransaction()));
	}

	/**
	 * Returns a connection shared in the completed transaction, whether the application closed
	 * its handles during the transaction or not; handles still open become invalid.
	 */
	public void closeConnectionHandleAfterTxCompletion() {
		if (!isShared()) {
			return;
		}
		logger.log(JeusMessage_ConnectionPool._1_LEVEL, JeusMessage_ConnectionPool._1, this);
		setShared(false);
		openHandles.set(0);
		changeToActive();
		pool.connectionClosed(this);
	}

	public void closeConnectionHandleForcibly() {
		openHandles.set(0);
		pool.connectionClosed(this);
	}

	/**
	 * Releases the managed connection's handles and state (the pool calls this before pooling).
	 */
	@Override
	public void cleanup() {
		super.cleanup();
		try {
			mc.cleanup();
		} catch (ResourceException e) {
			logger.log(JeusMessage_ConnectionPool._14_LEVEL, JeusMessage_ConnectionPool._14, this, e);
			setShouldForciblyClosed(true);
		}
	}

	protected void destroyActualConnection() throws ResourceException {
		mc.removeConnectionEventListener(this);
		mc.destroy();
	}

	public void connectionClosed(ConnectionEvent event) {
		if (openHandles.decrementAndGet() <= 0) {
			openHandles.set(0);
			pool.connectionClosed(this);
		}
	}

	public void connectionErrorOccurred(ConnectionEvent event) {
		openHandles.set(0);
		pool.connectionErrorOccurred(this);
	}

	public void localTransactionStarted(ConnectionEvent event) {
	}

	public void localTransactionCommitted(ConnectionEvent event) {
	}

	public void localTransactionRolledback(ConnectionEvent event) {
	}

	/**
	 * Drives the managed connection's local transaction as a transaction branch: it begins with the
	 * branch and commits or rolls back with it. It cannot prepare for real, so the local commit is
	 * done in the second phase.
	 */
	private static class LocalTransactionXAResource implements XAResource {
		private final LocalTransaction localTx;

		LocalTransactionXAResource(LocalTransaction localTx) {
			this.localTx = localTx;
		}

		public void start(Xid xid, int flags) throws XAException {
			if (flags == TMNOFLAGS) {
				try {
					localTx.begin();
				} catch (ResourceException e) {
					throw error(e);
				}
			}
		}

		public void end(Xid xid, int flags) {
		}

		public int prepare(Xid xid) {
			return XA_OK;
		}

		public void commit(Xid xid, boolean onePhase) throws XAException {
			try {
				localTx.commit();
			} catch (ResourceException e) {
				throw error(e);
			}
		}

		public void rollback(Xid xid) throws XAException {
			try {
				localTx.rollback();
			} catch (ResourceException e) {
				throw error(e);
			}
		}

		private static XAException error(ResourceException e) {
			XAException xae = new XAException(XAException.XAER_RMERR);
			xae.initCause(e);
			return xae;
		}

		public void forget(Xid xid) {
		}

		public Xid[] recover(int flag) {
			return new Xid[0];
		}

		public boolean isSameRM(XAResource xares) {
			return xares == this;
		}

		public int getTransactionTimeout() {
			return 0;
		}

		public boolean setTransactionTimeout(int seconds) {
			return false;
		}
	}
}
