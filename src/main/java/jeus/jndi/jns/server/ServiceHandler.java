/*
 * Applies naming and directory requests (bind, rebind, unbind, lookup, list, rename, attribute
 * reads and changes, searches) to the shared DirService, then spreads changes to other servers and
 * to clients. Each public handler logs, performs the local operation first, and only if that
 * succeeds checks the Environment's replicate and cache flags to build a Message and broadcast it.
 * The message codes are 301 for bindings, 302 for renames, 303 for removals and 209 for attribute
 * changes. Any Throwable is turned into a NamingException through JNDIUtil.makeNamingException.
 * Subclasses supply naming-listener registration and removal.
 */
package jeus.jndi.jns.server;

import java.util.List;

import javax.naming.LinkRef;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import jeus.jndi.jns.common.DynamicLinkRef;
import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.JNDIUtil;
import jeus.jndi.jns.common.Message;
import jeus.jndi.jns.common.PropertyLinkRef;
import jeus.jndi.jns.common.PropertyReference;
import jeus.jndi.jns.local.JNDIClient;
import jeus.jndi.jns.local.JNDILocalClient;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.security.resource.ResourcePermission;
import jeus.security.spi.SecurityRuntimeException;
import jeus.security.util.PermissionMaker;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JNSServer;

public abstract class ServiceHandler {
	/**
	 * Obtained from DirService.getDirService() when the handler is created; every handler here and
	 * in subclasses reads and writes through it.
	 */
	protected DirService dirService = DirService.getDirService();

	protected static final JeusLogger logger = JNSServer.getLogger();

	public ServiceHandler() {
	}

	/**
	 * Binds locally, then replicates to servers when JNDIUtil.isReplicateBinding approves and to
	 * clients when the cache flag is set. If the local bind throws, nothing is broadcast. The
	 * caller's objEnv is changed in place.
	 */
	public void handleBind(String name, Object obj, Environment objEnv,
			Attributes attrs) throws NamingException {

		if (logger.isLoggable(JeusMessage_JNSServer._98_LEVEL)) {
			logger.log(JeusMessage_JNSServer._98_LEVEL, JeusMessage_JNSServer._98);
		}

		try {
			if (logger.isLoggable(JeusMessage_JNSServer._99_LEVEL)) {
				logger.log(JeusMessage_JNSServer._99_LEVEL, JeusMessage_JNSServer._99, name);
			}

			// Must be set before the bind so the stored Environment records the entry as directly
			// bound; handleUnbind reads this flag back to decide whether other servers are told to
			// drop the name.
			objEnv.setDirectBind(true);
			/* Bind Message from client */
			dirService.bind(name, obj, objEnv, attrs);

			if (logger.isLoggable(JeusMessage_JNSServer._100_LEVEL)) {
				logger.log(JeusMessage_JNSServer._100_LEVEL, JeusMessage_JNSServer._100, name);
			}

			if (JNDIUtil.isReplicateBinding(obj, objEnv)) {
				replicateBinding(name, obj, objEnv, attrs);
			}

			if (objEnv.getCache()) {
				// The client message carries no Environment and no modification items, only the
				// name, object and attributes.
				replicateBindingToClientsExceptSource(name, obj, attrs, null);
			}
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._101_LEVEL)) {
				logger.log(JeusMessage_JNSServer._101_LEVEL, JeusMessage_JNSServer._101, name);
			}

			throw JNDIUtil.makeNamingException(e);
		}

	}

	/**
	 * Same flow as handleBind but replaces any existing binding. A DynamicLinkRef is looked up
	 * right after rebinding, so a failure to resolve it raises an exception before any replication
	 * is sent.
	 */
	public void handleRebind(String name, Object obj, Environment objEnv,
			Attributes attrs) throws NamingException {

		if (logger.isLoggable(JeusMessage_JNSServer._102_LEVEL)) {
			logger.log(JeusMessage_JNSServer._102_LEVEL, JeusMessage_JNSServer._102);
		}

		try {
			if (logger.isLoggable(JeusMessage_JNSServer._103_LEVEL)) {
				logger.log(JeusMessage_JNSServer._103_LEVEL, JeusMessage_JNSServer._103, name);
			}

			objEnv.setDirectBind(true);
			/* Rebind Message from client */
			dirService.rebind(name, obj, objEnv, attrs);

			if (obj instanceof DynamicLinkRef) {
				dirService.lookup(name);
			}

			if (logger.isLoggable(JeusMessage_JNSServer._104_LEVEL)) {
				logger.log(JeusMessage_JNSServer._104_LEVEL, JeusMessage_JNSServer._104, name);
			}

			if (JNDIUtil.isReplicateBinding(obj, objEnv)) {
				replicateBinding(name, obj, objEnv, attrs);
			}

			if (objEnv.getCache()) {
				replicateBindingToClientsExceptSource(name, obj, attrs, null);
			}
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._105_LEVEL)) {
				logger.log(JeusMessage_JNSServer._105_LEVEL, JeusMessage_JNSServer._105, name);
			}

			throw JNDIUtil.makeNamingException(e);
		}
	}

	/**
	 * Decisions use the Environment stored with the removed binding, returned by unbindInternal as
	 * element 1 next to the object in element 0, not the caller's objEnv.
	 */
	public void handleUnbind(String name, 
			Environment objEnv) throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._110_LEVEL)) {
			logger.log(JeusMessage_JNSServer._110_LEVEL, JeusMessage_JNSServer._110);
		}

		try {
			if (logger.isLoggable(JeusMessage_JNSServer._111_LEVEL)) {
				logger.log(JeusMessage_JNSServer._111_LEVEL, JeusMessage_JNSServer._111, name);
			}

			Object[] arr = dirService.unbindInternal(name);
			Object bindedObj = arr[0];
			Environment bindedEnv = (Environment) arr[1];

			if (logger.isLoggable(JeusMessage_JNSServer._112_LEVEL)) {
				logger.log(JeusMessage_JNSServer._112_LEVEL, JeusMessage_JNSServer._112, name);
			}

			if (JNDIUtil.isReplicateBinding(bindedObj, bindedEnv)) {
				// Only directly bound entries cause a drop on other servers. Copies received
				// through replicateBinding carry directBind false, so removing a copy does not
				// spread further.
				if (bindedEnv.getDirectBind()) {
					dropBindingObjToServers(name);
				}
			}

			if (bindedEnv.getCache()) {
				dropBindingObjToClientsExceptSource(name);
			}
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._113_LEVEL)) {
				logger.log(JeusMessage_JNSServer._113_LEVEL, JeusMessage_JNSServer._113,
						name, e);
			}

			throw JNDIUtil.makeNamingException(e);
		}

	}

	/**
	 * Returns {object, environment, link target}. If the name is missing, it is dereferenced. A
	 * corbaname:, corbaloc:, java:app, java:module or java:comp target becomes a LinkRef with the
	 * default Environment and is not resolved here. Any other target is looked up locally. If the
	 * found object is a LinkRef still marked for lookup, its target is resolved into the third
	 * element. Example: "a" bound to LinkRef("java:comp/env/x") returns {that LinkRef,
	 * Environment.defaultEnv, null}.
	 */
	public Object[] handleLookup(String name) throws NamingException {

		if (logger.isLoggable(JeusMessage_JNSServer._114_LEVEL)) {
			logger.log(JeusMessage_JNSServer._114_LEVEL, JeusMessage_JNSServer._114);
		}

		if (logger.isLoggable(JeusMessage_JNSServer._115_LEVEL)) {
			logger.log(JeusMessage_JNSServer._115_LEVEL, JeusMessage_JNSServer._115, name);
		}

		// isLookup becomes false once the target is a scheme that this server leaves to the
		// caller, so the LinkRef block below does not try to resolve it again.
		String derefName = "";
		boolean isLookup = true;
		try {
			Object obj;
			Environment objEnv;
			try {
				Object[] lres = dirService.lookupAndEnv(name);
				obj = lres[0];
				objEnv = (Environment) lres[1];
			} catch (NameNotFoundException ex) {
				derefName = dirService.dereference(name);

				if (derefName.startsWith("corbaname:")
						|| derefName.startsWith("corbaloc:")) {
					obj = new LinkRef(derefName);
					objEnv = Environment.defaultEnv;
					isLookup = false;
				} else if (derefName.startsWith("java:app")
						|| derefName.startsWith("java:module")
						|| derefName.startsWith("java:comp")) {
					obj = new LinkRef(derefName);
					objEnv = Environment.defaultEnv;
					isLookup = false;
				} else {
					Object[] lres = dirService.lookupAndEnv(derefName);
					obj = lres[0];
					objEnv = (Environment) lres[1];
				}
			}


			// Stays null unless a LinkRef target was found in this server's DirService.
			Object buttObj = null;
			if (obj instanceof LinkRef && isLookup) {
				derefName = dirService.dereference(name);

				if (derefName.startsWith("corbaname:")
						|| derefName.startsWith("corbaloc:")) {
					objEnv = Environment.defaultEnv;
					isLookup = false;
				} else if (derefName.startsWith("java:app")
						|| derefName.startsWith("java:module")
						|| derefName.startsWith("java:comp")) {
					objEnv = Environment.defaultEnv;
					isLookup = false;
				} else {
					Object[] lres = dirService.lookupAndEnv(derefName);
					buttObj = lres[0];
					objEnv = (Environment) lres[1];

					// Fill the dereferenced PropertyReference with
                    // the linkRef properties.
					if (obj instanceof PropertyLinkRef
							&& buttObj instanceof PropertyReference) {
						((PropertyReference) buttObj)
								.setProperties(((PropertyLinkRef) obj)
										.getProperties());
					}
				}
			}

			if (logger.isLoggable(JeusMessage_JNSServer._116_LEVEL)) {
				logger.log(JeusMessage_JNSServer._116_LEVEL, JeusMessage_JNSServer._116,
						name);
			}

			// Callers read the array by position: 0 is the bound object, 1 its Environment, 2 the
			// resolved link target or null.
			return new Object[] { obj, objEnv, buttObj };
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._117_LEVEL)) {
				logger.log(JeusMessage_JNSServer._117_LEVEL, JeusMessage_JNSServer._117,
						name);
			}

			throw JNDIUtil.makeNamingException(e);
		}
	}

	public Object handleList(String name) throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._118_LEVEL)) {
			logger.log(JeusMessage_JNSServer._118_LEVEL, JeusMessage_JNSServer._118);
		}

		try {
			if (logger.isLoggable(JeusMessage_JNSServer._119_LEVEL)) {
				logger.log(JeusMessage_JNSServer._119_LEVEL, JeusMessage_JNSServer._119, name);
			}

			Object obj = dirService.list(name);

			if (logger.isLoggable(JeusMessage_JNSServer._120_LEVEL)) {
				logger.log(JeusMessage_JNSServer._120_LEVEL, JeusMessage_JNSServer._120, name);
			}

			return obj;
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._121_LEVEL)) {
				logger.log(JeusMessage_JNSServer._121_LEVEL, JeusMessage_JNSServer._121, name);
			}

			throw JNDIUtil.makeNamingException(e);
		}
	}

	/**
	 * Renames locally. When objEnv asks for replication it sends a 302 message to servers. When
	 * the cache flag is set, clients get a 301 message whose name slot is oldName and whose object
	 * slot is newName.
	 */
	public void handleRename(String oldName, String newName, 
			Environment objEnv) throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._106_LEVEL)) {
			logger.log(JeusMessage_JNSServer._106_LEVEL, JeusMessage_JNSServer._106);
		}

		try {
			if (logger.isLoggable(JeusMessage_JNSServer._107_LEVEL)) {
				logger.log(JeusMessage_JNSServer._107_LEVEL, JeusMessage_JNSServer._107,
						new String[] { oldName, newName });
			}

			dirService.rename(oldName, newName);

			if (logger.isLoggable(JeusMessage_JNSServer._108_LEVEL)) {
				logger.log(JeusMessage_JNSServer._108_LEVEL, JeusMessage_JNSServer._108,
						oldName);
			}

			if (objEnv.getReplicate()) {
				replaceBindingToServer(oldName, newName, objEnv);
			}

			if (objEnv.getCache()) {
				replicateBindingToClientsExceptSource(oldName, newName, null,
						null);
			}
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._109_LEVEL)) {
				logger.log(JeusMessage_JNSServer._109_LEVEL, JeusMessage_JNSServer._109,
						oldName);
			}

			throw JNDIUtil.makeNamingException(e);
		}
	}

	/**
	 * Deserializes the Subject, logs it in, checks a resource permission built from permission[0]
	 * and permission[1], and always logs out afterwards. A failed login becomes a NamingException
	 * without a logout call. A denied permission becomes a NamingException after logout. A
	 * permission array shorter than two elements raises an exception that is not wrapped.
	 */
	public void handleAuthenticate(byte[] serialSubject, String[] permission)
			throws Exception {
		if (logger.isLoggable(JeusMessage_JNSServer._122_LEVEL)) {
			logger.log(JeusMessage_JNSServer._122_LEVEL, JeusMessage_JNSServer._122);
		}

		Subject subject = Subject.deserialize(serialSubject);
		boolean loggedInByDefression = false;

		try {
			SecurityCommonService.loginDefault(subject);

			loggedInByDefression = true;
		} catch (Exception ex) {
			if (logger.isLoggable(JeusMessage_JNSServer._125_LEVEL)) {
				logger.log(JeusMessage_JNSServer._125_LEVEL, JeusMessage_JNSServer._125,
						"login", subject);
			}

			throw JNDIUtil.makeNamingException(ex);
		}

		// Entered only after a successful login, so the finally block pairs each completed login
		// with a logout.
		try {
			final ResourcePermission perm = PermissionMaker.makeResourcePermission(
					permission[0], permission[1]);
			SecurityCommonService.checkPermissionWithRuntimeException(perm);

			// loggedInByDefression is always true by the time this log line runs.
			if (logger.isLoggable(JeusMessage_JNSServer._124_LEVEL)) {
				logger.log(JeusMessage_JNSServer._124_LEVEL, JeusMessage_JNSServer._124,
						new String[] { subject.toString(),
								String.valueOf(loggedInByDefression) });
			}
		} catch (SecurityRuntimeException srex) {
			if (logger.isLoggable(JeusMessage_JNSServer._125_LEVEL)) {
				logger.log(JeusMessage_JNSServer._125_LEVEL, JeusMessage_JNSServer._125,
						"permission", permission);
			}

			throw JNDIUtil.makeNamingException(srex);
		} finally {
			SecurityCommonService.logout();
		}
	}

	/**
	 * Returns the attributes chosen by attrIds for the named entry, exactly as DirService gives
	 * them.
	 */
	public Attributes handleGetAttributes(String name, String[] attrIds)
			throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._126_LEVEL)) {
			logger.log(JeusMessage_JNSServer._126_LEVEL, JeusMessage_JNSServer._126);
		}

		try {
			Attributes a = dirService.getAttributes(name, attrIds);

			if (logger.isLoggable(JeusMessage_JNSServer._128_LEVEL)) {
				logger.log(JeusMessage_JNSServer._128_LEVEL, JeusMessage_JNSServer._128,
						name);
			}

			return a;
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._129_LEVEL)) {
				logger.log(JeusMessage_JNSServer._129_LEVEL, JeusMessage_JNSServer._129,
						name);
			}

			throw JNDIUtil.makeNamingException(e);
		}
	}

	/**
	 * Applies the modifications locally, then sends a 209 message to servers when env asks for
	 * replication and a 301 message with the modifications to clients when the cache flag is set.
	 */
	public void handleModifyAttributes(String name,
			Environment env, ModificationItem[] mods)
			throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._130_LEVEL)) {
			logger.log(JeusMessage_JNSServer._130_LEVEL, JeusMessage_JNSServer._130);
		}

		Environment objEnv = null;
		try {
			dirService.modifyAttributes(name, mods);

			if (logger.isLoggable(JeusMessage_JNSServer._132_LEVEL)) {
				logger.log(JeusMessage_JNSServer._132_LEVEL, JeusMessage_JNSServer._132,
						name);
			}

			// need not to check obj type
			if (env.getReplicate()) {
				// Built from env.toInt(), so clearing flags here leaves the caller's env as it
				// was. The message goes out with directBind and replicate both false; the name is
				// in slot 0 and the modifications in slot 7.
				Environment rebindEnv = new Environment(env.toInt());
				rebindEnv.setDirectBind(false);
				rebindEnv.setReplicate(false);
				Message sm = new Message(209, rebindEnv);
				sm.put(0, name);
				sm.put(7, mods);

				broadcastToServers(sm);
			}

			if (env.getCache()) {
				replicateBindingToClientsExceptSource(name, null, null, mods);
			}
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._133_LEVEL)) {
				logger.log(JeusMessage_JNSServer._133_LEVEL, JeusMessage_JNSServer._133,
						name);
			}

			throw JNDIUtil.makeNamingException(e);
		}
	}

	/**
	 * Matches entries under name against matchingAttributes and returns the list that DirService
	 * builds.
	 */
	public List handleSearchAttrs(String name, Attributes matchingAttributes,
			String[] attrIds) throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._134_LEVEL)) {
			logger.log(JeusMessage_JNSServer._134_LEVEL, JeusMessage_JNSServer._134);
		}

		Environment objEnv = null;
		try {
			List v = dirService.search(name, matchingAttributes, attrIds);

			if (logger.isLoggable(JeusMessage_JNSServer._136_LEVEL)) {
				logger.log(JeusMessage_JNSServer._136_LEVEL, JeusMessage_JNSServer._136,
						name);
			}

			return v;
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._137_LEVEL)) {
				logger.log(JeusMessage_JNSServer._137_LEVEL, JeusMessage_JNSServer._137,
						name);
			}

			throw JNDIUtil.makeNamingException(e);
		}
	}

	/**
	 * Filter variant of the search; filterArgs and cons are passed to DirService unchanged.
	 */
	public List handleSearchFilter(String name, String filterExpr,
			Object[] filterArgs, SearchControls cons) throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._134_LEVEL)) {
			logger.log(JeusMessage_JNSServer._134_LEVEL, JeusMessage_JNSServer._134);
		}

		Environment objEnv = null;
		try {
			List v = dirService.search(name, filterExpr, filterArgs, cons);

			if (logger.isLoggable(JeusMessage_JNSServer._136_LEVEL)) {
				logger.log(JeusMessage_JNSServer._136_LEVEL, JeusMessage_JNSServer._136,
						name);
			}

			return v;
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._137_LEVEL)) {
				logger.log(JeusMessage_JNSServer._137_LEVEL, JeusMessage_JNSServer._137,
						name);
			}

			throw JNDIUtil.makeNamingException(e);
		}
	}

	/**
	 * Only logs; no schema is returned.
	 */
	public void handleGetSchema(String name) throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._138_LEVEL)) {
			logger.log(JeusMessage_JNSServer._138_LEVEL, JeusMessage_JNSServer._138);
		}
	}

	/**
	 * Subclasses decide how scope, filter and the caller type are used.
	 */
	public abstract void handleAddNamingListener(Integer listenerID, String name,
			Integer fromClient, Integer mScope, String filterExpr,
			Object[] filterArgs, SearchControls cons) throws NamingException;

	public abstract void handleRemoveNamingListener(Integer listenerID)
			throws NamingException;

	/**
	 * Logs without an isLoggable check, so it always reaches the logger.
	 */
	public void handleDefault() throws NamingException {
		logger.log(JeusMessage_JNSServer._243_LEVEL, JeusMessage_JNSServer._243,
				"[JNSServer]");
	}

	/**
	 * Sends a 301 message to other servers with an Environment copy whose directBind is false.
	 * Receivers therefore store a replicated copy, which handleUnbind will not spread again.
	 * Attributes go in slot 5 only when present.
	 */
	private void replicateBinding(String name, Object obj, Environment env,
			Attributes attrs) throws NamingException {
		Environment rebindEnv = new Environment(env.toInt());
		rebindEnv.setDirectBind(false);
		Message sm = new Message(301, rebindEnv, name, obj);

		if (logger.isLoggable(JeusMessage_JNSServer._175_LEVEL)) {
			logger.log(JeusMessage_JNSServer._175_LEVEL, JeusMessage_JNSServer._175, name);
		}

		if (attrs != null) {
			sm.put(5, attrs);
		}

		broadcastToServers(sm);

	}

	/**
	 * Builds a 301 message with a null Environment. Attributes go in slot 5 and modification items
	 * in slot 7, each only when non-null.
	 */
	protected void replicateBindingToClientsExceptSource(String name,
			Object obj, Attributes attrs, ModificationItem[] mods)
			throws NamingException {
		Message sm = new Message(301, null, name, obj);

		if (attrs != null) {
			sm.put(5, attrs);
		}

		if (mods != null) {
			sm.put(7, mods);
		}

		if (logger.isLoggable(JeusMessage_JNSServer._177_LEVEL)) {
			logger.log(JeusMessage_JNSServer._177_LEVEL, JeusMessage_JNSServer._177, name);
		}

		broadcastToClientsExceptSource(sm);
	}

	/**
	 * Sends a 302 message with the old and new names and an Environment copy marked as not
	 * directly bound.
	 */
	private void replaceBindingToServer(String oldName, String newName,
			Environment env) throws NamingException {
		Environment rebindEnv = new Environment(env.toInt());
		rebindEnv.setDirectBind(false);
		Message sm = new Message(302, rebindEnv, oldName, newName);

		if (logger.isLoggable(JeusMessage_JNSServer._153_LEVEL)) {
			logger.log(JeusMessage_JNSServer._153_LEVEL, JeusMessage_JNSServer._153,
					oldName, newName);
		}

		broadcastToServers(sm);
	}

	/**
	 * The 303 message carries the name as its first value and no Environment.
	 */
	private void dropBindingObjToServers(Object obj) throws NamingException {
		Message sm = new Message(303, null, obj, null);
		broadcastToServers(sm);
	}

	private void dropBindingObjToClientsExceptSource(Object obj)
			throws NamingException {
		Message sm = new Message(303, null, obj, null);
		broadcastToClientsExceptSource(sm);
	}

	/**
	 * Delegates to the JNSServer instance from getJNSServer(null) and logs after the call returns.
	 */
	protected void broadcastToServers(Message reqM) {
		JNSServer server = JNSServer.getJNSServer(null);

		server.broadcastToServers(reqM);

		if (logger.isLoggable(JeusMessage_JNSServer._95_LEVEL)) {
			logger.log(JeusMessage_JNSServer._95_LEVEL, JeusMessage_JNSServer._95);
		}
	}

	/**
	 * First applies the message to this process's local client DirService: 301 replicates the slot
	 * 0 name with the slot 1 object, while 302 and 303 drop the slot 0 name. For 302 that is the
	 * old name. Other codes skip this step. It then broadcasts to all clients and logs only when
	 * the broadcast reports success.
	 */
	protected void broadcastToClients(Message reqM) {
		JNDIClient client = JNDILocalClient.getInstance(null);

		switch (reqM.getCode()) {
		case 301:
			client.getDirService().replicate((String) reqM.get(0), reqM.get(1));
			break;
		case 302:
		case 303:
			client.getDirService().drop((String) reqM.get(0));
		}

		JNSServer server = JNSServer.getJNSServer(null);

		boolean result = server.broadcastToClients(null, reqM);

		if (result && logger.isLoggable(JeusMessage_JNSServer._96_LEVEL)) {
			logger.log(JeusMessage_JNSServer._96_LEVEL, JeusMessage_JNSServer._96);
		}
	}

	/**
	 * Unlike broadcastToClients, this leaves the local client's DirService unchanged and only asks
	 * JNSServer to broadcast.
	 */
	protected void broadcastToClientsExceptSource(Message reqM) {
		JNSServer server = JNSServer.getJNSServer(null);

		// source client is not decided
		boolean result = server.broadcastToClients(null, reqM);

		if (result && logger.isLoggable(JeusMessage_JNSServer._96_LEVEL)) {
			logger.log(JeusMessage_JNSServer._96_LEVEL, JeusMessage_JNSServer._96);
		}
	}

	

}
