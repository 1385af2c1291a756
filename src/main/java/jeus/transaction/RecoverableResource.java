/*
 * Adapts a registered XAResourceFactory to Geronimo's NamedXAResourceFactory: each resource handed
 * out is wrapped with the registration name, and is unwrapped again when given back to the
 * factory.
 */
package jeus.transaction;

import javax.transaction.SystemException;

import jeus.transaction.logging.XAResourceFactoryCreationException;
import jeus.transaction.resources.XAResourceWrapper;

import org.apache.geronimo.transaction.manager.NamedXAResource;
import org.apache.geronimo.transaction.manager.NamedXAResourceFactory;

/**
 * A registered resource as the served manager recovers it: the factory's sessions under the name
 * the resource was registered with.
 */
public class RecoverableResource implements NamedXAResourceFactory {
	private final String name;
	/**
	 * Package-private so that TMCommonService.findRegisteredResource can match a registration by
	 * its factory.
	 */
	final XAResourceFactory factory;

	RecoverableResource(String name, XAResourceFactory factory) {
		this.name = name;
		this.factory = factory;
	}

	public String getName() {
		return name;
	}

	public NamedXAResource getNamedXAResource() throws SystemException {
		try {
			return new XAResourceWrapper(factory.getXAResource(), name);
		} catch (XAResourceFactoryCreationException e) {
			// Turns the factory's creation failure into the SystemException the interface allows,
			// keeping it as the cause; the cast is needed because initCause returns Throwable.
			throw (SystemException) new SystemException(e.getMessage()).initCause(e);
		}
	}

	public void returnNamedXAResource(NamedXAResource xaRes) {
		// Expects a wrapper made by getNamedXAResource; any other NamedXAResource fails the cast
		// with a ClassCastException.
		factory.returnXAResource(((XAResourceWrapper) xaRes).getXAResource());
	}
}
