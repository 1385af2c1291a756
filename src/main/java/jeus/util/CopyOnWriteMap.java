/*
 * Implements a ConcurrentMap whose reads go straight to a volatile HashMap snapshot without
 * locking. Every mutating call takes one ReentrantLock and builds a new HashMap: a copy with the
 * change applied, or an empty one for clear. It then publishes the new map by reassigning the
 * field. Readers therefore never see a half-applied change, but each write costs a full copy. The
 * keySet, values and entrySet views are read-only wrappers over the snapshot current at call time,
 * so they never reflect later writes.
 */
package jeus.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public class CopyOnWriteMap<K, V> implements ConcurrentMap<K, V> {

	/**
	 * A map assigned here is never mutated afterwards. Writers only swap the reference, and
	 * volatile makes the new map visible to readers without locking.
	 */
	private volatile HashMap<K, V> baseMap;

	/** Lock used for all mutative operations */
	final transient ReentrantLock lock = new ReentrantLock();

	public CopyOnWriteMap(int initialCapacity, float loadFactor) {
		baseMap = new HashMap<K, V>(initialCapacity, loadFactor);
	}

	public CopyOnWriteMap(int initialCapacity) {
		baseMap = new HashMap<K, V>(initialCapacity);
	}

	public CopyOnWriteMap() {
		baseMap = new HashMap<K, V>();
	}

	@Override
	public V put(K key, V value) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Copy, mutate, then publish: the assignment must come last, or readers could see the
			// map mid-update.
			HashMap<K, V> newMap = new HashMap<K, V>(baseMap);
			V v = newMap.put(key, value);
			baseMap = newMap;
			return v;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Each read call sees one snapshot, so separate calls such as containsKey then get may see
	 * different maps.
	 */
	public int size() {
		return baseMap.size();
	}

	public boolean isEmpty() {
		return baseMap.isEmpty();
	}

	public boolean containsKey(Object key) {
		return baseMap.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return baseMap.containsValue(value);
	}

	public V get(Object key) {
		return baseMap.get(key);
	}

	public V remove(Object key) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			HashMap<K, V> newMap = new HashMap<K, V>(baseMap);
			V v = newMap.remove(key);
			baseMap = newMap;
			return v;
		} finally {
			lock.unlock();
		}
	}

	public void putAll(Map<? extends K, ? extends V> m) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			HashMap<K, V> newMap = new HashMap<K, V>(baseMap);
			newMap.putAll(m);
			baseMap = newMap;
		} finally {
			lock.unlock();
		}
	}

	public void clear() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// No copy is needed here; readers still holding the old snapshot keep its contents.
			baseMap = new HashMap<K, V>();
		} finally {
			lock.unlock();
		}
	}

	public Set<K> keySet() {
		// Wrapping makes the view read-only. Because it wraps the old map, it is a fixed snapshot.
		return Collections.unmodifiableMap(baseMap).keySet();
	}

	public Collection<V> values() {
		return Collections.unmodifiableMap(baseMap).values();
	}

	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(baseMap).entrySet();
	}

	public V putIfAbsent(K key, V value) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Check and insert happen under the same lock, so two concurrent calls for one key
			// cannot both insert. On the insert path put returns null, since the key was absent.
			if (baseMap.containsKey(key)) {
				return baseMap.get(key);
			} else {
				HashMap<K, V> newMap = new HashMap<K, V>(baseMap);
				V v = newMap.put(key, value);
				baseMap = newMap;
				return v;
			}
		} finally {
			lock.unlock();
		}
	}

	public boolean remove(Object key, Object value) {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			if (!baseMap.containsKey(key)) {
				return false;
			} else {
				V old = baseMap.get(key);
				// A null value matches only a key that is present with a null mapping, because
				// containsKey was checked first.
				if (value == null) {
					if (old != null) {
						return false;
					}
				} else {
					if (!value.equals(old)) {
						return false;
					}
				}
				HashMap<K, V> newMap = new HashMap<K, V>(baseMap);
				newMap.remove(key);
				baseMap = newMap;
				return true;
			}
		} finally {
			lock.unlock();
		}
	}

	public boolean replace(K key, V oldValue, V newValue) {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			if (!baseMap.containsKey(key)) {
				return false;
			} else {
				V old = baseMap.get(key);
				// The same null rule applies: a null oldValue matches only a present key mapped to
				// null.
				if (oldValue == null) {
					if (old != null) {
						return false;
					}
				} else {
					if (!oldValue.equals(old)) {
						return false;
					}
				}
				HashMap<K, V> newMap = new HashMap<K, V>(baseMap);
				newMap.put(key, newValue);
				baseMap = newMap;
				return true;
			}
		} finally {
			lock.unlock();
		}
	}

	public V replace(K key, V value) {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// An absent key returns null without copying. A present key mapped to null also
			// returns null, so callers cannot tell the two cases apart.
			if (!baseMap.containsKey(key)) {
				return null;
			} else {
				HashMap<K, V> newMap = new HashMap<K, V>(baseMap);
				V v = newMap.put(key, value);
				baseMap = newMap;
				return v;
			}
		} finally {
			lock.unlock();
		}
	}
}
