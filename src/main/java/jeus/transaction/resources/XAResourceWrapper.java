package jeus.transaction.resources;

import javax.transaction.xa.XAResource;

import org.apache.geronimo.transaction.manager.WrapperNamedXAResource;

/**
 * A resource manager's XAResource with the name the transaction log records for it. Recovery
 * completes a logged branch only through a resource of the same name.
 */
public class XAResourceWrapper extends WrapperNamedXAResource {
	private final XAResource xaResource;

	public XAResourceWrapper(XAResource xaResource, String name) {
		super(xaResource, name);
		this.xaResource = xaResource;
	}

	public XAResource getXAResource() {
		return xaResource;
	}
}
