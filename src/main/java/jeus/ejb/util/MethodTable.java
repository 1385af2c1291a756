package jeus.ejb.util;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Values per method, keyed by a method identifier: "*" for every method, the name for every
 * overload of it, or the name with its parameter types, for example "put(java.lang.String,int)".
 * A lookup by method takes the most specific entry.
 */
public class MethodTable {
	private static final String ALL = "*";

	private final Map<String, Object> table = new LinkedHashMap<String, Object>();

	/**
	 * A null name stands for every method, null params for every overload of the name.
	 */
	public static String getIdentifier(String name, Class[] params) {
		if (name == null) {
			return ALL;
		}
		if (params == null) {
			return name;
		}
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(params[i].getName());
		}
		return sb.append(')').toString();
	}

	public synchronized void add(String name, Class[] params, Object value) {
		table.put(getIdentifier(name, params), value);
	}

	public synchronized void add(String methodIdentifier, Object value) {
		table.put(methodIdentifier, value);
	}

	/**
	 * Removes the entries of every overload of the name, the name-wide one included.
	 */
	public synchronized void remove(String name) {
		Iterator<String> it = table.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (key.equals(name) || key.startsWith(name + "(")) {
				it.remove();
			}
		}
	}

	public synchronized void remove(String name, Class[] params) {
		table.remove(getIdentifier(name, params));
	}

	public synchronized void clear() {
		table.clear();
	}

	public synchronized Set keySet() {
		return new LinkedHashSet<String>(table.keySet());
	}

	public synchronized Object getValue(String methodIdentifier) {
		return table.get(methodIdentifier);
	}

	/**
	 * The value of the exact signature, else of the name, else of "*", else null.
	 */
	public synchronized Object getValue(Method m) {
		String exact = getIdentifier(m.getName(), m.getParameterTypes());
		if (table.containsKey(exact)) {
			return table.get(exact);
		}
		if (table.containsKey(m.getName())) {
			return table.get(m.getName());
		}
		return table.get(ALL);
	}
}
