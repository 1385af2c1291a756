package jeus.ejb.util;

import java.io.Serializable;

/**
 * Carries a remote stub inside a naming reference, so the stub is serialized with the reference
 * and handed back to the object factory as it was.
 */
public class IsolatedStubWrapper implements Serializable {
	private final Object stub;

	public IsolatedStubWrapper(Object stub) {
		this.stub = stub;
	}

	public Object getStub() {
		return stub;
	}
}
