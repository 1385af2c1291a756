/*
 * Carries one call from a client handler to a server invoker. The interface, signature and
 * arguments are fixed at construction. The subject, transaction context and trace id are set
 * afterwards by the caller and stay null until then. Named entries go into a serialized map, while
 * transient entries live in a lazily made map that serialization drops.
 */
package jeus.ejb.client.rmi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jeus.util.trace.GID;

/**
 * One remote call as it travels: the interface, the method signature, the arguments, the
 * caller's subject and transaction context, its trace id and named context entries. Transient
 * entries stay on the side that sets them.
 */
public class RemoteInvocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String interfaceName;
	private final String signature;
	/**
	 * Kept as the reference that was given; a proxy call to a method with no parameters passes
	 * null here.
	 */
	private final Object[] args;
	private byte[] securitySubject;
	private byte[] txContext;
	private GID gid;
	private final HashMap<String, Object> context = new HashMap<String, Object>();
	/**
	 * Not serialized, so on the receiving side it starts as null and getTransientContext returns
	 * null for every key.
	 */
	private transient Map<String, Object> transientContext;

	public RemoteInvocation(String interfaceName, String signature, Object[] args) {
		this.interfaceName = interfaceName;
		this.signature = signature;
		this.args = args;
	}

	public String getInterface() {
		return interfaceName;
	}

	public String getSignature() {
		return signature;
	}

	public Object[] getArgs() {
		return args;
	}

	public byte[] getSecuritySubject() {
		return securitySubject;
	}

	public void setSecuritySubject(byte[] securitySubject) {
		this.securitySubject = securitySubject;
	}

	public byte[] getTxContext() {
		return txContext;
	}

	public void setTxContext(byte[] txContext) {
		this.txContext = txContext;
	}

	public GID getGID() {
		return gid;
	}

	public void setGID(GID gid) {
		this.gid = gid;
	}

	public Object getContext(String key) {
		return context.get(key);
	}

	public void setContext(String key, Object value) {
		context.put(key, value);
	}

	public Object getTransientContext(String key) {
		return transientContext == null ? null : transientContext.get(key);
	}

	/**
	 * The map is created on the first put.
	 */
	public void setTransientContext(String key, Object value) {
		if (transientContext == null)
			transientContext = new HashMap<String, Object>();
		transientContext.put(key, value);
	}
}
