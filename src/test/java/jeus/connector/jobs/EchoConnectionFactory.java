package jeus.connector.jobs;

import java.io.Serializable;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;

/** The connection factory the application looks up: connections come from the container's pool. */
public class EchoConnectionFactory implements Referenceable, Serializable {
	private static final long serialVersionUID = 1L;
	private final EchoManagedConnectionFactory mcf;
	private final ConnectionManager cm;
	private Reference reference;

	EchoConnectionFactory(EchoManagedConnectionFactory mcf, ConnectionManager cm) {
		this.mcf = mcf;
		this.cm = cm;
	}

	public EchoConnection getConnection() throws ResourceException {
		return (EchoConnection) cm.allocateConnection(mcf, null);
	}

	/** The adapter's ra.xml greeting and what its Work noted. */
	public String work() {
		return mcf.greeting() + ": " + EchoResourceAdapter.work;
	}

	public void setReference(Reference reference) {
		this.reference = reference;
	}

	public Reference getReference() {
		return reference;
	}
}
