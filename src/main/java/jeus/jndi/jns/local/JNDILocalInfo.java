package jeus.jndi.jns.local;

import java.io.Serializable;
import java.util.List;

import jeus.jndi.jns.common.JeusNameClassPair;

/**
 * The bindings a server keeps in its own process below one name, as reported to management
 * tools.
 */
public class JNDILocalInfo implements Serializable {
	private static final long serialVersionUID = 1869519651338624207L;

	private final String name;
	private final List<JeusNameClassPair> bindings;

	public JNDILocalInfo(String name, List<JeusNameClassPair> bindings) {
		this.name = name;
		this.bindings = bindings;
	}

	public String getName() {
		return name;
	}

	public List<JeusNameClassPair> getBindings() {
		return bindings;
	}

	public String toString() {
		return name + " " + bindings;
	}
}
