package jeus.ejb.util;

import java.util.LinkedList;

/**
 * A stack per thread; the last element is the top.
 */
public class ThreadLocalStack<T> extends ThreadLocal<LinkedList<T>> {
	@Override
	protected LinkedList<T> initialValue() {
		return new LinkedList<T>();
	}
}
