/*
 * Serves the names of the "java:" URL scheme by passing each operation on to
 * BindingLogicalNamespace together with this context's environment. lookup, bind, rebind, unbind
 * and destroySubcontext hand the name straight to its static methods. rename, list, listBindings,
 * createSubcontext and lookupLink first get the JNSContext the name belongs to and then call it
 * with the name's logical form. Each Name overload passes name.toString() to the String overload,
 * so both forms behave the same. The environment is a private table that every delegated call
 * receives.
 */
package jeus.jndi.jns.url.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import jeus.jndi.JNSContext;
import jeus.jndi.jns.delegate.BindingLogicalNamespace;

/**
 * The context of "java:" URLs: each name is mapped by BindingLogicalNamespace to the name of
 * the naming service it stands for, and the operation runs on a context of the naming service.
 */
public class JavaURLContext implements Context {
	/**
	 * A private copy: addToEnvironment and removeFromEnvironment change only this table, and
	 * getEnvironment hands out a clone of it.
	 */
	private final Hashtable env;

	public JavaURLContext(Hashtable env) {
		// A null environment becomes an empty table. Cloning keeps later changes to the caller's
		// table out of this context, and this context's changes out of the caller's table.
		this.env = env == null ? new Hashtable() : (Hashtable) env.clone();
	}

	/**
	 * The naming-service context that owns the given java: name, resolved with this context's
	 * environment.
	 */
	private JNSContext context(String name) throws NamingException {
		return BindingLogicalNamespace.getContext(name, env);
	}

	/**
	 * The name under which the target naming service knows the object that the java: name stands
	 * for.
	 */
	private static String logical(String name) throws NamingException {
		return BindingLogicalNamespace.getLogicalName(name);
	}

	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	public Object lookup(String name) throws NamingException {
		return BindingLogicalNamespace.lookup(name, env);
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	public void bind(String name, Object obj) throws NamingException {
		BindingLogicalNamespace.bind(name, obj, env);
	}

	public void rebind(Name name, Object obj) throws NamingException {
		rebind(name.toString(), obj);
	}

	public void rebind(String name, Object obj) throws NamingException {
		BindingLogicalNamespace.rebind(name, obj, env);
	}

	public void unbind(Name name) throws NamingException {
		unbind(name.toString());
	}

	public void unbind(String name) throws NamingException {
		BindingLogicalNamespace.unbind(name, env);
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	public void rename(String oldName, String newName) throws NamingException {
		// Only oldName picks the target context; newName is translated to its logical form but
		// does not choose a context.
		context(oldName).rename(logical(oldName), logical(newName));
	}

	public NamingEnumeration list(Name name) throws NamingException {
		return list(name.toString());
	}

	public NamingEnumeration list(String name) throws NamingException {
		return context(name).list(logical(name));
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		return listBindings(name.toString());
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		return context(name).listBindings(logical(name));
	}

	public void destroySubcontext(Name name) throws NamingException {
		destroySubcontext(name.toString());
	}

	public void destroySubcontext(String name) throws NamingException {
		BindingLogicalNamespace.destroySubcontext(name, env);
	}

	public Context createSubcontext(Name name) throws NamingException {
		return createSubcontext(name.toString());
	}

	public Context createSubcontext(String name) throws NamingException {
		return context(name).createSubcontext(logical(name));
	}

	public Object lookupLink(Name name) throws NamingException {
		return lookupLink(name.toString());
	}

	public Object lookupLink(String name) throws NamingException {
		return context(name).lookupLink(logical(name));
	}

	public NameParser getNameParser(Name name) throws NamingException {
		return getNameParser(name.toString());
	}

	public NameParser getNameParser(String name) throws NamingException {
		// Unlike the other delegating methods, this passes the java: name itself rather than its
		// logical form.
		return context(name).getNameParser(name);
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		// addAll changes the Name it is called on, so the prefix is cloned first to leave the
		// caller's Name untouched; for example, prefix "env" and name "jdbc/ds" give env/jdbc/ds.
		return ((Name) prefix.clone()).addAll(name);
	}

	public String composeName(String name, String prefix) throws NamingException {
		// An empty prefix returns the name unchanged; otherwise the two are joined with "/", so
		// name "env" and prefix "java:comp" give "java:comp/env".
		return prefix.length() == 0 ? name : prefix + "/" + name;
	}

	public Object addToEnvironment(String propName, Object propVal) {
		return env.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) {
		return env.remove(propName);
	}

	public Hashtable getEnvironment() {
		return (Hashtable) env.clone();
	}

	/**
	 * Holds no connection of its own.
	 */
	public void close() {
	}

	public String getNameInNamespace() {
		// Every instance reports the empty name, whatever names it has been used for.
		return "";
	}
}
