package jeus.jndi.jns.common;

import javax.naming.Binding;

/**
 * A listed name with its class name and object; local tells a binding kept only in the client
 * process from one held by the naming server.
 */
public class JeusNameClassPair extends Binding {
	private static final long serialVersionUID = -1585296612155312096L;

	private final boolean local;

	public JeusNameClassPair(String name, String className, Object obj, boolean local) {
		super(name, className, obj);
		this.local = local;
	}

	public boolean isLocal() {
		return local;
	}
}
