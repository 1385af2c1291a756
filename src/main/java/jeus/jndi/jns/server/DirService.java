/*
 * Methods that change bindings or attributes are synchronized on the single instance, while
 * lookups, list, search and getAttributes read the tree without the lock through the volatile
 * root. Each public method first turns the caller's name into the slash-normalized key form before
 * touching the tree. A change records the old Binding, edits the tree, then calls fire, which
 * hands the event to the changed node so the ListenerProxy objects placed there by
 * addNamingListener can deliver it. The same proxies are also kept in a map by id, so
 * removeNamingListener and a failing stream can detach them from their node.
 */
package jeus.jndi.jns.server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.LinkRef;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;

import jeus.jndi.JNSContext;
import jeus.jndi.jns.common.DynamicLinkRef;
import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.JNDIUtil;
import jeus.jndi.jns.common.JeusNameClassPair;
import jeus.jndi.jns.common.Message;
import jeus.jndi.jns.common.NameEnumerationImpl;
import jeus.jndi.jns.local.JNDILocalClient;
import jeus.jndi.jns.server.repository.Composite;
import jeus.jndi.jns.server.repository.Leaf;
import jeus.jndi.jns.server.repository.ListenerProxy;
import jeus.jndi.jns.server.repository.Node;
import jeus.jndi.jns.server.repository.SearchFilter;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.impl.NodeInfo;
import jeus.util.net.NetworkConstants;

/**
 * The naming server's directory: a tree of Composite (context) and Leaf (object) nodes under one
 * root. Contexts hold a JNSContext that only carries their name; missing parent contexts are
 * created on bind. A name already bound is refused unless the binding environment forces the
 * bind. Changes are told to the naming listeners registered on the nodes.
 */
public class DirService {
	private static final DirService dirService = new DirService();

	/**
	 * Listeners of the in-process client are registered and removed under this id.
	 */
	private static final SocketID LOCAL_OWNER = new NodeInfo(NetworkConstants.LOCAL_LOOPBACK_ADDRESS, 0);

	/**
	 * Bound on chained LinkRefs in dereference: a chain of 33 links throws, which also ends a
	 * cycle of links pointing back at each other.
	 */
	private static final int MAX_LINK_DEPTH = 32;

	/**
	 * Volatile so that unsynchronized readers see the fresh tree that destroy installs.
	 */
	private volatile Composite root = newRoot();
	/**
	 * Keyed by ListenerProxy.getID(), the owner's socket id, "#" and the listener number;
	 * removeNamingListener rebuilds the same string to find an entry.
	 */
	private final Map<Object, ListenerProxy> listeners = new ConcurrentHashMap<Object, ListenerProxy>();

	public static DirService getDirService() {
		return dirService;
	}

	/**
	 * The root has an empty name and no parent; path() relies on that null parent to stop before
	 * the root's name.
	 */
	private static Composite newRoot() {
		return new Composite(null, "", contextValue(""), Environment.defaultEnv, null);
	}

	private static JNSContext contextValue(String name) {
		JNSContext context = new JNSContext(new Hashtable());
		context.setNameInNamespace(name);
		return context;
	}

	/**
	 * "/a//b/" and "a/b" are the same name.
	 */
	private static String key(String name) {
		StringBuilder sb = new StringBuilder();
		for (String part : name.split("/")) {
			if (part.length() > 0) sb.append(sb.length() > 0 ? "/" : "").append(part);
		}
		return sb.toString();
	}

	/**
	 * The exception message keeps the caller's raw name, not the normalized key.
	 */
	private Node node(String name) throws NameNotFoundException {
		Node node = root.find(key(name));
		if (node == null) throw new NameNotFoundException(name + " is not bound");
		return node;
	}

	public synchronized void bind(String name, Object obj, Environment env, Attributes attrs) throws NamingException {
		name = key(name);
		Node node = root.find(name);
		if (node != null) {
			// With a forced bind the existing node goes through replace, so listeners get
			// OBJECT_CHANGED rather than OBJECT_ADDED.
			if (!env.getForcedBind()) throw new NameAlreadyBoundException(name + " is already bound");
			replace(node, name, obj, env, attrs);
			return;
		}
		add(name, obj, env, attrs);
	}

	/**
	 * A cluster binding of a dynamic link over another adds its links to those already bound.
	 */
	public synchronized void rebind(String name, Object obj, Environment env, Attributes attrs) throws NamingException {
		name = key(name);
		// If the name exists, the bind is a cluster bind and both old and new values are
		// DynamicLinkRef, the new links are merged into the bound object and no event is fired.
		Node node = root.find(name);
		if (node == null) {
			add(name, obj, env, attrs);
		} else if (env.getCluster() && node.getValue() instanceof DynamicLinkRef && obj instanceof DynamicLinkRef) {
			((DynamicLinkRef) node.getValue()).addList((DynamicLinkRef) obj);
		} else {
			replace(node, name, obj, env, attrs);
		}
	}

	/**
	 * A binding copied from another server; dynamic links merge their links.
	 */
	public synchronized void replicate(String name, Object obj, Environment env, Attributes attrs) throws NamingException {
		// Unlike rebind, the merge here does not depend on the cluster flag; any other case falls
		// through to rebind, which normalizes the name again.
		Node node = root.find(key(name));
		if (node != null && node.getValue() instanceof DynamicLinkRef && obj instanceof DynamicLinkRef) {
			((DynamicLinkRef) node.getValue()).addList((DynamicLinkRef) obj);
		} else {
			rebind(name, obj, env, attrs);
		}
	}

	/**
	 * Walks the parent paths before the last component: for "a/b/c" it checks "a" and "a/b",
	 * creating missing ones as contexts with the bind's env, and stops when the path equals the
	 * full name.
	 */
	private void add(String name, Object obj, Environment env, Attributes attrs) throws NamingException {
		String parent = "";
		for (String part : name.split("/")) {
			String path = parent.length() == 0 ? part : parent + "/" + part;
			if (path.equals(name)) break;
			Node node = root.find(path);
			if (node == null) {
				fire(root.addComposite(path, contextValue(path), env, null), NamingEvent.OBJECT_ADDED, null);
			} else if (!node.isComposite()) {
				// A leaf on the way means the name would go below an object, which is refused.
				throw new NotContextException(path + " is not a context");
			}
			parent = path;
		}
		// A JNSContext value becomes a Composite holding a fresh context named by the path; the
		// passed context object itself is not stored.
		Node node = JNDIUtil.isJNSContext(obj) ? root.addComposite(name, contextValue(name), env, attrs)
				: root.addLeaf(name, obj, env, attrs);
		fire(node, NamingEvent.OBJECT_ADDED, null);
	}

	private void replace(Node node, String name, Object obj, Environment env, Attributes attrs) throws NamingException {
		Binding old = binding(node, name);
		// A leaf keeping a plain object is updated in place through setValue, so the same Leaf
		// object stays in the tree.
		if (node instanceof Leaf && !JNDIUtil.isJNSContext(obj)) {
			((Leaf) node).setValue(obj, env, attrs);
		} else {
			// Any change between object and context removes the old node and adds a new one of the
			// right kind at the same name.
			node.remove();
			node = JNDIUtil.isJNSContext(obj) ? root.addComposite(name, contextValue(name), env, attrs)
					: root.addLeaf(name, obj, env, attrs);
		}
		fire(node, NamingEvent.OBJECT_CHANGED, old);
	}

	public Object lookup(String name) throws NamingException {
		return node(name).getValue();
	}

	/**
	 * {bound object, its Environment}.
	 */
	public Object[] lookupAndEnv(String name) throws NamingException {
		Node node = node(name);
		return new Object[] { node.getValue(), node.getEnv() };
	}

	/**
	 * The name with every link on its path followed, the last component included. A link to a
	 * URL (a name with a scheme) ends the walk with that URL and the components left.
	 */
	public String dereference(String name) throws NamingException {
		return dereference(key(name), 0);
	}

	/**
	 * Example: for "a/b/c" with "a/b" bound to a LinkRef "x/y", the walk stops at i = 1 and
	 * resolves "x/y/c" again with depth 1.
	 */
	private String dereference(String name, int depth) throws NamingException {
		if (depth > MAX_LINK_DEPTH) throw new NamingException("Too many links while resolving " + name);
		String[] parts = name.split("/");
		String resolved = "";
		for (int i = 0; i < parts.length; i++) {
			resolved = resolved.length() == 0 ? parts[i] : resolved + "/" + parts[i];
			Node node = root.find(resolved);
			if (node != null && node.getValue() instanceof LinkRef) {
				String link = ((LinkRef) node.getValue()).getLinkName();
				StringBuilder rest = new StringBuilder();
				for (int j = i + 1; j < parts.length; j++) rest.append('/').append(parts[j]);
				// A link name with a colon is taken as a URL and returned with the remaining
				// components, e.g. "java:comp/env" plus "/c", without further lookup here.
				if (link.indexOf(':') >= 0) return link + rest;
				return dereference(key(link + rest), depth + 1);
			}
		}
		return resolved;
	}

	/**
	 * {removed object, its Environment}.
	 */
	public synchronized Object[] unbindInternal(String name) throws NamingException {
		name = key(name);
		// The empty key names the root, so "", "/" and "//" are all refused.
		if (name.length() == 0) throw new NamingException("The root context cannot be unbound");
		Node node = node(name);
		// The event is fired before remove, while the node is still linked to its parent contexts.
		fire(node, NamingEvent.OBJECT_REMOVED, binding(node, name));
		node.remove();
		// The removed node's value and env are still read after remove to return them to the
		// caller.
		return new Object[] { node.getValue(), node.getEnv() };
	}

	public void unbind(String name) throws NamingException {
		unbindInternal(name);
	}

	public NameEnumerationImpl list(String name) throws NamingException {
		Node node = node(name);
		if (!node.isComposite()) throw new NotContextException(name + " is not a context");
		return new NameEnumerationImpl(((Composite) node).list(), true);
	}

	/**
	 * Within one context the node keeps its listeners; a move to another context copies the
	 * subtree.
	 */
	public synchronized void rename(String oldName, String newName) throws NamingException {
		oldName = key(oldName);
		newName = key(newName);
		Node node = node(oldName);
		if (root.find(newName) != null) throw new NameAlreadyBoundException(newName + " is already bound");
		Binding old = binding(node, oldName);
		int oldSlash = oldName.lastIndexOf('/');
		int newSlash = newName.lastIndexOf('/');
		String last = newName.substring(newSlash + 1);
		// Same parent means both names have their last slash at the same index and equal text up
		// to it: "a/b" to "a/c" gives 1 and "a/", and "b" to "c" gives -1 and an empty prefix.
		if (oldSlash == newSlash && oldName.regionMatches(0, newName, 0, oldSlash + 1)) {
			node.getParent().renameChild(node.getName(), last);
			node.setName(last);
		} else {
			// Moving to another context adds the node under its new name (creating missing
			// parents), copies a context's children, then removes the old node.
			add(newName, node.getValue(), node.getEnv(), node.getAttrs());
			Node moved = root.find(newName);
			if (node.isComposite()) copyChildren((Composite) node, newName);
			node.remove();
			node = moved;
		}
		fire(node, NamingEvent.OBJECT_RENAMED, old);
	}

	/**
	 * Recursive: each child context is recreated with a new JNSContext named by its new path, and
	 * each leaf keeps its object, env and attributes.
	 */
	private void copyChildren(Composite from, String to) throws NamingException {
		for (JeusNameClassPair pair : from.list()) {
			Node child = from.find(pair.getName());
			String path = to + "/" + pair.getName();
			if (child.isComposite()) {
				root.addComposite(path, contextValue(path), child.getEnv(), child.getAttrs());
				copyChildren((Composite) child, path);
			} else {
				root.addLeaf(path, child.getValue(), child.getEnv(), child.getAttrs());
			}
		}
	}

	public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
		Attributes attrs = node(name).getAttrs();
		if (attrs == null) return new BasicAttributes();
		// The stored attributes are cloned so a caller cannot change them through the returned
		// copy.
		if (attrIds == null) return (Attributes) attrs.clone();
		Attributes selected = new BasicAttributes();
		for (String id : attrIds) {
			Attribute attr = attrs.get(id);
			if (attr != null) selected.put(attr);
		}
		return selected;
	}

	public synchronized void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
		Node node = node(name);
		Binding old = binding(node, key(name));
		Attributes attrs = node.acquireAttrs();
		for (ModificationItem mod : mods) {
			Attribute attr = mod.getAttribute();
			Attribute current = attrs.get(attr.getID());
			// Example: ADD of cn={y} onto cn={x} gives cn={x,y}; REPLACE with an empty attribute
			// deletes cn; REMOVE deletes the given values and drops cn once it has none.
			switch (mod.getModificationOp()) {
			case DirContext.ADD_ATTRIBUTE:
				if (current == null) {
					attrs.put((Attribute) attr.clone());
				} else {
					NamingEnumeration<?> values = attr.getAll();
					while (values.hasMore()) current.add(values.next());
				}
				break;
			case DirContext.REPLACE_ATTRIBUTE:
				if (attr.size() == 0) attrs.remove(attr.getID());
				else attrs.put((Attribute) attr.clone());
				break;
			// Any other operation is handled as REMOVE_ATTRIBUTE; removing an attribute the node
			// lacks is ignored.
			default:
				if (current != null && attr.size() == 0) {
					attrs.remove(attr.getID());
				} else if (current != null) {
					NamingEnumeration<?> values = attr.getAll();
					while (values.hasMore()) current.remove(values.next());
					if (current.size() == 0) attrs.remove(attr.getID());
				}
			}
		}
		fire(node, NamingEvent.OBJECT_CHANGED, old);
	}

	/**
	 * The objects of the named context (and the context itself) that have the attributes.
	 */
	public List search(String name, Attributes matchingAttributes, String[] attrIds) throws Exception {
		return node(name).search(new ArrayList(), matchingAttributes, attrIds, 1);
	}

	public List search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws Exception {
		// With arguments the expression first goes through format, which escapes the filter's
		// special characters in each argument.
		SearchFilter filter = new SearchFilter(filterArgs == null ? filterExpr : SearchFilter.format(filterExpr, filterArgs));
		// The node search reads its limits from this copy, never from the caller's SearchControls;
		// null controls mean the defaults.
		SearchControls controls = cons == null ? new SearchControls()
				: new SearchControls(cons.getSearchScope(), cons.getCountLimit(), cons.getTimeLimit(),
						cons.getReturningAttributes(), cons.getReturningObjFlag(), cons.getDerefLinkFlag());
		return node(name).search(new ArrayList(), filter, controls);
	}

	/**
	 * {name, object, Environment, Attributes} of every bound object (contexts excluded).
	 */
	public List<Object[]> getReplicationItems() {
		List<Object[]> items = new ArrayList<Object[]>();
		// Each listed name loses its first character before being looked up again.
		for (JeusNameClassPair pair : root.list("")) {
			String name = pair.getName().substring(1);
			// The method is not synchronized, so a listed name may be gone by the time it is
			// found; such names are skipped.
			Node node = root.find(name);
			if (node != null) items.add(new Object[] { name, node.getValue(), node.getEnv(), node.getAttrs() });
		}
		return items;
	}

	/**
	 * A null stream is the in-process client.
	 */
	public void addNamingListener(SocketStream stream, String name, Integer listenerID, int scope, int type)
			throws NamingException {
		register(new Proxy(stream, listenerID, node(name), scope, null));
	}

	public void addNamingListener(SocketStream stream, String name, Integer listenerID, SearchFilter filter,
			SearchControls cons, int type) throws NamingException {
		// Without controls the listener covers the context and its direct children.
		int scope = cons == null ? EventContext.ONELEVEL_SCOPE : cons.getSearchScope();
		register(new Proxy(stream, listenerID, node(name), scope, filter));
	}

	private void register(ListenerProxy proxy) {
		listeners.put(proxy.getID(), proxy);
		proxy.getTarget().addListener(proxy);
	}

	public void removeNamingListener(SocketID owner, Integer listenerID) {
		// The owner is the socket id the proxy was built with, LOCAL_OWNER for the in-process
		// client.
		ListenerProxy proxy = listeners.remove(owner + "#" + listenerID);
		if (proxy != null) proxy.getTarget().removeListener(proxy);
	}

	/**
	 * Drops every binding and listener.
	 */
	public synchronized void destroy() {
		// The old tree and its listeners are dropped as a whole; callers holding this instance
		// keep using it with the new empty root.
		root = newRoot();
		listeners.clear();
	}

	private static Binding binding(Node node, String name) {
		Object value = node.getValue();
		// The class name is null when the node holds no value.
		return new Binding(name, value == null ? null : value.getClass().getName(), value);
	}

	/**
	 * Tells the listeners of the node and of the contexts above it; a failing listener does not
	 * fail the change.
	 */
	private void fire(Node node, int type, Binding old) {
		// No work at all while no listener is registered anywhere in this directory.
		if (listeners.isEmpty()) return;
		node.setExistListener(true);
		try {
			// A removal carries no new binding; other events carry the node's current value under
			// its full path.
			node.notify(type, type == NamingEvent.OBJECT_REMOVED ? null : binding(node, path(node)), old);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: for c under b under a under the root, this builds "c", "b/c", then "a/b/c" and
	 * stops at the root.
	 */
	private static String path(Node node) {
		String path = node.getName();
		for (Node p = node.getParent(); p != null && p.getParent() != null; p = p.getParent())
			path = p.getName() + "/" + path;
		return path;
	}

	/**
	 * Delivers to the client's stream, or to the in-process client when there is none; a stream
	 * that fails loses the listener.
	 */
	private class Proxy extends ListenerProxy {
		private final SocketStream stream;

		Proxy(SocketStream stream, Integer listenerID, Node target, int scope, SearchFilter filter) {
			// Without a stream the proxy is owned by LOCAL_OWNER, the id removeNamingListener must
			// be given for in-process listeners.
			super(stream == null ? LOCAL_OWNER : stream.getSocketID(), listenerID, target, scope, filter);
			this.stream = stream;
		}

		protected void deliver(Message event) {
			if (stream == null) {
				JNDILocalClient.getInstance(null).getDirService().dispatchEvent(event);
				return;
			}
			try {
				stream.write(event);
			} catch (Exception e) {
				// A failed write removes the proxy from the map and from its node, so later events
				// do not try the broken stream again.
				listeners.remove(getID());
				getTarget().removeListener(this);
			}
		}
	}
}
