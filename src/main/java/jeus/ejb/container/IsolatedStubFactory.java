/*
 * JNDI calls getObjectInstance while resolving a bound reference; it unwraps the
 * IsolatedStubWrapper held in the "stub_object" address and returns that wrapper's stub.
 */
package jeus.ejb.container;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import jeus.ejb.util.IsolatedStubWrapper;

/**
 * Gives back the stub an {@link IsolatedReference} carries under "stub_object".
 */
public class IsolatedStubFactory implements ObjectFactory {
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
		// Returning null here, or for a reference without that address, tells the naming lookup
		// that this factory cannot build the object.
		if (!(obj instanceof Reference))
			return null;
		RefAddr addr = ((Reference) obj).get("stub_object");
		return addr == null ? null : ((IsolatedStubWrapper) addr.getContent()).getStub();
	}
}
