package jeus.jndi.jns.url.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * URL context factory of the "java" scheme (found through java.naming.factory.url.pkgs =
 * jeus.jndi.jns.url): no URL gives the context of java: names, a URL (or the first of several
 * that resolves) gives the object it names.
 */
public class javaURLContextFactory implements ObjectFactory {
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws NamingException {
		JavaURLContext context = new JavaURLContext(environment);
		if (obj == null) {
			return context;
		}
		if (obj instanceof String) {
			return context.lookup((String) obj);
		}
		if (obj instanceof String[]) {
			NamingException failure = null;
			for (String url : (String[]) obj) {
				try {
					return context.lookup(url);
				} catch (NamingException e) {
					failure = e;
				}
			}
			if (failure != null) throw failure;
		}
		return null;
	}
}
