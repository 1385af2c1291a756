package jeus.ejb.util;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;

/**
 * Method signatures as one string: the name and the JVM descriptor, for example
 * "getBalance:()D".
 */
public final class MethodUtils {
	private MethodUtils() {
	}

	public static String getSignature(Method m) {
		return m.getName() + ":" + Type.getMethodDescriptor(m);
	}
}
