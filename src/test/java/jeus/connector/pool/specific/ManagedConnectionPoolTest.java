/*
 * Drives ManagedConnectionPool directly with stub connector classes. Mcf creates a fresh Mc for
 * each physical connection and returns the ConnectionManager itself as the connection factory. Mc
 * hands out Handle objects and records destroy and local transaction calls. Handle.close and
 * Mc.fire deliver connection events to the listeners the pool registered. Each test builds a pool
 * with min 1, its own maximum and a 200 ms wait, and destroy runs after every test.
 */
package jeus.connector.pool.specific;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.resource.NotSupportedException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.TransactionSupport.TransactionSupportLevel;
import javax.security.auth.Subject;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import jeus.connector.metadata.ConnectionDefinitionMetadata;
import jeus.connector.pool.ConnectionWaitTimeoutException;
import jeus.transaction.TxHelper;
import jeus.xml.binding.jeusDD.ConnectorConnectionPoolType;
import jeus.xml.binding.jeusDD.OldPoolingType;
import jeus.xml.binding.jeusDD.WaitFreeConnectionType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ManagedConnectionPoolTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own factory; Mcf keeps no
	 * state of its own.
	 */
	private final Mcf mcf = new Mcf();
	/**
	 * Set by pool(...) so destroy after each test reaches the pool that test built.
	 */
	private ManagedConnectionPool pool;

	private ManagedConnectionPool pool(int max) throws Exception {
		return pool(max, TransactionSupportLevel.NoTransaction);
	}

	/**
	 * Builds the pool from the configuration model as domain.xml would give it: id "pool", min 1,
	 * maximum max, waiting up to 200 ms for a free connection, with txSupport deciding how
	 * connections follow transactions.
	 */
	private ManagedConnectionPool pool(int max, TransactionSupportLevel txSupport) throws Exception {
		ConnectorConnectionPoolType type = new ConnectorConnectionPoolType();
		type.setConnectionPoolId("pool");
		OldPoolingType pooling = new OldPoolingType();
		pooling.setMin(1);
		pooling.setMax(max);
		type.setPooling(pooling);
		WaitFreeConnectionType wait = new WaitFreeConnectionType();
		wait.setEnableWait(true);
		wait.setWaitTime(200L);
		type.setWaitFreeConnection(wait);
		ConnectionDefinitionMetadata definition = new ConnectionDefinitionMetadata();
		definition.setPoolInfo(new JCAConnectionPoolInfo("app", null, "cf", txSupport, type));
		pool = new ManagedConnectionPool(definition, new JCAPhysicalConnectionFactory(mcf));
		pool.initialize();
		return pool;
	}

	@AfterEach
	void destroy() {
		pool.destroy();
	}

	@Test
	void handsOutAndTakesBackConnections() throws Exception {
		pool(2);
		Handle first = (Handle) pool.allocateConnection(mcf, null);
		first.close();
		// Closing the handle returns its connection, so 1 is idle; the next allocation reuses that
		// same Mc, leaving 0 idle.
		assertEquals(1, pool.getNumberOfIdleConnections());

		Handle second = (Handle) pool.allocateConnection(mcf, null);
		assertSame(first.mc, second.mc);
		assertEquals(0, pool.getNumberOfIdleConnections());
	}

	@Test
	void aFullPoolWaitsThenFails() throws Exception {
		pool(1);
		// The only connection stays in use, so the second request waits the 200 ms and then throws
		// ConnectionWaitTimeoutException.
		pool.allocateConnection(mcf, null);
		assertThrows(ConnectionWaitTimeoutException.class, () -> pool.allocateConnection(mcf, null));
	}

	@Test
	void aConnectionErrorDestroysTheConnection() throws Exception {
		pool(1);
		Handle broken = (Handle) pool.allocateConnection(mcf, null);
		// An error event makes the pool destroy the connection and drop it, so the size is 0 and
		// the next allocation builds a new Mc.
		broken.mc.fire(ConnectionEvent.CONNECTION_ERROR_OCCURRED, broken);
		assertTrue(broken.mc.destroyed);
		assertEquals(0, pool.getCurrentPoolSize());
		assertNotSame(broken.mc, ((Handle) pool.allocateConnection(mcf, null)).mc);
	}

	@Test
	void aLocalTransactionConnectionStaysSharedUntilTheTransactionCommits() throws Exception {
		pool(2, TransactionSupportLevel.LocalTransaction);
		TransactionManager tm = TxHelper.getTransactionManager();
		tm.begin();
		Handle first = (Handle) pool.allocateConnection(mcf, null);
		first.close();
		// While the transaction is active, the closed connection stays bound to it, so the next
		// request in the same transaction gets the same Mc and nothing is idle.
		assertSame(first.mc, ((Handle) pool.allocateConnection(mcf, null)).mc);
		assertEquals(0, pool.getNumberOfIdleConnections());
		tm.commit();

		// Commit drives the Mc's local transaction begin and commit once each, and only then is
		// the connection idle again.
		assertEquals("begin commit ", first.mc.localTx.toString());
		assertEquals(1, pool.getNumberOfIdleConnections());
	}

	static class Handle {
		final Mc mc;

		Handle(Mc mc) {
			this.mc = mc;
		}

		void close() {
			mc.fire(ConnectionEvent.CONNECTION_CLOSED, this);
		}
	}

	static class Mc implements ManagedConnection {
		final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();
		/**
		 * Set by the pool through destroy and read by the test thread.
		 */
		volatile boolean destroyed;
		/**
		 * getLocalTransaction returns a new object on each call, but all of them append here, e.g.
		 * "begin commit " after one committed transaction.
		 */
		final StringBuffer localTx = new StringBuffer();

		/**
		 * Sends CONNECTION_CLOSED as a close and every other type as an error, with the handle set
		 * on the event so the pool can tell which handle it was.
		 */
		void fire(int type, Handle handle) {
			ConnectionEvent event = new ConnectionEvent(this, type);
			event.setConnectionHandle(handle);
			for (ConnectionEventListener listener : listeners) {
				if (type == ConnectionEvent.CONNECTION_CLOSED) {
					listener.connectionClosed(event);
				} else {
					listener.connectionErrorOccurred(event);
				}
			}
		}

		public Object getConnection(Subject subject, ConnectionRequestInfo info) {
			return new Handle(this);
		}

		public void destroy() {
			destroyed = true;
		}

		public void cleanup() {
		}

		public void associateConnection(Object connection) {
		}

		public void addConnectionEventListener(ConnectionEventListener listener) {
			listeners.add(listener);
		}

		public void removeConnectionEventListener(ConnectionEventListener listener) {
			listeners.remove(listener);
		}

		public XAResource getXAResource() throws NotSupportedException {
			throw new NotSupportedException("no XA");
		}

		public LocalTransaction getLocalTransaction() {
			return new LocalTransaction() {
				public void begin() {
					localTx.append("begin ");
				}

				public void commit() {
					localTx.append("commit ");
				}

				public void rollback() {
					localTx.append("rollback ");
				}
			};
		}

		public ManagedConnectionMetaData getMetaData() throws NotSupportedException {
			throw new NotSupportedException("no metadata");
		}

		public void setLogWriter(PrintWriter out) {
		}

		public PrintWriter getLogWriter() {
			return null;
		}
	}

	static class Mcf implements ManagedConnectionFactory {
		public Object createConnectionFactory(ConnectionManager cm) {
			// The test calls allocateConnection on the pool itself, so the ConnectionManager is
			// returned as is.
			return cm;
		}

		public Object createConnectionFactory() throws NotSupportedException {
			throw new NotSupportedException("managed only");
		}

		public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info) {
			return new Mc();
		}

		public ManagedConnection matchManagedConnections(Set set, Subject subject, ConnectionRequestInfo info) {
			// Every Mc is alike, so the first candidate is taken.
			return (ManagedConnection) set.iterator().next();
		}

		public void setLogWriter(PrintWriter out) {
		}

		public PrintWriter getLogWriter() {
			return null;
		}
	}
}
