package jeus.jndi.jns.common;

import javax.naming.NamingException;

import jeus.jndi.JNSConstants;

/**
 * Helpers shared by the naming client and server.
 */
public class JNDIUtil {
	/**
	 * Set by tests that run naming without a server: no authorization round trips, and dynamic
	 * links resolve without a lookup.
	 */
	public static boolean unitTestMode;

	public static boolean isUnitTestMode() {
		return unitTestMode;
	}

	/**
	 * A naming context object of this naming service, told by its class name so that the server
	 * side needs no client classes.
	 */
	public static boolean isJNSContext(Object obj) {
		return obj != null && obj.getClass().getName().equals(JNSConstants.JNS_CONTEXT);
	}

	/**
	 * Contexts are never replicated; other objects are when their environment asks for it.
	 */
	public static boolean isReplicateBinding(Object obj, Environment env) {
		return env != null && env.getReplicate() && !isJNSContext(obj);
	}

	/**
	 * A NamingException is passed on as it is; anything else becomes the root cause of a new one.
	 */
	public static NamingException makeNamingException(Throwable t) {
		if (t instanceof NamingException) {
			return (NamingException) t;
		}
		NamingException ne = new NamingException(t.toString());
		ne.setRootCause(t);
		return ne;
	}
}
