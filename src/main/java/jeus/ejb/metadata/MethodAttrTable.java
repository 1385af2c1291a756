package jeus.ejb.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jeus.ejb.MethodInterfaceType;

/**
 * A method attribute (transaction attribute, lock, access timeout, asynchronous mode) per method.
 * An entry names a method by name (null for every method) and parameter types (null for every
 * overload), and may be limited to one method-intf and to one business interface. A lookup takes
 * the most specific matching entry: parameters over name over every method, then a given
 * method-intf, then a given interface. Without a match it gives the table's default.
 */
public class MethodAttrTable<T> {
	private static class Entry<T> {
		final String name;
		final Class[] params;
		final MethodInterfaceType intf;
		final Class iface;
		final T value;

		Entry(String name, Class[] params, MethodInterfaceType intf, Class iface, T value) {
			this.name = name;
			this.params = params;
			this.intf = intf;
			this.iface = iface;
			this.value = value;
		}

		boolean sameKey(String name, Class[] params, MethodInterfaceType intf) {
			return (this.name == null ? name == null : this.name.equals(name)) && Arrays.equals(this.params, params)
					&& this.intf == intf;
		}

		/**
		 * -1 when the entry does not apply to the call.
		 */
		int score(Method m, MethodInterfaceType callIntf, Class invoked) {
			if ((name != null && !name.equals(m.getName())) || (intf != null && intf != callIntf)
					|| (iface != null && iface != invoked)
					|| (params != null && !Arrays.equals(params, m.getParameterTypes()))) {
				return -1;
			}
			int level = name == null ? 0 : (params == null ? 1 : 2);
			return level * 4 + (intf != null ? 2 : 0) + (iface != null ? 1 : 0);
		}
	}

	private final T defaultValue;
	private final List<Entry<T>> entries = new ArrayList<Entry<T>>();

	public MethodAttrTable(T defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void set(String name, Class[] params, MethodInterfaceType intf, T value) {
		set(name, params, intf, null, value);
	}

	/**
	 * Replaces an entry with the same name, parameters, method-intf and interface.
	 */
	public synchronized void set(String name, Class[] params, MethodInterfaceType intf, Class iface, T value) {
		Iterator<Entry<T>> it = entries.iterator();
		while (it.hasNext()) {
			Entry<T> e = it.next();
			if (e.sameKey(name, params, intf) && e.iface == iface) {
				it.remove();
			}
		}
		entries.add(new Entry<T>(name, params, intf, iface, value));
	}

	/**
	 * Removes the entries with this name, parameters and method-intf, for any interface.
	 */
	public synchronized void remove(String name, Class[] params, MethodInterfaceType intf) {
		Iterator<Entry<T>> it = entries.iterator();
		while (it.hasNext()) {
			if (it.next().sameKey(name, params, intf)) {
				it.remove();
			}
		}
	}

	public T get(Method m, MethodInterfaceType intf) {
		return get(m, intf, null);
	}

	public synchronized T get(Method m, MethodInterfaceType intf, Class invokedInterface) {
		Entry<T> best = null;
		int bestScore = -1;
		for (Entry<T> e : entries) {
			int score = e.score(m, intf, invokedInterface);
			if (score > bestScore) {
				best = e;
				bestScore = score;
			}
		}
		return best == null ? defaultValue : best.value;
	}
}
