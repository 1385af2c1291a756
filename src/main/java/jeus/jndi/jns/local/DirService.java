/*
 * Client-side JNDI directory service that resolves names through three layers: a local binding
 * repository, a binding cache, and a remote JNDI client that forwards requests to the naming
 * server. Each public operation first normalizes the name with getKey. It then either acts on the
 * inherited local repositories (localBindingRepository, localEnvRepository) or calls the matching
 * jndiClient request method. Remote lookups fill bindingCache under striped locks, and drop and
 * replicate evict entries when the server reports changes. dereference walks a slash-separated
 * name one segment at a time, following LinkRef and DynamicLinkRef entries through lookup. Naming
 * listeners are kept in listenerTable and listenerReverseTable so that dispatchEvent can route
 * server messages back to them by ID.
 */
package jeus.jndi.jns.local;

import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventContext;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;
import javax.naming.spi.NamingManager;

import jeus.deploy.deployer.ModuleDeployer;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.jndi.JNSContext;
import jeus.jndi.jns.common.ClusterManager;
import jeus.jndi.jns.common.DynamicLinkRef;
import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.JNDIUtil;
import jeus.jndi.jns.common.JNSCode;
import jeus.jndi.jns.common.JeusNameClassPair;
import jeus.jndi.jns.common.Message;
import jeus.jndi.jns.common.NameEnumerationImpl;
import jeus.jndi.jns.common.PropertyLinkRef;
import jeus.jndi.jns.common.PropertyReference;
import jeus.security.base.AnonymousSubject;
import jeus.security.base.SecurityCommonService;
import jeus.server.JeusEnvironment;
import jeus.util.ErrorMsgManager;
import jeus.util.ExecutionContext;
import jeus.util.message.JeusMessage_JNDI;
import jeus.util.message.JeusMessage_JNDIRemoteClient;

public class DirService extends Service {
	//boolean tells us if service should check cache for Binding object
	private boolean useCacheForLookupObject = true;
	/**
	 * Created lazily by needAuthorizationForLookup and starts true. It becomes false once the
	 * anonymous-subject check succeeds or is interrupted, and after that the server is not asked
	 * again.
	 */
	private AtomicBoolean needAuthorization;
	private static final int DEFAULT_LOOKUP_LOCK_STRIPE_COUNT = 20;
	/**
	 * Read from the system property jeus.jndi.lookup.lock.stripe.count. It must be positive,
	 * because lookup takes a name hash modulo this count and uses the result to index stripeLocks.
	 */
	private int lookupLockStripeCount = Integer.getInteger("jeus.jndi.lookup.lock.stripe.count",
                                                                DEFAULT_LOOKUP_LOCK_STRIPE_COUNT);
	/**
	 * One lock per stripe. Remote lookups for names that hash to the same slot run one at a time,
	 * while lookups for names in other slots proceed in parallel.
	 */
	private ReentrantLock[] stripeLocks;

	public DirService(JNDIClient jndiClient, boolean enableCache) {
		super(jndiClient);
		// When false, lookup neither reads bindingCache nor stores server results in it, so every
		// miss in the local repository goes to the server.
		useCacheForLookupObject = enableCache;
		stripeLocks = new ReentrantLock[lookupLockStripeCount];
		for(int i=0; i<stripeLocks.length; i++)
		{
			stripeLocks[i] = new ReentrantLock();
		}
	}

	/**
	 * Resolves linkname one segment at a time, each through lookup without dereferencing, so raw
	 * link objects are seen. For example, with a LinkRef at "a" pointing to "x/y", the name "a/b"
	 * becomes "x/y/b". followLast decides whether a LinkRef on the final segment is followed.
	 * returnName chooses between returning the resolved name and the object looked up under it.
	 */
	public Object dereference(String linkname, boolean followLast, boolean dereferenceDynamicLinkRef, boolean returnName) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._80_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._80_LEVEL, "DirService", "dereference", JeusMessage_JNDIRemoteClient._80, new Object[]{linkname, String.valueOf(followLast), String.valueOf(dereferenceDynamicLinkRef)});

		// Accumulates the resolved prefix. An empty linkname yields no tokens, so the result is ""
		// or lookup("").
		String derefName = "";
		Object obj;
		StringTokenizer atomicNames = new StringTokenizer(linkname, "/");
		while (atomicNames.hasMoreTokens()) {
			derefName += atomicNames.nextToken();
			obj = lookup(derefName, false);
			if (obj instanceof LinkRef && (atomicNames.hasMoreTokens() || followLast)) {
				// The recursive call resolves the whole link chain to a name, with followLast and
				// returnName both true. The remaining segments are then appended to that target
				// rather than to the link's own name.
				derefName = (String) dereference(((LinkRef)obj).getLinkName(), true, dereferenceDynamicLinkRef, true);
			}
			else if (obj instanceof DynamicLinkRef && dereferenceDynamicLinkRef) {
				// delayed deferencing
				derefName = ((DynamicLinkRef) obj).getLinkName();
				// With returnName false the cluster object is resolved right away and returned,
				// which ends the walk at this segment. With returnName true, only derefName is
				// swapped for the link name and the walk continues.
				if (!returnName) {
					Object clusterObj = lookup(derefName, true);
					if (clusterObj instanceof Reference) {
						Reference ref = (Reference) clusterObj;
						// A Reference is turned into a live object with NamingManager, using the
						// environment of the calling thread's current context.
						clusterObj = NamingManager.getObjectInstance(ref, null, null, (Hashtable<?, ?>) JNSContext.currentContextEnvironment.get());
					}
					((DynamicLinkRef) obj).setClusterInfo(derefName, clusterObj);
					if (logger.isLoggable(JeusMessage_JNDIRemoteClient._82_LEVEL))
						logger.logp(JeusMessage_JNDIRemoteClient._82_LEVEL, "DirService", "dereferenceDynamicLinkRef", JeusMessage_JNDIRemoteClient._82, derefName);
					return clusterObj;
				}
			} else if (obj instanceof DynamicLinkRef && !dereferenceDynamicLinkRef && !followLast) {
				// With neither dynamic dereferencing nor followLast requested, the walk stops and
				// returns a link name string. This happens even when returnName is false.
				return DynamicLinkRef.makeLinkName(derefName);
			}
			// The separator is added only between segments, so the accumulated name never ends
			// with a slash.
			if (atomicNames.hasMoreTokens()) {
				derefName += "/";
			}
		}

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._81_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._81_LEVEL, "DirService", "dereference", JeusMessage_JNDIRemoteClient._81, derefName);

		if (returnName) {
			return derefName;
		} else {
			return lookup(derefName, false);
		}
	}

	/**
	 * Resolves the dynamic link's target and records it on the link, then returns the target name.
	 * Unlike the dynamic-link branch in dereference, a Reference result is stored as it is,
	 * without being turned into an object instance.
	 */
	public String dereferenceDynamicLinkRef(DynamicLinkRef obj) throws Exception {
		String selectedLinkName = obj.getLinkName();
		Object clusterObj = lookup(selectedLinkName, true);
		obj.setClusterInfo(selectedLinkName, clusterObj);
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._82_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._82_LEVEL, "DirService", "dereferenceDynamicLinkRef", JeusMessage_JNDIRemoteClient._82, selectedLinkName);
		return selectedLinkName;
	}

	public void bind(String name, Object obj, Environment env) throws Exception {
		bind(name, obj, env, null);
	}

	/**
	 * Reads the graceful-redeployment flag of the module being deployed on this thread. It returns
	 * false when there is no execution context, no deployer under the key, or no redeployment
	 * information.
	 */
	private boolean isGracefulRedeploymentSupported() {
		ExecutionContext executionContext = ExecutionContext.pop();
		if (executionContext != null) {
			try {
				ModuleDeployer moduleDeployer = (ModuleDeployer) executionContext.get("jeus.container.execution-module");
				if (moduleDeployer != null) {
					GracefulRedeploymentInformation gracefulRedeploymentInformation = moduleDeployer.getGracefulRedeploymentInformation();
					if (gracefulRedeploymentInformation != null) {
						return gracefulRedeploymentInformation.isGracefulRedeploymentSupported();
					}
				}
			} finally {
				// The popped context is pushed back in finally, so the thread's context stack is
				// restored even if the cast or the getters throw.
				ExecutionContext.push(executionContext);
			}
		}
		return false;
	}

	/**
	 * The name is rejected if it is already cached (checked only while the cache exists) or
	 * already bound locally. The exception is when graceful redeployment is supported, where the
	 * existing binding is overwritten. Local bindings never reach the server, and remote ones are
	 * forwarded with their attributes.
	 */
	public void bind(String name, Object obj, Environment env, Attributes attrs) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._83_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._83_LEVEL, "DirService", "bind", JeusMessage_JNDIRemoteClient._83, new Object[]{obj, name});

		name = getKey(name);

		if ((!isDown() && bindingCache.containsKey(name)) || localBindingRepository.containsKey(name)) {
			if(!isGracefulRedeploymentSupported())
			{
				throw new NameAlreadyBoundException(ErrorMsgManager.getLocalizedString(JeusMessage_JNDIRemoteClient._68, name));
			}
		}

		if (isLocalBinding(obj, env)) {
			addRepository(name, obj, env);
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._84_LEVEL))
				logger.logp(JeusMessage_JNDIRemoteClient._84_LEVEL, "DirService", "bind", JeusMessage_JNDIRemoteClient._84, new Object[]{obj, name});

		}else {
			jndiClient.requestBind(name, obj, env, attrs);
		}
	}

	public void rebind(String name, Object obj, Environment env) throws Exception {
		rebind(name, obj, env, null);
	}

	/**
	 * Unlike bind, no existing-name check is made, so an earlier local or remote binding is simply
	 * replaced.
	 */
	public void rebind(String name, Object obj, Environment env, Attributes attrs) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._87_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._87_LEVEL, "DirService", "rebind", JeusMessage_JNDIRemoteClient._87, new Object[]{obj, name});

		name = getKey(name);

		if (isLocalBinding(obj, env)) {
			addRepository(name, obj, env);
		} else {
			jndiClient.requestRebind(name, obj, env, attrs);
		}
	}

	/**
	 * A JNS context is treated as local according to the local-context-binding flag, and any other
	 * object according to the plain local flag. The two flags can differ for the same environment.
	 */
	private boolean isLocalBinding(Object obj, Environment env) {
		boolean isLocalBinding;
		//a JNSContext is bound locally only if Environment.getLocalContextBinding() returns true
		if(JNDIUtil.isJNSContext(obj))
			isLocalBinding = env.getLocalContextBinding();
		else
			isLocalBinding = env.getLocal();
		return isLocalBinding;
	}

	/*
	 * removes the cached and local bindings whose names start with the given name.
	 * */
	public void localDestroySubcontext(String name) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._138_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._138_LEVEL, "DirService", "localDestroySubcontext", JeusMessage_JNDIRemoteClient._138, name);

		bindingCache.removeStartWith(name);
		localBindingRepository.removeStartWith(name);
	}

	/**
	 * Local bindings are removed first. Only names that are not found locally are dereferenced,
	 * evicted from the cache and unbound on the server.
	 */
	public void unbind(String name, Environment env, boolean dereference) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._92_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._92_LEVEL, "DirService", "unbind", JeusMessage_JNDIRemoteClient._92, new Object[]{name, String.valueOf(dereference)});

		name = getKey(name);

		// A non-null result means the name was bound locally, so the server is not contacted. A
		// local name is bound as it is, so it is not dereferenced: its parents exist nowhere.
		Object obj = removeRepository(name);
		if (obj != null) return;

		// Links on intermediate segments are always followed. The last segment is followed only if
		// the caller asked for it, and dynamic links are not resolved, so the unbind targets the
		// link entry itself.
		name = (String) dereference(name, dereference, false, true);

		// In an embedded container, a local unbind that missed the local repository fails here
		// instead of being sent to the server.
		if (env.getLocal() && JeusEnvironment.isEmbeddedContainer()) {
			throw new NameNotFoundException(new StringBuilder().append("[").append(name).append("] ").append("Name not found.").toString());
		}

		// note that dereferencing has been performed previously
		removeCache(name);
		jndiClient.requestUnbind(name, env);
		// drop runs after the server unbind. It also handles cluster and dynamic-link names, so an
		// entry cached under the export name is cleaned up as well.
		drop(name);
	}

	/**
	 * Rejects a newName that is already cached or bound locally. A local rename is allowed only
	 * when the stored environment of oldName is itself local. Every other rename goes to the
	 * server, and the cache is not touched here.
	 */
	public void rename(String oldName, String newName, Environment env) throws Exception {
		if(logger.isLoggable(JeusMessage_JNDIRemoteClient._97_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._97_LEVEL, "DirService", "rename", JeusMessage_JNDIRemoteClient._97, new Object[]{oldName, newName});

		oldName = getKey(oldName);
		newName = getKey(newName);

		if ((!isDown() && bindingCache.containsKey(newName)) || localBindingRepository.containsKey(newName)) {
			throw new NameAlreadyBoundException(ErrorMsgManager.getLocalizedString(JeusMessage_JNDIRemoteClient._68, newName));
		}

		//local rename
		if (env.getLocal()) {
			Environment localEnv = localEnvRepository.get(oldName);
			if (localEnv != null && localEnv.getLocal()) {
				if(logger.isLoggable(JeusMessage_JNDIRemoteClient._98_LEVEL))
					logger.logp(JeusMessage_JNDIRemoteClient._98_LEVEL, "DirService", "rename", JeusMessage_JNDIRemoteClient._98, new Object[]{oldName, newName});

				// The binding is copied under the new name before the old one is removed, so for a
				// moment both names resolve to the same object.
				addRepository(newName, localBindingRepository.get(oldName), localEnvRepository.get(oldName));
				removeRepository(oldName);
				return;
			}
			else if (localEnv == null) {
				throw new NameNotFoundException(ErrorMsgManager.getLocalizedString(JeusMessage_JNDIRemoteClient._70, oldName));
			}
			else {
				if(logger.isLoggable(JeusMessage_JNDIRemoteClient._99_LEVEL))
					logger.logp(JeusMessage_JNDIRemoteClient._99_LEVEL, "DirService", "rename", JeusMessage_JNDIRemoteClient._99, new Object[]{oldName, newName});

				throw new OperationNotSupportedException(ErrorMsgManager.getLocalizedString(JeusMessage_JNDIRemoteClient._72, oldName));
			}
		}

		jndiClient.requestRename(oldName, newName, env);
	}

	/**
	 * Resolves links in the name, including the last segment, and then lets the server enumerate
	 * the names. The caches are passed as read-only views, so the request can read them but cannot
	 * change them.
	 */
	public NameEnumerationImpl list(String name, boolean dereferenceDynamicLinkRef) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._102_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._102_LEVEL, "DirService", "list", JeusMessage_JNDIRemoteClient._102, name);

		name = getKey(name);
		name = (String) dereference(name, true, dereferenceDynamicLinkRef, true);
		Map<String, Environment> unmodifiedEnvCache = Collections.unmodifiableMap(envCache.getDataMap());
		Map<String, Object> unmodifiedBindingCache = Collections.unmodifiableMap(bindingCache.getDataMap());
		return jndiClient.requestList(name, unmodifiedEnvCache, unmodifiedBindingCache);
	}

	/**
	 * Builds the listing only from local bindings. A non-context local object bound under the name
	 * itself is returned as the only entry. Otherwise the result holds the direct local children
	 * that are not contexts.
	 */
	public NameEnumerationImpl localList(String name, boolean dereferenceDynamicLinkRef) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._105_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._105_LEVEL, "DirService", "localList", JeusMessage_JNDIRemoteClient._105, name);

		name = getKey(name);
		name = (String) dereference(name, false, dereferenceDynamicLinkRef, true);

		List<JeusNameClassPair> pairs = new ArrayList<JeusNameClassPair>();
		List<String> nameList = new ArrayList<String>();

		Object enumObject;
		String localName;

		for(Iterator iterator = pairs.iterator(); iterator.hasNext();) {
			enumObject = iterator.next();
			NameClassPair nameClassPair = (NameClassPair)enumObject;
			localName = nameClassPair.getName();
			nameList.add(localName);
		}

		int i;
		String localCtxName;
		String localLastName;
		int lastSlash;
		Object localBindingObject;
		Environment localEnv;
		String ctxName;

		//a non-context local binding under this exact name is returned alone
		localBindingObject = localBindingRepository.get(name);
		if(localBindingObject!=null && !JNDIUtil.isJNSContext(localBindingObject)) {
			pairs.add(new JeusNameClassPair(name, localBindingObject.getClass().getName(), localBindingObject, true));
			return new NameEnumerationImpl(pairs, false);
		}

		// i is the index where a child key should have its slash. For an empty name it is -1, so
		// substring(i + 1) returns the whole key.
		int nameLength = name.length();
		if (nameLength ==0) i = -1;
		else i = nameLength;

		for (Iterator iterator = localEnvRepository.keySet().iterator(); iterator.hasNext();) {
			localCtxName = (String)iterator.next();
			if (localCtxName.startsWith(name) && !localCtxName.equals(name)) {
				//up to /, return only local bindings in this context
				localLastName = localCtxName;
				lastSlash = localCtxName.lastIndexOf("/");
				if(lastSlash >= 0)
				{
					localLastName = localCtxName.substring(i + 1);

					//localLastName might have slash, so compare with followed one
					ctxName = name + "/" + localLastName;
					// For name "jdbc", the key "jdbc/ds" gives "ds", and "jdbc/" + "ds" matches,
					// so it is kept. The key "jdbc2/ds" gives "/ds", and "jdbc//ds" does not
					// match, so it is skipped. With an empty name, any key containing a slash
					// fails this test.
					if(!ctxName.equals(localCtxName))
						continue;
				}

				localEnv = localEnvRepository.get(localCtxName);
				// Only entries whose stored environment is local are listed, and of those only
				// objects that are not JNS contexts.
				if (localEnv.getLocal() && !nameList.contains(localLastName)) {
					localBindingObject = localBindingRepository.get(localCtxName);
					if(!JNDIUtil.isJNSContext(localBindingObject))
						pairs.add(new JeusNameClassPair(localLastName, localBindingObject.getClass().getName(), localBindingObject, true));
				}

			}
		}
		return new NameEnumerationImpl(pairs, true);
	}

	/**
	 * lookup the local repository first, then the cache.<p>
	 * if not found there, request the object from the server.
	 *
	 * @param name
	 * @param dereference
	 * @return
	 */
	public Object lookup(String name, boolean dereference) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._106_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._106_LEVEL, "DirService", "lookup", JeusMessage_JNDIRemoteClient._106, new Object[]{name, String.valueOf(dereference)});

		name = getKey(name);

		Object obj = localBindingRepository.get(name);

		if (obj==null) {
			if (isRunningJNDIClient()) {
				if (logger.isLoggable(JeusMessage_JNDI._74_LEVEL))
					logger.log(JeusMessage_JNDI._74_LEVEL, JeusMessage_JNDI._74, new Object[]{"Detected that a connection was closed while performing a lookup."});
				jndiClient.close();
				throw new ConnectionClosedException("The connection to the JNSServer has been closed.");
			}
			if (useCacheForLookupObject) {
				obj = bindingCache.get(name);
			}
		}

		//if an Object is found
		if (obj != null) {
			// Cached and local entries are stored undereferenced, so even a hit goes through link
			// resolution when dereference is true.
			return getDereferencedObject(dereference, obj, name);
		} else {
			if(dereference) {
				return dereference(name, true, true, false);
			} else {
				Object found = null;
				// The mask clears the sign bit so the slot is never negative. For example, a hash
				// of -7 becomes 2147483641, and 2147483641 % 20 is slot 1.
				int lockSlot = (name.hashCode() & 0x7fffffff) % lookupLockStripeCount;
				ReentrantLock lock = stripeLocks[lockSlot];
				lock.lock();
				try {
					found = jndiClient.requestLookup(name, true);
					if (useCacheForLookupObject) {
						// Two threads in the same slot each still query the server, because the
						// cache is not re-read inside the lock. What the caller gets is the value
						// returned by putIfAbsent.
						found = bindingCache.putIfAbsent(name, found);
					} 
				} finally {
					lock.unlock();
				}
				return found;
			}
		}
	}

	/**
	 * get a dereferenced object.
	 *
	 * @param dereference
	 * @param obj
	 * @param name
	 * @return
	 * @throws Exception
	 */
	private Object getDereferencedObject(boolean dereference, Object obj, String name) throws Exception {
		if (dereference) {
			if (obj instanceof LinkRef) {
				String url = ((LinkRef) obj).getLinkName();
				if (logger.isLoggable(JeusMessage_JNDIRemoteClient._107_LEVEL))
					logger.logp(JeusMessage_JNDIRemoteClient._107_LEVEL, "DirService", "lookup", JeusMessage_JNDIRemoteClient._107, new Object[]{name, url});

				// CORBA URLs are resolved through a default InitialContext, outside the JNS lookup
				// path and the caches.
				if (url.startsWith("corbaname:") || url.startsWith("corbaloc:"))
				{
					if (logger.isLoggable(JeusMessage_JNDIRemoteClient._139_LEVEL))
						logger.logp(JeusMessage_JNDIRemoteClient._139_LEVEL, "DirService", "lookup", JeusMessage_JNDIRemoteClient._139, url);

					InitialContext ctx = new InitialContext();
					return ctx.lookup(url);
				}
				Object lookupObject;
				if (url.startsWith("java:app") || url.startsWith("java:module") || url.startsWith("java:comp"))
				{
					// java:app, java:module and java:comp names are resolved with the calling
					// thread's context environment, since those namespaces depend on the current
					// component.
					Context ctx = new InitialContext((Hashtable<?, ?>) JNSContext.currentContextEnvironment.get());
					lookupObject = ctx.lookup(url);
				}
				else
					lookupObject = lookup(url, true);
				if (obj instanceof PropertyLinkRef && lookupObject instanceof PropertyReference)
				{
					((PropertyReference) lookupObject).setProperties(((PropertyLinkRef) obj).getProperties());
				}
				if (logger.isLoggable(JeusMessage_JNDIRemoteClient._108_LEVEL))
					logger.logp(JeusMessage_JNDIRemoteClient._108_LEVEL, "DirService", "lookup", JeusMessage_JNDIRemoteClient._108, lookupObject);
				return lookupObject;
			} else if (obj instanceof DynamicLinkRef) {
				String derefName = ((DynamicLinkRef)obj).getLinkName();
				// The target is looked up with dereferencing. A Reference result is instantiated,
				// and the resolved name and object are recorded on the link before being returned.
				Object clusterObj = lookup(derefName, true);
				if (clusterObj instanceof Reference) {
					Reference ref = (Reference) clusterObj;
					clusterObj = NamingManager.getObjectInstance(ref, null, null, (Hashtable<?, ?>) JNSContext.currentContextEnvironment.get());
				}
				((DynamicLinkRef) obj).setClusterInfo(derefName, clusterObj);
				if (logger.isLoggable(JeusMessage_JNDIRemoteClient._109_LEVEL))
					logger.logp(JeusMessage_JNDIRemoteClient._109_LEVEL, "DirService", "lookup", JeusMessage_JNDIRemoteClient._109, clusterObj);
				return clusterObj;
			}
		}

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._110_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._110_LEVEL, "DirService", "lookup", JeusMessage_JNDIRemoteClient._110, obj);
		return obj;
	}

	public Attributes getAttributes(String name, String[] attrIds) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._114_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._114_LEVEL, "DirService", "getAttributes", JeusMessage_JNDIRemoteClient._114, name);

		name = getKey(name);
		return jndiClient.requestGetAttributes(name, attrIds);
	}

	/**
	 * After the server applies the modifications, the cached entry is dropped so the next lookup
	 * fetches the updated object.
	 */
	public void modifyAttributes(String name, ModificationItem[] mods) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._117_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._117_LEVEL, "DirService", "modifyAttributes", JeusMessage_JNDIRemoteClient._117, name);

		name = getKey(name);
		jndiClient.requestModifyAttributes(name, mods);

		drop(name);

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._119_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._119_LEVEL, "DirService", "modifyAttributes", JeusMessage_JNDIRemoteClient._119);
	}

	/**
	 * Sent straight to the server. Local bindings and the cache are not searched.
	 */
	public List search(String name, Attributes attrs, String[] attrIds) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._120_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._120_LEVEL, "DirService", "search", JeusMessage_JNDIRemoteClient._120, new Object[]{attrs, name});

		name = getKey(name);
		return jndiClient.requestSearch(name, attrs, attrIds);
	}

	public List search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._123_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._123_LEVEL, "DirService", "search", JeusMessage_JNDIRemoteClient._123, new Object[]{name, filterExpr, cons});

		name = getKey(name);
		return jndiClient.requestSearch(name, filterExpr, filterArgs, cons);
	}

	public DirContext getSchema(String name) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._126_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._126_LEVEL, "DirService", "getSchema", JeusMessage_JNDIRemoteClient._126, name);

		name = getKey(name);
		return jndiClient.requestGetSchema(name);
	}

	public DirContext getSchemaClassDefinition(String name) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._129_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._129_LEVEL, "DirService", "getSchemaClassDefinition", JeusMessage_JNDIRemoteClient._129, name);

		name = getKey(name);
		return jndiClient.requestGetSchemaClassDefinition(name);
	}

//	event
	public void dispatchEvent(Message msg) {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._51_LEVEL)) logger.log(JeusMessage_JNDIRemoteClient._51_LEVEL, JeusMessage_JNDIRemoteClient._51, msg);
		Integer listenerID = (Integer)msg.get(9);
		Reference ctxRef = (Reference)msg.get(2);
		Integer type = (Integer)msg.get(10);
		Binding newBd = (Binding)msg.get(3);
		Binding oldBd = (Binding)msg.get(4);

		try {
			EventContext eventSource;
			if (ctxRef == null) {
				InitialDirContext initial= new InitialDirContext((Hashtable<?, ?>) JNSContext.currentContextEnvironment.get());
				// With no context reference, the event source is the root context obtained by
				// looking up "" with the thread's environment.
				eventSource = (EventDirContext)initial.lookup("");
			} else {
				eventSource = (EventContext)NamingManager.getObjectInstance(ctxRef, null, null, (Hashtable<?, ?>) JNSContext.currentContextEnvironment.get());
			}

			//event object
			NamingEvent event = new NamingEvent(eventSource, type, newBd, oldBd, null);

			//send event
			NamingListener listener = listenerTable.get(listenerID);
			// An event for a listener that has already been removed, or that was never registered,
			// is silently discarded.
			if (listener == null) return;

			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._133_LEVEL)) logger.logp(JeusMessage_JNDIRemoteClient._133_LEVEL, "DirService", "dispatchEvent", JeusMessage_JNDIRemoteClient._133, new Object[]{event, listener});

			// Changes to an object go only to ObjectChangeListener, and namespace changes only to
			// NamespaceChangeListener. A listener of the wrong kind receives nothing.
			switch (event.getType()) {
				case NamingEvent.OBJECT_ADDED: {
					if (listener instanceof NamespaceChangeListener)
						((NamespaceChangeListener)listener).objectAdded(event);
					break;
				}
				case NamingEvent.OBJECT_REMOVED: {
					if (listener instanceof NamespaceChangeListener)
						((NamespaceChangeListener)listener).objectRemoved(event);
					break;
				}
				case NamingEvent.OBJECT_RENAMED: {
					if (listener instanceof NamespaceChangeListener)
						((NamespaceChangeListener)listener).objectRenamed(event);
					break;
				}
				case NamingEvent.OBJECT_CHANGED: {
					if (listener instanceof ObjectChangeListener)
						((ObjectChangeListener)listener).objectChanged(event);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * add naming listener (for client)
	 *
	 * filterExpr and filterArgs are null.
	 *
	 * @param name target
	 * @param scope scope of context
	 * @param listener
	 * @throws Exception
	 */
	public void addNamingListener(String name, int scope, NamingListener listener) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._134_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._134_LEVEL, "DirService", "addNamingListener", JeusMessage_JNDIRemoteClient._134, new Object[]{listener, name, String.valueOf(scope)});

		name = getKey(name);
		Integer type;
		if (listener instanceof ObjectChangeListener)
			type = JNSContext.OBJECT_CHANGE_LISTENER;
		else if (listener instanceof NamespaceChangeListener)
			type = JNSContext.NAMESPACE_CHANGE_LISTENER;
		else
			type = JNSContext.ETC_LISTENER;

		Integer listenerID = getNextListenerID();

		jndiClient.requestAddNamingListener(listenerID, name, type.intValue(), scope);
		listenerTable.put(listenerID, listener);
		// The reverse table lets removeNamingListener find the ID from the listener instance
		// alone.
		listenerReverseTable.put(listener, listenerID);
	}

	/**
	 * Unknown listeners are ignored. The local entries are removed before the server is told, so
	 * even if the request fails, further events for this ID are dropped at dispatch.
	 */
	public void removeNamingListener(NamingListener listener) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._135_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._135_LEVEL, "DirService", "removeNamingListener", JeusMessage_JNDIRemoteClient._135, listener);

		Integer listenerID = listenerReverseTable.get(listener);
		if (listenerID == null) return;

		listenerTable.remove(listenerID);
		listenerReverseTable.remove(listener);
		jndiClient.requestRemoveNamingListener(listenerID, listener);
	}

	public void addNamingListener(String name, String filterExpr, SearchControls cons, NamingListener listener) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._136_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._136_LEVEL, "DirService", "removeNamingListener", JeusMessage_JNDIRemoteClient._136, new Object[]{listener, name, filterExpr, cons});

		name = getKey(name);

		Integer listenerID = getNextListenerID();

		// This overload has no filter arguments and sends null for them.
		jndiClient.requestAddNamingListener(listenerID, name, filterExpr, null, cons);
		listenerTable.put(listenerID, listener);
		listenerReverseTable.put(listener, listenerID);
	}

	public void addNamingListener(String name, String filterExpr, Object[] filterArgs, SearchControls cons, NamingListener listener) throws Exception {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._137_LEVEL))
			logger.logp(JeusMessage_JNDIRemoteClient._137_LEVEL, "DirService", "removeNamingListener", JeusMessage_JNDIRemoteClient._137, new Object[]{listener, name, filterExpr, cons});

		name = getKey(name);
		Integer listenerID = getNextListenerID();

		jndiClient.requestAddNamingListener(listenerID, name, filterExpr, filterArgs, cons);
		listenerTable.put(listenerID, listener);
		listenerReverseTable.put(listener, listenerID);
	}

	/** uncache
	 * removes the cached binding for the given name, handling cluster and dynamic link names.
	 **/
	public void drop(String name) {
		if (bindingCache == null) return;
		Object obj = bindingCache.get(name);
		/*
		 * contexts are not uncached here
		 * **/
		if (!JNDIUtil.isJNSContext(obj)) {
			boolean removeCache = true;
			//clusterExportName
			String exportName = DynamicLinkRef.getClusterExportName(name);
			if (exportName != null) {
				ClusterManager.removeFailedLink(name);

				//referenced Object was found in cacheBinding
				if (bindingCache.containsKey(exportName)) {
					DynamicLinkRef linkRef = (DynamicLinkRef) bindingCache.get(exportName);
					// The value returned by remove decides whether the whole cached entry under
					// the export name is evicted.
					removeCache = linkRef.remove(name);
				}
			} else {
				exportName = DynamicLinkRef.getDynamicLinkExportName(name);
				if(exportName != null) {
					// In this branch the cached object is read under the full name, not the export
					// name, and is cast to DynamicLinkRef.
					Object objectFromBindingCache = bindingCache.get(name);
					if(objectFromBindingCache != null) {
						DynamicLinkRef linkRef;
						linkRef = (DynamicLinkRef) objectFromBindingCache;
						String item =  DynamicLinkRef.getDynamicLinkItem(name);
						removeCache = linkRef.remove(item);
					}
				}
			}
			if(removeCache) {
				// When an export name was derived, that key is evicted instead of the name that
				// was passed in.
				if (exportName != null) {
					removeCache(exportName);
				}
				else {
					removeCache(name);
				}
			}
		}
	}

	/**
	 * Called when the server reports an update. Unlike drop, it does not consult DynamicLinkRef
	 * membership and always evicts the name itself, unless the new object is a JNS context.
	 */
	public void replicate(String name, Object updateObject) {
		/*
		 * a replicated JNSContext is not uncached
		 * **/
		if (!JNDIUtil.isJNSContext(updateObject)) {
			//clusterExportName
			if(DynamicLinkRef.getClusterExportName(name) != null)
				ClusterManager.removeFailedLink(name);

			removeCache( name);
		}
	}

	public boolean isDown() {
		// The cache is null only while the service is down. bind and rename therefore skip the
		// cache check in that state, and drop returns early.
		return bindingCache == null;
	}

	////////////// check authorization for client //////////////

	public void authorize(String name, String action) throws NamingException {
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._149_LEVEL))
			logger.log(JeusMessage_JNDIRemoteClient._149_LEVEL, JeusMessage_JNDIRemoteClient._149, action);

		if (JNSContext.subjectThreadLocal.get() != null && !JeusEnvironment.isEmbeddedContainer())
		{
			byte[] subjectbytes = JNSContext.subjectThreadLocal.get();
			jndiClient.requestClientAuthrorize(name, subjectbytes, new String[]{"jeus.jndi." + name.replace('/', '.'), action});
		}
	}

	/**
	 * Always false in unit-test mode or an embedded container. Otherwise the server is asked once
	 * whether the anonymous subject may look up every name. A true result means lookups still need
	 * per-name authorization.
	 */
	public boolean needAuthorizationForLookup() throws NamingException {
		if (JNDIUtil.isUnitTestMode() || JeusEnvironment.isEmbeddedContainer()) {
			return false;
		}
		if(needAuthorization == null)
		{
			needAuthorization = new AtomicBoolean();
			needAuthorization.set(true);
		}
		if(needAuthorization.get())
		{
			try
			{
				AnonymousSubject anonymousSubject = (AnonymousSubject)SecurityCommonService.getAnonymousSubject();
				byte[] subjectbytes = anonymousSubject.serialize();
				// On success the flag is cleared, and later calls return false without contacting
				// the server.
				jndiClient.requestClientAuthrorize("*", subjectbytes, new String[]{"jeus.jndi.*", "lookup"});
				needAuthorization.set(false);
				if (logger.isLoggable(JeusMessage_JNDIRemoteClient._148_LEVEL))
					logger.log(JeusMessage_JNDIRemoteClient._148_LEVEL, JeusMessage_JNDIRemoteClient._148);
			}
			catch(NamingException e)
			{
				// Walks the cause chain from the root cause. If an interrupt is found, the flag is
				// cleared and the exception rethrown. Any other NamingException is swallowed, so
				// the flag stays true and the check is retried on the next call.
				Throwable t = e.getRootCause();
				while(true)
				{
					if(t instanceof InterruptedException || t instanceof InterruptedIOException)
					{
						//an interrupt (e.g. during shutdown) can arrive wrapped in a NamingException
						needAuthorization.set(false);
						throw e;
					}
					else
					{
						if(t != null)
							t = t.getCause();
						else
							break;
					}
				}
			}
		}
		return needAuthorization.get();
	}

	//////////// exception wrappers ////////////

	public NamingException wrapClientException(Message res, String operation, String param1, String param2) {
		Exception e = ( Exception ) res.get( 0 );

		StringBuilder messageBuilder = new StringBuilder(50);
		if( res.getCode() == 206 )
		{
			//param1=oldName, param2=newName
			messageBuilder.append(operation).append(" failed: old=").append(param1).append(", new=").append(param2);
		}
		else
		{
			//param1=name
			messageBuilder.append(operation).append(" failed: ").append(param1);
		}
		NamingException ex;
		if( e instanceof NamingException )
		{
			try
			{
				// The same NamingException subclass is recreated through its String constructor,
				// so callers catching a specific subclass still match. The original becomes the
				// root cause.
				Constructor<? extends Exception> declaredConstructor = e.getClass().getDeclaredConstructor(String.class);

				ex = (NamingException)declaredConstructor.newInstance( messageBuilder.toString() );
			}
			catch( Exception e1 )
			{
				//no usable String constructor, return the original exception
				return( NamingException ) e;
			}
		}
		else
		{
			// Exceptions that are not naming exceptions are wrapped in a plain NamingException
			// that carries the message and root cause.
			ex = new NamingException( messageBuilder.toString() );
		}
		ex.setRootCause( e );
		return ex;
	}

	/**
	 * Same wrapping as the message-based overload, but the operation text comes from JNSCode for
	 * the given opcode, and the exception is passed in directly.
	 */
	public NamingException wrapClientException( int opcode, Exception e, String param1, String param2 ) {
		StringBuilder messageBuilder = new StringBuilder(50);
		if( opcode == 206 )
		{
			//param1=oldName, param2=newName
			messageBuilder.append(JNSCode.getString( opcode )).append(" failed: old=").append(param1).append(", new=").append(param2);
		}
		else
		{
			//param1=name
			messageBuilder.append(JNSCode.getString( opcode )).append(" failed: ").append(param1);
		}
		NamingException ex;
		if( e instanceof NamingException )
		{
			try
			{
				Constructor<? extends Exception> declaredConstructor = e.getClass().getDeclaredConstructor(String.class);

				ex = (NamingException)declaredConstructor.newInstance( messageBuilder.toString() );
			}
			catch( Exception e1 )
			{
				//no usable String constructor, return the original exception
				return( NamingException ) e;
			}
		}
		else
		{
			ex = new NamingException( messageBuilder.toString() );
		}
		ex.setRootCause( e );
		return ex;
	}

	public boolean isUseCacheForLookupObject() {
		return useCacheForLookupObject;
	}
}
