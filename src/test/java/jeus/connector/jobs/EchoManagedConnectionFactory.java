/*
 * Connection definition of the adapter. createConnectionFactory(cm) gives the application an
 * EchoConnectionFactory over the container's ConnectionManager. createManagedConnection numbers
 * each new physical connection, and greeting reads the ra.xml property from the associated
 * EchoResourceAdapter. The unmanaged form throws NotSupportedException.
 */
package jeus.connector.jobs;

import java.io.PrintWriter;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.security.auth.Subject;

/** Makes numbered managed connections and the factory on the container's connection manager. */
public class EchoManagedConnectionFactory implements ManagedConnectionFactory, ResourceAdapterAssociation {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts at 0 and incrementAndGet runs first, so the first connection is 1, the second 2;
	 * unlike adapter and log it is serialized.
	 */
	private final AtomicInteger created = new AtomicInteger();
	private transient ResourceAdapter adapter;
	private transient PrintWriter log;

	public Object createConnectionFactory(ConnectionManager cm) {
		return new EchoConnectionFactory(this, cm);
	}

	public Object createConnectionFactory() throws ResourceException {
		throw new NotSupportedException("managed environment only");
	}

	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info) {
		return new EchoManagedConnection(created.incrementAndGet());
	}

	@SuppressWarnings("rawtypes")
	public ManagedConnection matchManagedConnections(Set connections, Subject subject, ConnectionRequestInfo info) {
		// Requests carry no information, so any pooled candidate fits; an empty set gives null.
		return connections.isEmpty() ? null : (ManagedConnection) connections.iterator().next();
	}

	public void setLogWriter(PrintWriter out) {
		log = out;
	}

	public PrintWriter getLogWriter() {
		return log;
	}

	public ResourceAdapter getResourceAdapter() {
		return adapter;
	}

	public void setResourceAdapter(ResourceAdapter adapter) {
		this.adapter = adapter;
	}

	String greeting() {
		// Null until the container associates the adapter.
		return adapter == null ? null : ((EchoResourceAdapter) adapter).getGreeting();
	}
}
