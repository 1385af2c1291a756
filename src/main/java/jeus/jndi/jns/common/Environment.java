package jeus.jndi.jns.common;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * How a binding is kept, as flags: bound only in this process (local; for contexts
 * localContextBinding), cached by clients (cache), replicated to the other cluster members
 * (replicate), bound by a client rather than copied from another server (directBind), bound over
 * an existing binding (forcedBind), and a cluster binding (cluster). The flags travel as one int.
 */
public class Environment implements Serializable {
	private static final long serialVersionUID = 5187391253431675245L;

	private static final int LOCAL = 1;
	private static final int LOCAL_CONTEXT_BINDING = 2;
	private static final int CACHE = 4;
	private static final int REPLICATE = 8;
	private static final int DIRECT_BIND = 16;
	private static final int FORCED_BIND = 32;
	private static final int CLUSTER = 64;

	/**
	 * Cached and replicated, nothing else.
	 */
	public static final Environment defaultEnv = new Environment();

	private int flags;

	public Environment() {
		this(CACHE | REPLICATE);
	}

	public Environment(int flags) {
		this.flags = flags;
	}

	/**
	 * The flags a naming context environment asks for with the jeus.jndi.jns.* keys; a key that is
	 * absent keeps the default.
	 */
	public Environment(Hashtable env) {
		this();
		set(LOCAL, env.get("jeus.jndi.jns.localbindings"));
		set(LOCAL_CONTEXT_BINDING, env.get("jeus.jndi.jns.localcontextbindings"));
		set(REPLICATE, env.get("jeus.jndi.jns.replicatebindings"));
		set(FORCED_BIND, env.get("jeus.jndi.jns.forcedbindings"));
		set(CLUSTER, env.get("jeus.jndi.jns.clusterbindings"));
	}

	private void set(int flag, Object value) {
		if (value != null) {
			set(flag, Boolean.valueOf(value.toString()).booleanValue());
		}
	}

	private void set(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
	}

	public int toInt() {
		return flags;
	}

	public void fromInt(int flags) {
		this.flags = flags;
	}

	public boolean getLocal() {
		return (flags & LOCAL) != 0;
	}

	public void setLocal(boolean local) {
		set(LOCAL, local);
	}

	public boolean getLocalContextBinding() {
		return (flags & LOCAL_CONTEXT_BINDING) != 0;
	}

	public boolean getCache() {
		return (flags & CACHE) != 0;
	}

	public boolean getReplicate() {
		return (flags & REPLICATE) != 0;
	}

	public void setReplicate(boolean replicate) {
		set(REPLICATE, replicate);
	}

	public boolean getDirectBind() {
		return (flags & DIRECT_BIND) != 0;
	}

	public void setDirectBind(boolean directBind) {
		set(DIRECT_BIND, directBind);
	}

	public boolean getForcedBind() {
		return (flags & FORCED_BIND) != 0;
	}

	public void setForcedBind(boolean forcedBind) {
		set(FORCED_BIND, forcedBind);
	}

	public boolean getCluster() {
		return (flags & CLUSTER) != 0;
	}

	public String toString() {
		return "Environment[local=" + getLocal() + ", localContext=" + getLocalContextBinding() + ", cache=" + getCache()
				+ ", replicate=" + getReplicate() + ", direct=" + getDirectBind() + ", forced=" + getForcedBind()
				+ ", cluster=" + getCluster() + "]";
	}
}
