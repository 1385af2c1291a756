package jeus.ejb.baseimpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;

/**
 * A view interface of a bean: whether it is remote, the dynamic proxy class that implements it,
 * and whether it is the interface generated for the no-interface view.
 */
public class InterfaceInfo {
	private final Class interfaceClass;
	private final boolean remote;
	private final Constructor proxyConstructor;
	private boolean generatedIntf;

	public InterfaceInfo(Class interfaceClass, boolean remote, Class proxyClass) {
		this.interfaceClass = interfaceClass;
		this.remote = remote;
		try {
			this.proxyConstructor = proxyClass.getConstructor(InvocationHandler.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(proxyClass + " is not a proxy class", e);
		}
	}

	public Class getInterfaceClass() {
		return interfaceClass;
	}

	public boolean isRemote() {
		return remote;
	}

	public boolean isGeneratedIntf() {
		return generatedIntf;
	}

	public void setGeneratedIntf(boolean generatedIntf) {
		this.generatedIntf = generatedIntf;
	}

	public Object newProxyInstance(InvocationHandler handler) {
		try {
			return proxyConstructor.newInstance(handler);
		} catch (Exception e) {
			throw new IllegalStateException("Creating the proxy of " + interfaceClass.getName() + " failed.", e);
		}
	}
}
