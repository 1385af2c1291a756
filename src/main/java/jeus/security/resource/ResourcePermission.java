/*
 * Matches resource permissions by name pattern and by action set. The actions are kept in a sorted
 * set in which an empty set means every action, and implies, getActions, equals and hashCode all
 * work from that set.
 */
package jeus.security.resource;

import java.security.Permission;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import jeus.util.StringUtil;

/**
 * A permission on a server resource, such as "jeus.jndi.jdbc.ds1" with the action "lookup".
 * A name ending in ".*" covers the names below it and "*" covers every name. Actions are
 * separated by commas; "*" or no action covers every action.
 */
public class ResourcePermission extends Permission {
    private static final long serialVersionUID = 1L;

    /**
     * The TreeSet keeps actions sorted and unique, so "write,lookup" and "lookup,write,lookup" are
     * equal and both print as "lookup,write".
     */
    private final Set<String> actions = new TreeSet<String>();

    public ResourcePermission(String name, String actions) {
        super(name);
        Collections.addAll(this.actions, StringUtil.makeArrayFromCommaString(actions, new String[0]));
        // A "*" anywhere in the list clears the set, and an empty set stands for every action.
        if (this.actions.contains("*")) {
            this.actions.clear();
        }
    }

    public boolean implies(Permission permission) {
        if (!(permission instanceof ResourcePermission)) {
            return false;
        }
        ResourcePermission other = (ResourcePermission) permission;
        String name = getName();
        boolean nameImplied = name.equals("*") || name.equals(other.getName())
                || (name.endsWith(".*") && other.getName().startsWith(name.substring(0, name.length() - 1)));
        // An all-actions permission implies any actions, but a limited one never implies an
        // all-actions one and otherwise must hold each of the other's actions.
        return nameImplied && (actions.isEmpty() || (!other.actions.isEmpty() && actions.containsAll(other.actions)));
    }

    public String getActions() {
        if (actions.isEmpty()) {
            return "*";
        }
        StringBuilder builder = new StringBuilder();
        for (String action : actions) {
            builder.append(builder.length() == 0 ? "" : ",").append(action);
        }
        return builder.toString();
    }

    public boolean equals(Object another) {
        return another instanceof ResourcePermission && getName().equals(((ResourcePermission) another).getName())
                && actions.equals(((ResourcePermission) another).actions);
    }

    public int hashCode() {
        return getName().hashCode() * 31 + actions.hashCode();
    }
}
