package jeus.jndi.jns.server.repository;

import java.util.List;

import javax.naming.NameAlreadyBoundException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jeus.jndi.jns.common.Environment;

/**
 * A node that holds one bound object and has no children.
 */
public class Leaf extends Node {

    /**
     * A name the parent already holds is refused: a bound object is replaced only through
     * setValue.
     */
    public Leaf(Composite _parent, String _name, Object _value, Environment _env, Attributes _attrs)
            throws NameAlreadyBoundException {
        super(vacant(_parent, _name), _name, _value, _env, _attrs);
    }

    private static Composite vacant(Composite parent, String name) throws NameAlreadyBoundException {
        if (parent != null && parent.find(name) != null)
            throw new NameAlreadyBoundException(name + " is already bound");
        return parent;
    }

    public boolean isComposite() {
        return false;
    }

    /**
     * Only the empty path names a leaf; a longer one would go below it.
     */
    public Node find(String _target) {
        return _target.equals("") ? this : null;
    }

    /**
     * Replaces the bound object in place, so listeners registered on this name stay.
     */
    public void setValue(Object _value, Environment _env, Attributes _attrs) {
        value = _value;
        env = _env;
        attrs = _attrs;
    }

    public List search(List v, Attributes matchings, String[] attrIds, int level) throws Exception {
        if (AttrFilter.check(attrs, matchings))
            v.add(new SearchResult(name, value == null ? null : value.getClass().getName(), value, select(attrIds)));
        return v;
    }

    public List search(List v, SearchFilter filter, SearchControls cons) throws Exception {
        if ((cons.getCountLimit() == 0 || v.size() < cons.getCountLimit()) && filter.check(attrs))
            v.add(new SearchResult(name, value == null ? null : value.getClass().getName(), cons.getReturningObjFlag() ? value : null,
                    select(cons.getReturningAttributes())));
        return v;
    }

    /**
     * All attributes for null ids, else only those named.
     */
    private Attributes select(String[] attrIds) {
        Attributes all = attrs == null ? new BasicAttributes() : attrs;
        if (attrIds == null) return all;
        Attributes selected = new BasicAttributes();
        for (String id : attrIds) {
            Attribute attr = all.get(id);
            if (attr != null) selected.put(attr);
        }
        return selected;
    }

    public void print(String _tab) {
        System.out.print(_tab + name + " = " + value + "\n");
        super.print(_tab);
    }
}
