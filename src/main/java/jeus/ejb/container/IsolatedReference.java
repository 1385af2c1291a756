package jeus.ejb.container;

import javax.naming.Reference;

/**
 * A reference to an EJB 2.x home stub that IsolatedStubFactory turns back into the stub, so that
 * the stub itself is not bound where another application's loader would resolve it.
 */
public class IsolatedReference extends Reference {
	private static final long serialVersionUID = 1L;

	public IsolatedReference(String className, String factory, String factoryLocation) {
		super(className, factory, factoryLocation);
	}
}
