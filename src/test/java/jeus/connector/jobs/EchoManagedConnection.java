/*
 * A numbered physical connection. Each getConnection call makes a new EchoConnection handle bound
 * to it. A handle's close comes back through closed, which sends CONNECTION_CLOSED to each
 * registered listener so the container can take this connection back into its pool. Transactions
 * and metadata throw NotSupportedException.
 */
package jeus.connector.jobs;

import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/** A numbered physical connection; closing a handle tells the pool that it is free again. */
public class EchoManagedConnection implements ManagedConnection {
	/**
	 * Given by the factory's counter, starting at 1; echo appends it, so the jobs test sees which
	 * pooled connection answered, e.g. "e1@2".
	 */
	final int number;
	/**
	 * Copy-on-write so a listener can be added or removed while an event is being delivered.
	 */
	private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();
	private PrintWriter log;

	EchoManagedConnection(int number) {
		this.number = number;
	}

	public Object getConnection(Subject subject, ConnectionRequestInfo info) {
		return new EchoConnection(this);
	}

	void closed(EchoConnection handle) {
		ConnectionEvent event = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
		event.setConnectionHandle(handle);
		for (ConnectionEventListener l : listeners)
			l.connectionClosed(event);
	}

	public void destroy() {
	}

	public void cleanup() {
	}

	/**
	 * Moves the handle onto this connection; from then on its echo and close go through this one.
	 */
	public void associateConnection(Object connection) {
		((EchoConnection) connection).mc = this;
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		listeners.add(listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		listeners.remove(listener);
	}

	public XAResource getXAResource() throws ResourceException {
		throw new NotSupportedException();
	}

	public LocalTransaction getLocalTransaction() throws ResourceException {
		throw new NotSupportedException();
	}

	public ManagedConnectionMetaData getMetaData() throws ResourceException {
		throw new NotSupportedException();
	}

	public void setLogWriter(PrintWriter out) {
		log = out;
	}

	public PrintWriter getLogWriter() {
		return log;
	}
}
