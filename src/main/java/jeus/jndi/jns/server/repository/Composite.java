/*
 * Composite is the interior node of a name tree whose paths use '/' separators. It keeps its
 * children keyed by their simple name. It resolves a path by taking off the first component and
 * handing the rest to the matching child. It adds new Composite or Leaf nodes under the parent
 * that a path names; the Node constructor links each new node into that parent through addChild.
 * It lists its children, either flat or recursively with joined paths, and runs attribute searches
 * that visit the children before testing the node itself.
 */
package jeus.jndi.jns.server.repository;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.JeusNameClassPair;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JNDI;

public class Composite extends Node {
    /**
     * Children are keyed by the simple name each had when it was added. Hashtable locks each
     * single call on its own, and the list methods lock the table to iterate it.
     */
    private final Hashtable children = new Hashtable(10);

    public Composite(Composite _parent, String _name, Object _value, Environment _env, Attributes _attrs) {
        super(_parent, _name, _value, _env, _attrs);
    }

    public boolean isComposite() {
        return true;
    }

    /**
     * An empty target means this node. For "a/b/c", the lookup finds child "a" and asks it to find
     * "b/c". A missing component gives null, and "a/" resolves to child "a" itself.
     */
    public Node find(String _target) {
        if (_target.equals("")) {
            return this;
        } else {
            Node child = (Node) children.get(getChildName(_target));
            if (child == null) return null;
            else return child.find(getSubName(_target));
        }
    }

    /**
     * After detaching from its own parent, the node removes each child in turn, and each child's
     * remove calls back removeChild on this node.
     */
    public void remove() {
        super.remove();

        Enumeration e = children.elements();
        while (e.hasMoreElements())
            ((Node) e.nextElement()).remove();
    }

    /**
     * The target is relative to this node, and its parent path is everything before the last '/'.
     * For "a/b/c", the method finds "a/b" and creates "c" there, and the constructor attaches it.
     */
    public Node addComposite(String _target, Object _value, Environment _env, Attributes _attrs) throws NamingException {
        String parentName = getParentName(_target);
        Composite pNode = (Composite) find(parentName);

        if (pNode == null)
            throw new NamingException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JNDI._532, parentName));
        return new Composite(pNode, getName(_target), _value, _env, _attrs);
    }

    /**
     * Same path split as addComposite, but the new node is a Leaf.
     */
    public Node addLeaf(String _target, Object _value, Environment _env, Attributes _attrs) throws NamingException {
        String parentName = getParentName(_target);
        Composite pNode = (Composite) find(parentName);

        if (pNode == null)
            throw new NamingException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JNDI._532, parentName));
        return new Leaf(pNode, getName(_target), _value, _env, _attrs);
    }

    /**
     * Called from the Node constructor. A child with the same name replaces the earlier entry in
     * the table.
     */
    protected void addChild(Node _child) {
        String name = _child.getName();
        children.put(name, _child);
    }

    protected void removeChild(String child) {
        children.remove(child);
    }

    public List<JeusNameClassPair> list() {
        // Iterating a Hashtable's entry set needs the table's own lock. A null value is named as
        // the search results name it.
        synchronized (children) {
            Set entries = children.entrySet();
            List<JeusNameClassPair> list = new ArrayList<JeusNameClassPair>(entries.size());

            for (Object element1 : entries) {
                Map.Entry entry = (Map.Entry) element1;
                String key = (String) entry.getKey();
                Node node = (Node) entry.getValue();

                Object obj = node.getValue();
                list.add(new JeusNameClassPair(key, className(node, obj), obj, false));
            }
            return list;
        }
    }

    /**
     * Recurses into composite children and emits only non-composite nodes, using full joined
     * names. For example, prefix "root" with a composite "a" holding "x" yields "root/a/x", and
     * "root/a" itself is not listed.
     */
    public List<JeusNameClassPair> list(String prefix) {
        synchronized (children) {
            Set entries = children.entrySet();
            List<JeusNameClassPair> list = new ArrayList<JeusNameClassPair>();

            for (Object element1 : entries) {
                Map.Entry entry = (Map.Entry) element1;
                String key = (String) entry.getKey();
                Node node = (Node) entry.getValue();

                if (node instanceof Composite) {
                    list.addAll(((Composite) node).list(prefix + "/" + key));
                } else {
                    Object obj = node.getValue();
                    list.add(new JeusNameClassPair(prefix + "/" + key, className(node, obj), obj, false));
                }
            }
            return list;
        }
    }

    /**
     * Uses the value's runtime class name. A null value gives the DirContext interface name on a
     * composite and null on any other node.
     */
    private static String className(Node node, Object obj) {
        return obj != null ? obj.getClass().getName() : node.isComposite() ? "javax.naming.directory.DirContext" : null;
    }

    /**
     * The level counts the remaining depth. Children are searched at level - 1 and append their
     * results before this node, so level 0 tests only this node. Level 1 tests each direct child,
     * then this node. Each result is named by the node's simple name, not its path.
     */
    public List search(List v, Attributes matchings, String[] attrIds, int level) throws Exception {
        if (level > 0) {
            Enumeration e = children.elements();
            while (e.hasMoreElements())
                ((Node) e.nextElement()).search(v, matchings, attrIds, level - 1);
        }

        boolean flag = AttrFilter.check(attrs, matchings);
        if (flag == false) return v;

        if (attrIds == null) {
            // Stores an empty set on the node so that the result never carries null attributes.
            if (attrs == null) attrs = new BasicAttributes();
            if (value != null)
                v.add(new SearchResult(name, value.getClass().getName(), value, attrs));
            else
                v.add(new SearchResult(name, "javax.naming.directory.DirContext", value, attrs));
            return v;
        }

        // Only requested ids that the node holds are copied. Unknown ids are dropped, and an empty
        // array gives an empty set.
        Attributes returnAttrs = new BasicAttributes();
        for (int i = 0; i < attrIds.length; i++) {
            Attribute attr = attrs == null ? null : attrs.get(attrIds[i]);
            if (attr != null) returnAttrs.put(attr);
        }

        if (value != null)
            v.add(new SearchResult(name, value.getClass().getName(), value, returnAttrs));
        else
            v.add(new SearchResult(name, "javax.naming.directory.DirContext", value, returnAttrs));

        return v;
    }

    public List search(List v, SearchFilter filter, SearchControls cons) throws Exception {
        // ONELEVEL is rewritten to OBJECT on the shared controls while descending, so children
        // check only themselves, and restored after; the base node is not one of its own
        // children. SUBTREE passes through unchanged.
        int scope = cons.getSearchScope();
        if (scope != SearchControls.OBJECT_SCOPE) {
            if (scope == SearchControls.ONELEVEL_SCOPE)
                cons.setSearchScope(SearchControls.OBJECT_SCOPE);

            Enumeration e = children.elements();
            while (e.hasMoreElements())
                ((Node) e.nextElement()).search(v, filter, cons);
            cons.setSearchScope(scope);
            if (scope == SearchControls.ONELEVEL_SCOPE) return v;
        }

        // A limit of 0 means unlimited. The check runs after the children have added theirs, so a
        // full list keeps this node out.
        if (cons.getCountLimit() != 0 && cons.getCountLimit() <= v.size()) return v;

        boolean flag = filter.check(attrs);
        if (flag == false) return v;

        String[] attrIds = cons.getReturningAttributes();
        if (attrIds == null) {
            if (attrs == null) attrs = new BasicAttributes();
            if (value != null)
                v.add(new SearchResult(name, value.getClass().getName(), value, attrs));
            else
                v.add(new SearchResult(name, "javax.naming.directory.DirContext", value, attrs));
            return v;
        }

        Attributes returnAttrs = new BasicAttributes();
        for (int i = 0; i < attrIds.length; i++) {
            Attribute attr = attrs == null ? null : attrs.get(attrIds[i]);
            if (attr != null) returnAttrs.put(attr);
        }

        // When the returning-object flag is off, the result keeps the class name but carries a
        // null object.
        flag = cons.getReturningObjFlag();
        if (flag == true) {
            if (value != null)
                v.add(new SearchResult(name, value.getClass().getName(), value, returnAttrs));
            else
                v.add(new SearchResult(name, "javax.naming.directory.DirContext", value, returnAttrs));
        } else {
            if (value != null)
                v.add(new SearchResult(name, value.getClass().getName(), null, returnAttrs));
            else
                v.add(new SearchResult(name, "javax.naming.directory.DirContext", null, returnAttrs));
        }
        return v;
    }

    public void print() {
        print("");
    }

    /**
     * Prints the bracketed name, then the attributes through Node.print, then each child indented
     * four more spaces.
     */
    public void print(String _tab) {

        System.out.print(_tab + "[" + name + "]" + "\n");
        super.print(_tab);
        Enumeration e = children.elements();
        while (e.hasMoreElements())
            ((Node) e.nextElement()).print(_tab + "    ");
    }


    /**
     * Only re-keys the table entry; the child's own name field is changed separately through
     * setName. oldName must be present, because Hashtable.put rejects the null that remove returns
     * otherwise.
     */
    public void renameChild(String oldName, String newName) {
        Object child = children.remove(oldName);
        children.put(newName, child);
    }
}
