package jeus.jndi.jns.local;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.event.NamingListener;

import jeus.jndi.jns.common.Environment;
import jeus.util.logging.JeusLogger;

/**
 * State of a client's directory: the cache of objects looked up through this client, the
 * bindings kept only in this process (shared by every client of the process) and the client's
 * naming listeners by id.
 */
public class Service {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jndi");

	protected static final Table<Object> localBindingRepository = new Table<Object>();
	protected static final Map<String, Environment> localEnvRepository = new ConcurrentHashMap<String, Environment>();

	/**
	 * Null once the service is destroyed.
	 */
	protected Table<Object> bindingCache = new Table<Object>();
	protected Table<Environment> envCache = new Table<Environment>();

	protected final Map<Integer, NamingListener> listenerTable = new Hashtable<Integer, NamingListener>();
	protected final Map<NamingListener, Integer> listenerReverseTable = new Hashtable<NamingListener, Integer>();
	private final AtomicInteger listenerID = new AtomicInteger();

	protected final JNDIClient jndiClient;

	public Service(JNDIClient jndiClient) {
		this.jndiClient = jndiClient;
	}

	/**
	 * The name as the tables keep it: no leading, trailing or doubled slashes.
	 */
	public String getKey(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (String part : name.split("/")) {
			if (part.length() > 0) sb.append(sb.length() > 0 ? "/" : "").append(part);
		}
		return sb.toString();
	}

	public void addCache(String name, Object obj, Environment env) {
		Table<Object> cache = bindingCache;
		if (cache == null || obj == null) return;
		cache.put(name, obj);
		if (env != null) envCache.put(name, env);
	}

	public Object removeCache(String name) {
		Table<Object> cache = bindingCache;
		if (cache == null) return null;
		envCache.remove(name);
		return cache.remove(name);
	}

	/**
	 * Removes the cached object only if it is obj.
	 */
	public Object removeCache(String name, Object obj) {
		Table<Object> cache = bindingCache;
		if (cache == null || obj == null || !cache.getDataMap().remove(name, obj)) return null;
		envCache.remove(name);
		return obj;
	}

	protected void addRepository(String name, Object obj, Environment env) {
		localBindingRepository.put(name, obj);
		localEnvRepository.put(name, env);
	}

	protected Object removeRepository(String name) {
		localEnvRepository.remove(name);
		return localBindingRepository.remove(name);
	}

	protected Integer getNextListenerID() {
		return listenerID.incrementAndGet();
	}

	protected boolean isRunningJNDIClient() {
		return jndiClient.isRunning();
	}

	public Map<String, Object> getLocalBindingRepository() {
		return localBindingRepository.getDataMap();
	}

	public Map<String, Environment> getLocalEnvironmentRepository() {
		return localEnvRepository;
	}

	/**
	 * Drops the cache and the listeners; the service is down afterwards.
	 */
	public void destroy() {
		bindingCache = null;
		envCache = null;
		listenerTable.clear();
		listenerReverseTable.clear();
	}

	/**
	 * Drops the bindings kept in this process.
	 */
	public static void clearLocalBindings() {
		localBindingRepository.getDataMap().clear();
		localEnvRepository.clear();
	}

	/**
	 * A name table. putIfAbsent returns the value the table holds afterwards; removeStartWith
	 * removes a name and every name below it.
	 */
	protected static class Table<V> {
		private final ConcurrentHashMap<String, V> map = new ConcurrentHashMap<String, V>();

		public boolean containsKey(String name) {
			return map.containsKey(name);
		}

		public V get(String name) {
			return map.get(name);
		}

		public void put(String name, V value) {
			map.put(name, value);
		}

		public V putIfAbsent(String name, V value) {
			if (value == null) return null;
			V old = map.putIfAbsent(name, value);
			return old == null ? value : old;
		}

		public V remove(String name) {
			return map.remove(name);
		}

		public void removeStartWith(String name) {
			for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				if (name.length() == 0 || key.equals(name) || key.startsWith(name + "/")) it.remove();
			}
		}

		public Map<String, V> getDataMap() {
			return map;
		}
	}
}
