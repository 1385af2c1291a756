/*
 * Declares a Map that also offers removeEldestValue and recover operations.
 */
package jeus.util;

import java.util.Map;

public interface RefinedHashMap<K,V> extends Map<K,V>{
	public V removeEldestValue();
	public V recover(K key, V value);
}
