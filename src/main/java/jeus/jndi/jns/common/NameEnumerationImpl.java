package jeus.jndi.jns.common;

import java.io.Serializable;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;

/**
 * The result of a list: the listed pairs, and whether the listed name is a context (false when
 * it names a single object).
 */
public class NameEnumerationImpl implements NamingEnumeration, Serializable {
	private static final long serialVersionUID = -2307112434811713245L;

	private final List list;
	private final boolean context;
	private int next;

	public NameEnumerationImpl(List list, boolean context) {
		this.list = list;
		this.context = context;
	}

	public List getList() {
		return list;
	}

	public boolean isContext() {
		return context;
	}

	public boolean hasMore() {
		return next < list.size();
	}

	public Object next() {
		if (!hasMore()) {
			throw new NoSuchElementException();
		}
		return list.get(next++);
	}

	public boolean hasMoreElements() {
		return hasMore();
	}

	public Object nextElement() {
		return next();
	}

	public void close() {
		next = list.size();
	}
}
