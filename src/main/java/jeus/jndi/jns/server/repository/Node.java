/*
 * Node is the base of the name tree. It holds a node's parent, simple name, bound value,
 * environment and attributes. Construction links the node into its parent. String helpers split
 * '/'-separated paths for the tree walks in Composite. Listeners are registered per node, and a
 * notification climbs through every ancestor.
 */
package jeus.jndi.jns.server.repository;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;

import jeus.jndi.jns.common.Environment;

public abstract class Node {

    /**
     * Gates notify. Only setExistListener changes it, and addListener leaves it unchanged.
     */
    private boolean existListener;
    private Hashtable listenerTable;
    /**
     * These fields are package-private, so Composite reads and writes them directly.
     */
    Composite parent;
    String name;
    /**
     * volatile makes a value written by one thread visible to readers on other threads.
     */
    volatile Object value;
    Environment env;
    Attributes attrs;

    /**
     * Registration happens here, so creating a node with a non-null parent is enough to insert it
     * into the tree.
     */
    protected Node(Composite _parent, String _name, Object _value, Environment _env, Attributes _attrs) {
        parent = _parent;
        name = _name;
        value = _value;
        env = _env;
        attrs = _attrs;

        if (parent != null)
            parent.addChild(this);
    }

    public Composite getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        name = _name;
    }

    public Object getValue() {
        return value;
    }

    public Environment getEnv() {
        return env;
    }

    public Attributes getAttrs() {
        return attrs;
    }

    /**
     * Requires attrs to be non-null; acquireAttrs creates the set when needed.
     */
    public Attribute getAttr(String _attrId) {
        return attrs.get(_attrId);
    }

    public Attributes acquireAttrs() {
        if (attrs == null) attrs = new BasicAttributes();
        return attrs;
    }

    public abstract boolean isComposite();

    public void setExistListener(boolean existListener) {
        this.existListener = existListener;
    }

    /**
     * For "a/b/c", getChildName gives "a", getSubName "b/c", getParentName "a/b" and getName "c".
     * For "a" without a slash, they give "a", "", "" and "a".
     */
    public static String getChildName(String _name) {
        int contextSeperatorIndex = _name.indexOf('/');
        if (contextSeperatorIndex == -1) return _name;
        else return _name.substring(0, contextSeperatorIndex);
    }

    final String getSubName(String _name) {
        int contextSeperatorIndex = _name.indexOf('/');
        if (contextSeperatorIndex == -1) return "";
        else return _name.substring(contextSeperatorIndex + 1);
    }

    final String getParentName(String _name) {
        int contextSeperatorIndex = _name.lastIndexOf('/');
        if (contextSeperatorIndex == -1) return "";
        else return _name.substring(0, contextSeperatorIndex);
    }

    final String getName(String _name) {
        int contextSeperatorIndex = _name.lastIndexOf('/');
        if (contextSeperatorIndex == -1) return _name;
        else return _name.substring(contextSeperatorIndex + 1);
    }

    public abstract Node find(String _target);

    public void remove() {
        if (parent != null)
            parent.removeChild(name);
    }

    public abstract List search(List v, Attributes matchings, String[] attrIds, int level) throws Exception;

    public abstract List search(List v, SearchFilter filter, SearchControls cons) throws Exception;

    /**
     * The table is created on first use and keyed by listener ID, so a second listener with the
     * same ID replaces the first.
     */
    public void addListener(ListenerProxy listener) {
        if (listenerTable == null)
            listenerTable = new Hashtable();
        listenerTable.put(listener.getID(), listener);
    }

    public void removeListener(ListenerProxy listener) {
        if (listenerTable == null) return;
        listenerTable.remove(listener.getID());
    }

    /**
     * Delivers to this node's listeners and then to those of every ancestor, always passing the
     * originating node. The flag is checked only on the starting node.
     */
    public void notify(int type, Binding newBd, Binding oldBd) throws Exception {
        if (existListener == false) return;
        innerNotify(type, newBd, oldBd, this);
    }

    void innerNotify(int type, Binding newBd, Binding oldBd, Node node) throws Exception {
        if (listenerTable != null) {
            Enumeration e = listenerTable.elements();
            while (e.hasMoreElements()) {
                ListenerProxy listener = (ListenerProxy) e.nextElement();
                listener.notify(type, newBd, oldBd, node);
            }
        }
        if (parent != null) parent.innerNotify(type, newBd, oldBd, node);
    }

    /**
     * Gives the other name's component count minus this name's count, as parsed by CompositeName;
     * "x/y/z" against "x" gives 2. Parsing can throw InvalidNameException.
     */
    public int distance(Node _node) throws Exception {
        return (new CompositeName(_node.getName())).size() - (new CompositeName(name)).size();
    }

    /**
     * A NamingException is printed and ends the listing of the remaining attributes.
     */
    public void print(String tab) {
        if (attrs == null) return;
        NamingEnumeration ae;
        try {
            ae = attrs.getAll();

            while ((ae != null) && ae.hasMoreElements()) {
                Attribute attr = (Attribute) ae.next();
                System.out.println(tab + "  attribute: " + attr.getID());
                NamingEnumeration e = attr.getAll();
                while (e.hasMoreElements()) 
                    System.out.println(tab + "      value: " + e.nextElement());
            }
        } catch (NamingException e) {
            e.printStackTrace();
        }
    }
}
