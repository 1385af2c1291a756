/*
 * Each public operation turns its name into a full name under this context with fullName, then
 * runs its body through call. call puts the context's environment and serialized subject on two
 * thread-locals for the length of the operation, connects on first use and turns every failure
 * into a NamingException. authorize runs inside that body against the same DirService. Child
 * contexts share the parent's environment table, client, binding flags and subject but never log
 * in themselves. Overloads taking a Name pass its string form to the String versions.
 */
package jeus.jndi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;
import javax.naming.spi.NamingManager;

import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.JNDIUtil;
import jeus.jndi.jns.common.JeusNameClassPair;
import jeus.jndi.jns.common.NameEnumerationImpl;
import jeus.jndi.jns.local.DirService;
import jeus.jndi.jns.local.JNDIClient;
import jeus.jndi.jns.local.JNDIClientFactory;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;

/**
 * A context of the naming service at one name (nameInNamespace; the root is ""). Its operations
 * go through the DirService of the naming client its environment selects, with the binding flags
 * the environment gives (jeus.jndi.jns.*). A context with a user (principal and credentials, or
 * a jeus.jndi.jns.loginsubject) has each operation authorized by the server as the permission
 * jeus.jndi.&lt;name&gt; with the operation as action; lookups are checked only while the
 * anonymous subject may not look up everything. Contexts are bound in the server as instances of
 * this class that carry only their name; a lookup turns one into a context of the caller.
 */
public class JNSContext implements CacheableContext, Serializable {
	private static final long serialVersionUID = -4453616339359221658L;

	/**
	 * The environment and the serialized subject of the context an operation runs in.
	 */
	public static final ThreadLocal currentContextEnvironment = new ThreadLocal();
	/**
	 * call sets both thread-locals and restores the previous values afterwards, so a thread that
	 * runs operations of several contexts, one inside another, gets back what it had.
	 */
	public static final ThreadLocal<byte[]> subjectThreadLocal = new ThreadLocal<byte[]>();

	public static final Integer OBJECT_CHANGE_LISTENER = 1;
	public static final Integer NAMESPACE_CHANGE_LISTENER = 2;
	public static final Integer ETC_LISTENER = 3;

	/**
	 * Shared by all contexts and returned for any name, so every name parses as a composite name
	 * with slash-separated components.
	 */
	private static final NameParser parser = new NameParser() {
		public Name parse(String name) throws NamingException {
			return new CompositeName(name);
		}
	};

	/**
	 * A child holds the same table as its parent, so a change through one context is in the
	 * other's table too, though only the context that made the change re-reads it.
	 */
	transient Hashtable env;
	/**
	 * The only instance field that is not transient, which is why a serialized context carries
	 * just its name.
	 */
	private String nameInNamespace = "";
	/**
	 * Null until the first operation or after close or a provider URL change; dir() connects again
	 * when needed.
	 */
	private transient JNDIClient jndiClient;
	/**
	 * Built from env by readEnvironment and passed to bind, rebind, unbind and rename.
	 */
	private transient Environment bindEnv;
	/**
	 * Null when the environment names no user; authorize then skips every check.
	 */
	private transient byte[] subject;
	/**
	 * The user of the principal and credentials of the environment, logged in on the thread that
	 * made the context until it is closed: the beans it finds are called as that user.
	 */
	private transient Subject user;
	/**
	 * Set only by the public constructor, so closing a child context never logs out.
	 */
	private transient boolean loggedIn;
	/**
	 * Reset at the start of each call, so it reflects only the latest operation.
	 */
	private transient boolean failoverException;

	/**
	 * A null environment becomes an empty table. Only principal with String credentials logs in on
	 * this thread; a login subject object sets the subject but leaves user null, so nothing is
	 * logged in.
	 */
	public JNSContext(Hashtable env) {
		this.env = env == null ? new Hashtable() : env;
		readEnvironment();
		if (user != null) {
			SecurityCommonService.loginWithRuntimeException(user);
			loggedIn = true;
		}
	}

	/**
	 * Copies the parent's state except user and loggedIn; a parent not yet connected gives a child
	 * that connects on its own.
	 */
	private JNSContext(JNSContext parent, String nameInNamespace) {
		this.env = parent.env;
		this.jndiClient = parent.jndiClient;
		this.bindEnv = parent.bindEnv;
		this.subject = parent.subject;
		this.nameInNamespace = nameInNamespace;
	}

	/**
	 * The login subject wins over principal and credentials. Credentials that are not a String,
	 * such as a char array, leave subject null and the context unauthenticated. user is cleared
	 * first so a re-read never keeps a stale user.
	 */
	private void readEnvironment() {
		bindEnv = new Environment(env);
		Object loginSubject = env.get("jeus.jndi.jns.loginsubject");
		Object principal = env.get(Context.SECURITY_PRINCIPAL);
		Object credentials = env.get(Context.SECURITY_CREDENTIALS);
		user = null;
		if (loginSubject instanceof Subject) {
			subject = ((Subject) loginSubject).serialize();
		} else if (principal != null && credentials instanceof String) {
			user = Subject.makeSubject(principal.toString(), (String) credentials);
			subject = user.serialize();
		} else {
			subject = null;
		}
	}

	void connect(boolean checkFailList) throws NamingException {
		jndiClient = JNDIClientFactory.getJNDIClient(env, checkFailList);
	}

	/**
	 * Null until the context has connected.
	 */
	public JNDIClient getJNDIClient() {
		return jndiClient;
	}

	/**
	 * Whether the last failed operation failed in the naming client, so that another server may
	 * serve it.
	 */
	public boolean getFailoverException() {
		return failoverException;
	}

	/**
	 * Connects lazily, so a context is cheap to make and the first operation pays for the
	 * connection.
	 */
	private DirService dir() throws NamingException {
		if (jndiClient == null) connect(false);
		return jndiClient.getDirService();
	}

	/**
	 * Lets each operation hand its body to call as a lambda that may throw checked exceptions,
	 * which call converts.
	 */
	private interface Operation<T> {
		T run(DirService dirService) throws Exception;
	}

	/**
	 * Runs an operation with this context's environment and subject on the thread; a failure of
	 * the naming client marks the context for failover.
	 */
	private <T> T call(Operation<T> operation) throws NamingException {
		// Saved before being overwritten so the finally block can restore them.
		Object previousEnv = currentContextEnvironment.get();
		byte[] previousSubject = subjectThreadLocal.get();
		currentContextEnvironment.set(env);
		subjectThreadLocal.set(subject);
		// Any exception thrown by the operation sets the flag, including a refusal from authorize;
		// a failure inside dir() while connecting happens before the inner try and leaves it
		// false.
		failoverException = false;
		try {
			DirService dirService = dir();
			try {
				return operation.run(dirService);
			} catch (Exception e) {
				failoverException = true;
				throw e;
			}
		} catch (Exception e) {
			throw JNDIUtil.makeNamingException(e);
		} finally {
			currentContextEnvironment.set(previousEnv);
			subjectThreadLocal.set(previousSubject);
		}
	}

	/**
	 * Joins by plain string: with nameInNamespace "jdbc", "ds" gives "jdbc/ds"; at the root "" it
	 * gives "ds"; an empty name gives "jdbc".
	 */
	private String fullName(String name) {
		if (name.length() == 0) return nameInNamespace;
		return nameInNamespace.length() == 0 ? name : nameInNamespace + "/" + name;
	}

	/**
	 * A lookup is checked only when the server says lookups need authorization; every other action
	 * is checked whenever there is a subject. A refusal is rethrown as NoPermissionException
	 * carrying the original as root cause.
	 */
	private void authorize(DirService dirService, String name, String action) throws NamingException {
		if (subject == null) return;
		if (action.equals("lookup") && !dirService.needAuthorizationForLookup()) return;
		try {
			dirService.authorize(name, action);
		} catch (NamingException e) {
			NoPermissionException npe = new NoPermissionException(e.getMessage());
			npe.setRootCause(e);
			throw npe;
		}
	}

	/**
	 * Stored contexts become contexts of this client; References go through their object
	 * factories.
	 */
	private Object resolve(Object obj, String fullName) throws Exception {
		// A stored context becomes a new context at the full name sharing this one's environment
		// and client.
		if (JNDIUtil.isJNSContext(obj)) return new JNSContext(this, fullName);
		if (obj instanceof Reference) return NamingManager.getObjectInstance(obj, new CompositeName(fullName), null, env);
		return obj;
	}

	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	public Object lookup(String name) throws NamingException {
		final String full = fullName(name);
		// An empty name returns a new context at the same name, not this instance.
		if (name.length() == 0) return new JNSContext(this, nameInNamespace);
		Object obj;
		try {
			obj = call(dirService -> {
				authorize(dirService, full, "lookup");
				return dirService.lookup(full, true);
			});
		} catch (NameNotFoundException e) {
			// A name unbound in the server still resolves as a context when bindings kept in this
			// process lie below it, so intermediate names exist implicitly.
			if (!hasLocalBindingsBelow(full)) throw e;
			return new JNSContext(this, full);
		}
		try {
			// Runs after call has returned, so object factories run without this context's
			// thread-locals set.
			return resolve(obj, full);
		} catch (Exception e) {
			throw JNDIUtil.makeNamingException(e);
		}
	}

	/**
	 * Bindings kept in this process make the contexts above them.
	 */
	private boolean hasLocalBindingsBelow(String full) throws NamingException {
		DirService dirService = dir();
		// The trailing slash keeps siblings apart: for key "a/b", a local key "a/bc/x" does not
		// match but "a/b/c" does.
		String prefix = dirService.getKey(full) + "/";
		for (String key : dirService.getLocalBindingRepository().keySet()) {
			if (key.startsWith(prefix)) return true;
		}
		return false;
	}

	public Object lookupLink(Name name) throws NamingException {
		return lookupLink(name.toString());
	}

	/**
	 * Passes false to the DirService lookup and skips resolve, so stored contexts and References
	 * come back as stored.
	 */
	public Object lookupLink(String name) throws NamingException {
		final String full = fullName(name);
		return call(dirService -> {
			authorize(dirService, full, "lookup");
			return dirService.lookup(full, false);
		});
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj, null);
	}

	public void bind(String name, Object obj) throws NamingException {
		bind(name, obj, null);
	}

	public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
		bind(name.toString(), obj, attrs);
	}

	public void bind(String name, Object obj, final Attributes attrs) throws NamingException {
		final String full = fullName(name);
		// Converted before the call, so a Referenceable is stored as its Reference while a context
		// is stored as is.
		final Object state = toState(obj);
		call(dirService -> {
			authorize(dirService, full, "bind");
			dirService.bind(full, state, bindEnv, attrs);
			return null;
		});
	}

	private static Object toState(Object obj) throws NamingException {
		// A context is Referenceable too but is excluded, so it is bound as itself and serializes
		// to just its name.
		if (obj instanceof Referenceable && !JNDIUtil.isJNSContext(obj)) return ((Referenceable) obj).getReference();
		return obj;
	}

	public void rebind(Name name, Object obj) throws NamingException {
		rebind(name.toString(), obj, null);
	}

	public void rebind(String name, Object obj) throws NamingException {
		rebind(name, obj, null);
	}

	public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
		rebind(name.toString(), obj, attrs);
	}

	public void rebind(String name, Object obj, final Attributes attrs) throws NamingException {
		final String full = fullName(name);
		final Object state = toState(obj);
		call(dirService -> {
			authorize(dirService, full, "rebind");
			dirService.rebind(full, state, bindEnv, attrs);
			return null;
		});
	}

	public void unbind(Name name) throws NamingException {
		unbind(name.toString());
	}

	public void unbind(String name) throws NamingException {
		final String full = fullName(name);
		call(dirService -> {
			authorize(dirService, full, "unbind");
			dirService.unbind(full, bindEnv, false);
			return null;
		});
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	/**
	 * Both names are authorized as rename before anything changes; a refusal on either stops the
	 * rename.
	 */
	public void rename(String oldName, String newName) throws NamingException {
		final String oldFull = fullName(oldName);
		final String newFull = fullName(newName);
		call(dirService -> {
			authorize(dirService, oldFull, "rename");
			authorize(dirService, newFull, "rename");
			dirService.rename(oldFull, newFull, bindEnv);
			return null;
		});
	}

	public NamingEnumeration list(Name name) throws NamingException {
		return list(name.toString());
	}

	/**
	 * The bindings kept in this process come first, then those of the server.
	 */
	public NamingEnumeration list(String name) throws NamingException {
		// Local bindings must form a context, else NotContextException. A server
		// NameNotFoundException is ignored when local entries exist, so a name holding only local
		// bindings still lists them. Entries are appended as they come, with no merging by name.
		final String full = fullName(name);
		return call(dirService -> {
			authorize(dirService, full, "list");
			NameEnumerationImpl local = dirService.localList(full, true);
			if (!local.isContext()) throw new NotContextException(full + " is not a context");
			List pairs = new ArrayList(local.getList());
			try {
				NameEnumerationImpl remote = dirService.list(full, true);
				if (remote != null) pairs.addAll(remote.getList());
			} catch (NameNotFoundException e) {
				if (pairs.isEmpty()) throw e;
			}
			return new NameEnumerationImpl(pairs, true);
		});
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		return listBindings(name.toString());
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		// Goes through list, so it needs the list permission and sees the same local and server
		// entries.
		NamingEnumeration pairs = list(name);
		List bindings = new ArrayList();
		String full = fullName(name);
		try {
			while (pairs.hasMore()) {
				JeusNameClassPair pair = (JeusNameClassPair) pairs.next();
				String child = pair.getName();
				// Each child's path is built like fullName: listing "" in "jdbc", child "ds"
				// resolves at "jdbc/ds".
				String path = full.length() == 0 ? child : full + "/" + child;
				Object obj = resolve(pair.getObject(), path);
				bindings.add(new JeusNameClassPair(child, pair.getClassName(), obj, pair.isLocal()));
			}
		} catch (Exception e) {
			throw JNDIUtil.makeNamingException(e);
		}
		return new NameEnumerationImpl(bindings, true);
	}

	public void destroySubcontext(Name name) throws NamingException {
		destroySubcontext(name.toString());
	}

	/**
	 * Succeeds for a name that is not bound; a context that still has bindings is refused.
	 */
	public void destroySubcontext(String name) throws NamingException {
		// Emptiness is tested with list, which also needs the list permission.
		final String full = fullName(name);
		try {
			if (list(name).hasMore()) throw new ContextNotEmptyException(full + " is not empty");
		} catch (NameNotFoundException e) {
			return;
		}
		// The local context is destroyed before the server binding is removed, both under the
		// unbind permission.
		call(dirService -> {
			authorize(dirService, full, "unbind");
			dirService.localDestroySubcontext(full);
			dirService.unbind(full, bindEnv, false);
			return null;
		});
	}

	public Context createSubcontext(Name name) throws NamingException {
		return createSubcontext(name.toString(), null);
	}

	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(name, null);
	}

	public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
		return createSubcontext(name.toString(), attrs);
	}

	public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
		// The returned context is the one bound; through bind it is stored as a context and
		// resolves back as one on lookup.
		JNSContext context = new JNSContext(this, fullName(name));
		bind(name, context, attrs);
		return context;
	}

	public NameParser getNameParser(Name name) {
		return parser;
	}

	public NameParser getNameParser(String name) {
		return parser;
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		// The prefix is cloned so the caller's Name is left unchanged; composeName("ds", "jdbc")
		// gives "jdbc/ds".
		return ((Name) prefix.clone()).addAll(name);
	}

	public String composeName(String name, String prefix) throws NamingException {
		return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		// Changes the shared table and re-reads subject and binding flags; new credentials are not
		// logged in, since only the constructor does that.
		Object old = env.put(propName, propVal);
		readEnvironment();
		// Dropping the client makes the next operation connect to the new provider URL.
		if (Context.PROVIDER_URL.equals(propName)) jndiClient = null;
		return old;
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		Object old = env.remove(propName);
		readEnvironment();
		if (Context.PROVIDER_URL.equals(propName)) jndiClient = null;
		return old;
	}

	public Hashtable getEnvironment() {
		// A copy, so changes by the caller do not reach the context.
		return (Hashtable) env.clone();
	}

	/**
	 * The client is shared by every context of its server; the context only lets go of it, and
	 * logs out the user it logged in.
	 */
	public void close() {
		// Only this context's reference is dropped; children keep theirs, and this context
		// reconnects on its next operation.
		jndiClient = null;
		if (loggedIn) {
			loggedIn = false;
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	public String getNameInNamespace() {
		return nameInNamespace;
	}

	public void setNameInNamespace(String nameInNamespace) {
		this.nameInNamespace = nameInNamespace;
	}

	public Reference getReference() {
		// The reference holds the name and, when set, the provider URL; env can be null after
		// deserialization since it is transient.
		Reference ref = new Reference(JNSConstants.JNS_CONTEXT, new StringRefAddr("nameInNamespace", nameInNamespace),
				JNSContextFactory.class.getName(), null);
		Object url = env == null ? null : env.get(Context.PROVIDER_URL);
		if (url != null) ref.add(new StringRefAddr(Context.PROVIDER_URL, url.toString()));
		return ref;
	}

	public Object removeCache(String name) {
		JNDIClient client = jndiClient;
		// Never connects: an unconnected context returns null, else the cache entry keyed by the
		// full name is removed.
		return client == null ? null : client.getDirService().removeCache(client.getDirService().getKey(fullName(name)));
	}

	public Object removeCache(String name, Object obj) {
		JNDIClient client = jndiClient;
		return client == null ? null : client.getDirService().removeCache(client.getDirService().getKey(fullName(name)), obj);
	}

	// directory operations

	public Attributes getAttributes(Name name) throws NamingException {
		return getAttributes(name.toString(), null);
	}

	public Attributes getAttributes(String name) throws NamingException {
		return getAttributes(name, null);
	}

	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
		return getAttributes(name.toString(), attrIds);
	}

	public Attributes getAttributes(String name, final String[] attrIds) throws NamingException {
		final String full = fullName(name);
		return call(dirService -> {
			// Reading attributes needs the lookup permission, like lookup itself.
			authorize(dirService, full, "lookup");
			return dirService.getAttributes(full, attrIds);
		});
	}

	public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
		modifyAttributes(name.toString(), modOp, attrs);
	}

	public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
		// Each attribute becomes a modification with the same operation, so the change is
		// authorized and applied once as an array.
		List<ModificationItem> mods = new ArrayList<ModificationItem>();
		NamingEnumeration<? extends javax.naming.directory.Attribute> all = attrs.getAll();
		while (all.hasMore()) {
			mods.add(new ModificationItem(modOp, all.next()));
		}
		modifyAttributes(name, mods.toArray(new ModificationItem[mods.size()]));
	}

	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
		modifyAttributes(name.toString(), mods);
	}

	public void modifyAttributes(String name, final ModificationItem[] mods) throws NamingException {
		final String full = fullName(name);
		call(dirService -> {
			authorize(dirService, full, "modifyAttributes");
			dirService.modifyAttributes(full, mods);
			return null;
		});
	}

	public DirContext getSchema(Name name) throws NamingException {
		return getSchema(name.toString());
	}

	public DirContext getSchema(String name) throws NamingException {
		final String full = fullName(name);
		return call(dirService -> {
			return dirService.getSchema(full);
		});
	}

	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		return getSchemaClassDefinition(name.toString());
	}

	public DirContext getSchemaClassDefinition(String name) throws NamingException {
		final String full = fullName(name);
		return call(dirService -> {
			return dirService.getSchemaClassDefinition(full);
		});
	}

	public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn)
			throws NamingException {
		return search(name.toString(), matchingAttributes, attributesToReturn);
	}

	public NamingEnumeration search(String name, final Attributes matchingAttributes, final String[] attributesToReturn)
			throws NamingException {
		final String full = fullName(name);
		return call(dirService -> {
			authorize(dirService, full, "lookup");
			// Searching is authorized as lookup on the base name; results are wrapped in a
			// NameEnumerationImpl.
			return new NameEnumerationImpl(dirService.search(full, matchingAttributes, attributesToReturn), true);
		});
	}

	public NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException {
		return search(name.toString(), matchingAttributes, null);
	}

	public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException {
		return search(name, matchingAttributes, null);
	}

	public NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException {
		// Filter searches without arguments pass null filter arguments to the full form.
		return search(name.toString(), filter, null, cons);
	}

	public NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException {
		return search(name, filter, null, cons);
	}

	public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons)
			throws NamingException {
		return search(name.toString(), filterExpr, filterArgs, cons);
	}

	public NamingEnumeration search(String name, final String filterExpr, final Object[] filterArgs,
			final SearchControls cons) throws NamingException {
		final String full = fullName(name);
		return call(dirService -> {
			authorize(dirService, full, "lookup");
			return new NameEnumerationImpl(dirService.search(full, filterExpr, filterArgs, cons), true);
		});
	}

	// event operations

	public void addNamingListener(Name target, int scope, NamingListener l) throws NamingException {
		addNamingListener(target.toString(), scope, l);
	}

	public void addNamingListener(String target, final int scope, final NamingListener l) throws NamingException {
		// The target is resolved against this context before registering with the DirService.
		final String full = fullName(target);
		call(dirService -> {
			dirService.addNamingListener(full, scope, l);
			return null;
		});
	}

	public void addNamingListener(Name target, String filter, SearchControls ctls, NamingListener l) throws NamingException {
		addNamingListener(target.toString(), filter, null, ctls, l);
	}

	public void addNamingListener(String target, String filter, SearchControls ctls, NamingListener l) throws NamingException {
		addNamingListener(target, filter, null, ctls, l);
	}

	public void addNamingListener(Name target, String filter, Object[] filterArgs, SearchControls ctls, NamingListener l)
			throws NamingException {
		addNamingListener(target.toString(), filter, filterArgs, ctls, l);
	}

	public void addNamingListener(String target, final String filter, final Object[] filterArgs, final SearchControls ctls,
			final NamingListener l) throws NamingException {
		final String full = fullName(target);
		call(dirService -> {
			dirService.addNamingListener(full, filter, filterArgs, ctls, l);
			return null;
		});
	}

	/**
	 * Goes through call like the other operations, so an unconnected context connects first.
	 */
	public void removeNamingListener(final NamingListener l) throws NamingException {
		call(dirService -> {
			dirService.removeNamingListener(l);
			return null;
		});
	}

	/**
	 * A listener's target must be bound.
	 */
	public boolean targetMustExist() {
		return true;
	}

	public String toString() {
		// env can be null after deserialization, in which case the URL part prints as null.
		return "JNSContext[" + nameInNamespace + ", " + (env == null ? null : env.get(Context.PROVIDER_URL)) + "]";
	}
}
