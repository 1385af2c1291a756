/*
 * Gives client-side access to one remote naming server per node: a static factory keeps at most
 * one instance per NodeInfo in a shared table, and creates and starts each instance under a
 * per-node lock, optionally checking and updating a cluster fail list. Each naming operation
 * builds a Message from an operation code and numbered slots, sends it through the instance's
 * JNDIClientConnection, treats response code 401 as success, and otherwise throws an exception
 * built by DirService. Successful bind, rebind and lookup results may go into the DirService
 * cache, and rename drops the old name from it. close() and the static down methods remove
 * instances from both static maps, so a later getJNDIClient call builds a fresh one.
 */
package jeus.jndi.jns.local;

import java.rmi.Remote;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

import jeus.jndi.JNSContext;
import jeus.jndi.jns.common.ClusterManager;
import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.JNDIUtil;
import jeus.jndi.jns.common.JNSCode;
import jeus.jndi.jns.common.Message;
import jeus.jndi.jns.common.NameEnumerationImpl;
import jeus.jndi.jns.common.NamingServerException;
import jeus.jndi.jns.util.RMIStubWrapper;
import jeus.net.impl.NodeInfo;
import jeus.util.ErrorMsgManager;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JNDI;
import jeus.util.message.JeusMessage_JNDIRemoteClient;

/**
 * this connects to server System and maintains one TCP connection.
 */
public class JNDIRemoteClient extends AbstractJNDIClient {
	public static final int JNDI_PROTOCOL_VERSION = 1;

	/**
	 * table that holds JNDIRemoteClient instances
	 */
	private static final Map<NodeInfo, JNDIRemoteClient> jndiRemoteClientTable = new ConcurrentHashMap<NodeInfo, JNDIRemoteClient>();
	/**
	 * Holds one lock per node so that creating a client for one node is serialized without
	 * blocking creation for other nodes; close() removes the entry together with the client.
	 */
	private static final Map<NodeInfo, ReentrantLock> nodeInfoLockMap = new ConcurrentHashMap<NodeInfo, ReentrantLock>();
	/**
	 * JeusServerID of target server
	 */
	private NodeInfo serverID;
	/**
	 * JNDIClientConnection instance that will connect to remote.
	 */
	private JNDIClientConnection jndiClientConnection;

	/**
	 * cluster JNDI server connect timeout
	 */
	private int connectTimeout;
	/**
	 * cluster JNDI server socket read timeout
	 */
	private int socketReadTimeout;

	/**
	 * construct the JNDIRemoteClient
	 */
	private JNDIRemoteClient(NodeInfo nodeInfo, Hashtable jndiEnv) throws NamingServerException {
		assert nodeInfo != null;
		serverID = nodeInfo;
		// Caching starts enabled. It is turned off when the env key is "false" (in any letter
		// case), or else by the same-named system property; the property is read only when an env
		// table is given. With a null table both timeouts stay 0 and the default connection is
		// used.
		boolean enableCache = true;

		if (jndiEnv != null) {
			String value = (String) jndiEnv.get("jeus.jndi.enable.cache");
			if ("false".equalsIgnoreCase(value)) {
				enableCache = false;
			} else if ("false".equalsIgnoreCase(System.getProperty("jeus.jndi.enable.cache"))) {
				enableCache = false;
			}
			connectTimeout = getTimeout(jndiEnv, "jeus.jndi.jns.connecttimeout");
			socketReadTimeout = getTimeout(jndiEnv, "jeus.jndi.jns.connectionduration");

			// A connection object supplied under this env key is used as is; the default
			// connection is built only when none is supplied, after dirService exists, and it
			// receives this client, both timeouts and the server id.
			Object conn = jndiEnv.get("jeus.jndi.jns.localconnection.impl");
			if (conn != null) {
				jndiClientConnection = (JNDIClientConnection) conn;
			}
		}
		dirService = new DirService(this, enableCache);
		if (jndiClientConnection == null) {
			jndiClientConnection =
					new JNDIClientConnectionImpl(this, connectTimeout, socketReadTimeout, serverID);
		}
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._40_LEVEL)) {
			logger.log(JeusMessage_JNDIRemoteClient._40_LEVEL, JeusMessage_JNDIRemoteClient._40);
		}
	}

	/**
	 * get a timeout value from jns.Context
	 *
	 * @param key the key
	 * @return the timeout value
	 */
	private int getTimeout(Hashtable jndiEnv, String key) throws NamingServerException {
		// Looks in the env table first, then in the system property of the same key, and returns 0
		// when neither is set. For example, "3000" gives 3000, "-5" throws because it is negative,
		// and "abc" throws a message naming both the value and the key.
		String val = (String) jndiEnv.get(key);
		if (val == null) {
			val = System.getProperty(key);
			if (val == null) {
				return 0;
			}
		}
		try {
			int i = Integer.parseInt(val);
			if (i < 0) {
				throw new NamingServerException(key + " cannot be negative.");
			}
			return i;
		} catch (NumberFormatException nfe) {
			throw new NamingServerException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JNDI._531,
					new Object[]{val, key}));
		}
	}

	/**
	 * get JNDIRemoteClient instance from jndiRemoteClientTable  if jndiRemoteClientTable is empty  , new JNDIRemoteClient is created and returns the instance.
	 */
	public static JNDIClient getJNDIClient(NodeInfo nodeInfo, Hashtable table, boolean checkFailList)
			throws NamingServerException {
		// Fast path: an existing client is returned without taking any lock.
		JNDIRemoteClient jndiRemoteClient = jndiRemoteClientTable.get(nodeInfo);

		if (jndiRemoteClient == null) {
			// Checking the fail list before locking lets a caller fail at once for a server
			// already marked failed, instead of waiting for the lock.
			if (checkFailList && ClusterManager.isFailedServer(nodeInfo.getHost(), nodeInfo.getBasePort())) {
				throw new NamingServerException("The target JNDI Server [" + nodeInfo.getHost() + ":"
						+ nodeInfo.getBasePort() + "] is in the fail list");
			}

			ReentrantLock lock;
			// Get-then-put on the lock map is done under its monitor so that two threads racing
			// for the same node end up sharing one ReentrantLock.
			synchronized (nodeInfoLockMap) {
				lock = nodeInfoLockMap.get(nodeInfo);
				if (lock == null) {
					lock = new ReentrantLock();
					nodeInfoLockMap.put(nodeInfo, lock);
				}
			}

			try {
				// An interrupt while waiting becomes a NamingServerException; it is thrown before
				// the try block below, so it does not add the node to the fail list.
				lock.lockInterruptibly();
			} catch (InterruptedException ie) {
				throw new NamingServerException("the current thread is interrupted", ie);
			}
			try {
				// Checked again under the lock, because another thread may have created and
				// registered the client while this one was waiting.
				jndiRemoteClient = jndiRemoteClientTable.get(nodeInfo);
				if (jndiRemoteClient == null) {
					// The fail list is checked again, since a thread that held the lock before
					// this one may have failed and added the node.
					if (checkFailList && ClusterManager.isFailedServer(nodeInfo.getHost(), nodeInfo.getBasePort())) {
						throw new NamingServerException("The target JNDI Server [" + nodeInfo.getHost() + ":"
								+ nodeInfo.getBasePort() + "] is in the fail list");
					}
					// The client is registered only after startup() succeeds, so a client whose
					// connection could not be opened never enters the table.
					jndiRemoteClient = new JNDIRemoteClient(nodeInfo, table);
					jndiRemoteClient.startup();
					jndiRemoteClientTable.put(nodeInfo, jndiRemoteClient);
					if (logger.isLoggable(JeusMessage_JNDIRemoteClient._146_LEVEL)) {
						logger.log(JeusMessage_JNDIRemoteClient._146_LEVEL, JeusMessage_JNDIRemoteClient._146, nodeInfo);
					}
				}
			} catch (NamingServerException ne) {
				// Every NamingServerException from this block, including the fail-list rejection,
				// a bad timeout value and a failed connection, marks the node as failed when
				// checkFailList is true.
				if (checkFailList) {
					ClusterManager.addFailList(nodeInfo.getHost(), nodeInfo.getBasePort());
				}
				throw ne;
			} finally {
				lock.unlock();
			}
		}
		return jndiRemoteClient;
	}

	/**
	 * start up method
	 */
	protected void startup() throws NamingServerException {
		// The flag is set before the connection is opened so that close() in the catch block sees
		// it as true and does the full cleanup: closing the connection, destroying dirService and
		// removing table entries.
		running.set(true);
		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._4_LEVEL)) {
			logger.log(JeusMessage_JNDIRemoteClient._4_LEVEL, JeusMessage_JNDIRemoteClient._4, serverID);
		}

		try {
			jndiClientConnection.openConnection();
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._5_LEVEL)) {
				logger.log(JeusMessage_JNDIRemoteClient._5_LEVEL, JeusMessage_JNDIRemoteClient._5, this,
						jndiClientConnection);
			}
		} catch (Exception e) {
			close();
			throw new NamingServerException(JeusMessageBundles.getMessage(JeusMessage_JNDIRemoteClient._18), e);
		}
	}

	/**
	 * Every request method below funnels through here, so each operation is one synchronous round
	 * trip on this client's connection.
	 */
	public Message requestMessage(Message req) throws NamingException {
		return jndiClientConnection.sendMessage(req);
	}

	/**
	 * bind() including bind information a TCP packet to a server .
	 */
	@Override
	public void requestBind(String name, Object obj, Environment env, Attributes attrs)
			throws NamingException {
		// The caller's original object is kept so that the cache holds it, while a Remote object
		// travels to the server wrapped in RMIStubWrapper.
		Object tempObj = obj;
		if (obj instanceof Remote) {
			try {
				obj = new RMIStubWrapper(obj);
			} catch (Exception e) {
				throw JNDIUtil.makeNamingException(e);
			}
		}

		// Slot 0 carries the name and slot 1 the object; the attributes go in slot 5 only when
		// present. The bind environment travels with the request.
		Message req = new Message(201, env);
		req.put(0, name);
		req.put(1, obj);
		if (attrs != null) {
			req.put(5, attrs);
		}

		Message res = requestMessage(req);
		// On success the original object is cached under the name only when the supplied
		// environment allows caching.
		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._85_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._85_LEVEL, "DirService", "bind",
						JeusMessage_JNDIRemoteClient._85);
			}
			if (env.getCache()) {
				dirService.addCache(name, tempObj, env);
			}
			return;
		}

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._86_LEVEL)) {
			logger.logp(JeusMessage_JNDIRemoteClient._86_LEVEL, "DirService", "bind", JeusMessage_JNDIRemoteClient._86);
		}
		// Any other response code becomes an exception that DirService builds from the response,
		// the operation name and the bound name.
		throw dirService.wrapClientException(res, JNSCode.getString(201), name, null);
	}

	/**
	 * lookup() connection to a server.
	 */
	@Override
	public Object requestLookup(String name) throws NamingException {
		return requestLookup(name, false);
	}

	@Override
	public Object requestLookup(String name, boolean overrideNotToCache) throws NamingException {
		// Lookup sends no environment; the environment comes back in the response and decides
		// whether the result is cached.
		Message req = new Message(204, null);
		req.put(0, name);
		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._112_LEVEL)) {
				logger.log(JeusMessage_JNDIRemoteClient._112_LEVEL, JeusMessage_JNDIRemoteClient._112);
			}
			Object obj = res.get(0);
			Environment env = res.getEnvironment();
			// All three conditions must hold: the DirService lookup cache is in use, the server's
			// environment allows caching, and the caller did not ask to skip caching.
			boolean cacheObject =
					dirService.isUseCacheForLookupObject()
							&& env.getCache() && !overrideNotToCache;
			if (cacheObject) {
				// When the result is a LinkRef, the link itself is cached under the looked-up name
				// before the link is followed.
				dirService.addCache(name, obj, env);
			}
			if (obj instanceof LinkRef) {
				LinkRef linkRef = (LinkRef) obj;
				String url = linkRef.getLinkName();
				// CORBA URLs and java:app, java:module and java:comp names are resolved through a
				// new InitialContext built on the current thread's context environment, and that
				// result is returned without being cached here.
				if (url.startsWith("corbaname:") || url.startsWith("corbaloc:")) {
					InitialContext ctx =
							new InitialContext((Hashtable) JNSContext.currentContextEnvironment.get());
					return ctx.lookup(url);
				} else if (url.startsWith("java:app") || url.startsWith("java:module")
						|| url.startsWith("java:comp")) {
					InitialContext ctx =
							new InitialContext((Hashtable) JNSContext.currentContextEnvironment.get());
					return ctx.lookup(url);
				} else {
					// For any other link, slot 1 of the same response carries the target object;
					// it replaces the return value and is cached under the link name.
					obj = res.get(1);
					if (cacheObject) {
						dirService.addCache(url, obj, env);
					}
				}
			}
			return obj;
		}

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._113_LEVEL)) {
			logger.logp(JeusMessage_JNDIRemoteClient._113_LEVEL, "DirService", "lookup",
					JeusMessage_JNDIRemoteClient._113);
		}
		throw dirService.wrapClientException(res, JNSCode.getString(204), name, null);
	}

	/**
	 * rebind() connection to a server.
	 */
	@Override
	public void requestRebind(String name, Object obj, Environment env, Attributes attrs)
			throws NamingException {
		// Works like requestBind but with the rebind code 202: the Remote object is wrapped for
		// transport, and the caller's original object is what gets cached.
		Object tempObj = obj;
		if (obj instanceof Remote) {
			try {
				obj = new RMIStubWrapper(obj);
			} catch (Exception e) {
				throw JNDIUtil.makeNamingException(e);
			}
		}

		Message req = new Message(202, env);
		req.put(0, name);
		req.put(1, obj);
		if (attrs != null) {
			req.put(5, attrs);
		}

		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._90_LEVEL)) {
				logger.log(JeusMessage_JNDIRemoteClient._90_LEVEL, JeusMessage_JNDIRemoteClient._90,
						new Object[]{name, obj});
			}
			if (env.getCache()) {
				dirService.addCache(name, tempObj, env);
			}
			return;
		}

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._91_LEVEL)) {
			logger.log(JeusMessage_JNDIRemoteClient._91_LEVEL, "DirService", new Object[]{name, obj});
		}
		throw dirService.wrapClientException(res, JNSCode.getString(202), name, null);
	}

	/**
	 * rename() connection to a server.
	 */
	@Override
	public void requestRename(String oldName, String newName, Environment env)
			throws NamingException {
		// Slot 0 carries the old name and slot 1 the new one.
		Message req = new Message(206, env);
		req.put(0, oldName);
		req.put(1, newName);
		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._100_LEVEL)) {
				logger.log(JeusMessage_JNDIRemoteClient._100_LEVEL, JeusMessage_JNDIRemoteClient._100,
						new Object[]{oldName, newName});
			}
			// Only the old name is dropped from the cache; nothing is cached under the new name
			// here.
			dirService.drop(oldName);
			return;
		}

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._101_LEVEL)) {
			logger.log(JeusMessage_JNDIRemoteClient._101_LEVEL, JeusMessage_JNDIRemoteClient._101,
					new Object[]{oldName, newName});
		}
		// Both names are passed so that the failure message can mention the source and the target
		// of the rename.
		throw dirService.wrapClientException(res, JNSCode.getString(206), oldName,
				newName);
	}

	/**
	 * unbind() a  mapping  information .
	 */
	@Override
	public void requestUnbind(String name, Environment env) throws NamingException {
		// Success only logs; the cache is not changed here.
		Message req = new Message(203, env);
		req.put(0, name);
		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._95_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._95_LEVEL, "DirService", "unbind",
						JeusMessage_JNDIRemoteClient._95, name);
			}
		} else {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._96_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._96_LEVEL, "DirService", "unbind",
						JeusMessage_JNDIRemoteClient._96, name);
			}
			throw dirService.wrapClientException(res, JNSCode.getString(203), name,
					null);
		}
	}

	/**
	 * list() JNS
	 */
	@Override
	public NameEnumerationImpl requestList(String name, Map<String, Environment> envCache, Map<String, Object> bindingCache
	) throws NamingException {
		// List sends only the name, with no environment.
		Message req = new Message(205, null);
		req.put(0, name);

		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._103_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._103_LEVEL, "DirService", "list",
						JeusMessage_JNDIRemoteClient._103, name);
			}
			Object obj = res.get(0);
			// The enumeration is rebuilt from the list carried in the response. Any other slot-0
			// value, including null, makes this method return null instead of an enumeration.
			if (obj instanceof NameEnumerationImpl) {
				NameEnumerationImpl enumeration = (NameEnumerationImpl) obj;
				List list = enumeration.getList();
				return new NameEnumerationImpl(list, true);
			} else {
				return null;
			}
		}

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._104_LEVEL)) {
			logger.log(JeusMessage_JNDIRemoteClient._104_LEVEL, JeusMessage_JNDIRemoteClient._104, name);
		}
		throw dirService.wrapClientException(res, JNSCode.getString(205), name, null);
	}

	/**
	 * Search() attributes that matches  packet and returns the result.
	 */
	@Override
	public List requestSearch(String name, Attributes attrs, String[] attrIds)
			throws NamingException {
		// The attribute-matching search uses slot 5 for the attributes and slot 6 for the
		// requested ids; both are put even when null.
		Message req = new Message(210, null);
		req.put(0, name);
		req.put(5, attrs);
		req.put(6, attrIds);
		Message res = requestMessage(req);

		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._121_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._121_LEVEL, "DirService", "search",
						JeusMessage_JNDIRemoteClient._121);
			}
			// The result in slot 0 is cast unchecked to List and may be null if the server sent
			// none.
			return (List) res.get(0);
		}

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._122_LEVEL)) {
			logger.logp(JeusMessage_JNDIRemoteClient._122_LEVEL, "DirService", "search",
					JeusMessage_JNDIRemoteClient._122);
		}
		throw dirService.wrapClientException(res, JNSCode.getString(210), name, null);
	}

	/**
	 * Search() result java.util.List. attributes that matches the condition .
	 */
	@Override
	public List requestSearch(String name, String filterExpr, Object[] filterArgs, SearchControls cons)
			throws NamingException {

		// The filter search shares code 210 with the attribute search but uses different slots: 11
		// for the filter, 12 for its arguments and 8 for the search controls.
		Message req = new Message(210, null);
		req.put(0, name);
		req.put(11, filterExpr);
		req.put(12, filterArgs);
		req.put(8, cons);

		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._124_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._124_LEVEL, "DirService", "search",
						JeusMessage_JNDIRemoteClient._124);
			}
			return (List) res.get(0);
		}

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._125_LEVEL)) {
			logger.logp(JeusMessage_JNDIRemoteClient._125_LEVEL, "DirService", "search",
					JeusMessage_JNDIRemoteClient._125);
		}
		throw dirService.wrapClientException(res, JNSCode.getString(210), name, null);
	}

	/**
	 * adds NamingListener to the Listener list that listens to JNSEvent and calls function when JNSEVENT occurs.
	 */
	@Override
	public void requestAddNamingListener(Integer listenerID, String name, int type, int scope)
			throws NamingException {
		// Slot 9 carries the listener id, slot 10 the event type and slot 13 the scope.
		Message req = new Message(213, null);
		req.put(0, name);
		req.put(9, listenerID);
		req.put(10, type);
		req.put(13, scope);
		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			return;
		}

		throw dirService
				.wrapClientException(res, JNSCode.getString(213), name, null);
	}

	/**
	 * adds NamingListener to the Listener list that listens to JNSEvent and calls function when JNSEVENT occurs.
	 */
	@Override
	public void requestAddNamingListener(Integer listenerID, String name, String filterExpr, Object[] filterArgs, SearchControls cons)
			throws NamingException {
		Message req = new Message(213, null);
		req.put(0, name);
		req.put(9, listenerID);
		req.put(11, filterExpr);
		// The filter-argument slot is left out entirely when there are no arguments.
		if (filterArgs != null) {
			req.put(12, filterArgs);
		}
		req.put(8, cons);

		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			return;
		}

		throw dirService
				.wrapClientException(res, JNSCode.getString(213), name, null);
	}

	/**
	 * removes a listenerKey and its associated NamingListener from the Listener list.
	 */
	@Override
	public void requestRemoveNamingListener(Integer listenerID, NamingListener listener) throws NamingException {
		// Only the listener id is sent; the listener object is used only to name the failure in
		// the exception.
		Message req = new Message(214, null);
		req.put(9, listenerID);
		Message res = requestMessage(req);

		if (res.getCode() == 401) {
			return;
		}

		throw dirService.wrapClientException(res, JNSCode.getString(214),
				listener.toString(), null);
	}


	/**
	 * return attributes of the attrIds argument. corresponds to  packet and returns attributes.
	 */
	@Override
	public Attributes requestGetAttributes(String name, String[] attrIds) throws NamingException {
		// Slot 6 carries the requested attribute ids; a null array is put as is.
		Message req = new Message(208, null);
		req.put(0, name);
		req.put(6, attrIds);

		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._115_LEVEL)) {
				logger.log(JeusMessage_JNDIRemoteClient._115_LEVEL, JeusMessage_JNDIRemoteClient._115);
			}
			Attributes ret = (Attributes) res.get(0);
			// A success response without attributes yields an empty BasicAttributes, so callers
			// never get null on success.
			if (ret == null) {
				ret = new BasicAttributes();
			}
			return ret;
		}

		if (logger.isLoggable(JeusMessage_JNDIRemoteClient._116_LEVEL)) {
			logger.log(JeusMessage_JNDIRemoteClient._116_LEVEL, JeusMessage_JNDIRemoteClient._116);
		}
		throw dirService.wrapClientException(res, JNSCode.getString(208), name, null);

	}

	/**
	 * getSchema() connection to a server.
	 */
	@Override
	public DirContext requestGetSchema(String name) throws NamingException {
		// The schema comes back in slot 0 and is cast to DirContext.
		Message req = new Message(211, null);
		req.put(0, name);
		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._127_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._127_LEVEL, "DirService", "getSchema",
						JeusMessage_JNDIRemoteClient._127, name);
			}
			return (DirContext) res.get(0);
		} else {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._128_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._128_LEVEL, "DirService", "getSchema",
						JeusMessage_JNDIRemoteClient._128, name);
			}
			throw dirService.wrapClientException(res, JNSCode.getString(211), name,
					null);
		}
	}

	@Override
	public DirContext requestGetSchemaClassDefinition(String name) throws NamingException {
		// Works like requestGetSchema but with code 212; the class-definition context is read from
		// slot 0.
		Message req = new Message(212, null);
		req.put(0, name);
		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._130_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._130_LEVEL, "DirService", "getSchemaClassDefinition",
						JeusMessage_JNDIRemoteClient._130);
			}
			return (DirContext) res.get(0);
		} else {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._131_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._131_LEVEL, "DirService", "getSchemaClassDefinition",
						JeusMessage_JNDIRemoteClient._131);
			}
			throw dirService.wrapClientException(res,
					JNSCode.getString(212), name, null);
		}
	}

	/**
	 * modify attributes in the directory.
	 */
	@Override
	public void requestModifyAttributes(String name, ModificationItem[] modificationItems)
			throws NamingException {
		// Slot 7 carries the modification items; success returns without touching the cache.
		Message req = new Message(209, null);
		req.put(0, name);
		req.put(7, modificationItems);
		Message res = requestMessage(req);
		if (res.getCode() == 401) {
			return;
		} else {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._118_LEVEL)) {
				logger.logp(JeusMessage_JNDIRemoteClient._118_LEVEL, "DirService", "modifyAttributes",
						JeusMessage_JNDIRemoteClient._118);
			}
			throw dirService.wrapClientException(res,
					JNSCode.getString(209), name, null);
		}
	}

	/**
	 * authorize
	 */
	@Override
	public void requestClientAuthrorize(String name, byte[] subjectbytes, String[] strings)
			throws NamingException {
		Message msg;
		try {
			// Building the message and sending it share one try block. Any failure, including a
			// NamingException from the connection, is rewrapped as a plain NamingException that
			// carries the original text and root cause, so only a non-401 reply reaches
			// wrapClientException.
			msg = new Message(207, null, subjectbytes, strings);
			msg = requestMessage(msg);
		} catch (Exception e) {
			NamingException namingException = new NamingException(e.toString());
			namingException.setRootCause(e);
			throw namingException;
		}
		if (msg.getCode() == 401) {
			return;
		}
		throw dirService.wrapClientException(msg, JNSCode.getString(207), name, null);
	}

	public static void down() {
		// A snapshot array is iterated because each close() removes its client from the table
		// during the loop.
		JNDIRemoteClient[] jndiRemoteClients =
				jndiRemoteClientTable.values().toArray(new JNDIRemoteClient[0]);
		for (JNDIRemoteClient jndiRemoteClient : jndiRemoteClients) {
			if (logger.isLoggable(JeusMessage_JNDI._74_LEVEL)) {
				logger.log(JeusMessage_JNDI._74_LEVEL, JeusMessage_JNDI._74,
						new Object[]{"All JNSLocal down has been requested."});
			}
			jndiRemoteClient.close();
		}
	}

	public static synchronized void down(String serverName) {
		// The NodeInfo is rebuilt from the address with "JNSServer" and 0, and it must equal the
		// key the client was registered under; if it does not, remove finds nothing and only the
		// not-found message is logged.
		final HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(serverName);
		final String url = hostInfo.getHostname();
		final int baseport = hostInfo.getPort();
		NodeInfo nodeInfo = new NodeInfo(url, baseport, "JNSServer", 0);
		JNDIRemoteClient jndiRemoteClient = jndiRemoteClientTable.remove(nodeInfo);
		if (jndiRemoteClient != null) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._7_LEVEL)) {
				logger.log(JeusMessage_JNDIRemoteClient._7_LEVEL, JeusMessage_JNDIRemoteClient._7, url);
			}
			if (logger.isLoggable(JeusMessage_JNDI._74_LEVEL)) {
				logger.log(JeusMessage_JNDI._74_LEVEL, JeusMessage_JNDI._74,
						new Object[]{"JNSLocal down has been requested."});
			}
			// The client is already out of the table, so the remove inside close() finds nothing
			// more; close() still closes the connection and drops the node's lock.
			jndiRemoteClient.close();
		} else {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._8_LEVEL)) {
				logger.log(JeusMessage_JNDIRemoteClient._8_LEVEL, JeusMessage_JNDIRemoteClient._8, url);
			}
		}
	}

	/**
	 * closes the connection of this JNDIRemoteClient and removes it from the table
	 */
	@Override
	public synchronized void close() {
		// compareAndSet lets only the first call after startup perform the shutdown; repeated or
		// concurrent calls then do nothing.
		if (running.compareAndSet(true, false)) {
			if (logger.isLoggable(JeusMessage_JNDIRemoteClient._9_LEVEL)) {
				logger.log(JeusMessage_JNDIRemoteClient._9_LEVEL, JeusMessage_JNDIRemoteClient._9, serverID);
			}

			try {
				jndiClientConnection.closeConnection();
				if (logger.isLoggable(JeusMessage_JNDIRemoteClient._10_LEVEL)) {
					logger.log(JeusMessage_JNDIRemoteClient._10_LEVEL, JeusMessage_JNDIRemoteClient._10, this,
							jndiClientConnection);
				}
				dirService.destroy();
			} catch (Exception e) {
				logger.log(JeusMessage_JNDIRemoteClient._11_LEVEL, JeusMessage_JNDIRemoteClient._11, e);
			} finally {
				// Both map entries are removed in finally, even when closing the connection or
				// destroying dirService threw, so the next getJNDIClient call for this node builds
				// a new client with a new lock.
				jndiRemoteClientTable.remove(serverID);
				nodeInfoLockMap.remove(serverID);
				if (logger.isLoggable(JeusMessage_JNDIRemoteClient._12_LEVEL)) {
					logger.log(JeusMessage_JNDIRemoteClient._12_LEVEL, JeusMessage_JNDIRemoteClient._12, serverID);
				}
			}
		}
	}

	/**
	 * determine JNDIRemote is running  if running , returns true. and if  FALSE, returns false.
	 */
	@Override
	public boolean isRunning() {
		return super.isRunning() && jndiClientConnection.isConnectionClosed();
	}

	public static JeusLogger getLogger() {
		return logger;
	}
}
