package jeus.security.base;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.jacc.EJBMethodPermission;

/**
 * Permissions with their owners (roles or principals). A permission may be excluded (no one
 * holds it) or unchecked (everyone holds it). A check looks at every permission that implies
 * the asked one.
 */
public class PermissionMap {

    /**
     * The outcome of a check.
     */
    public static final class CheckResult {
        private final String name;
        private final boolean granted;

        private CheckResult(String name, boolean granted) {
            this.name = name;
            this.granted = granted;
        }

        public boolean isGranted() {
            return granted;
        }

        public String toString() {
            return name;
        }
    }

    public static final CheckResult EXCLUDED = new CheckResult("excluded", false);
    public static final CheckResult UNCHECKED = new CheckResult("unchecked", false);
    public static final CheckResult GRANTED = new CheckResult("granted", true);
    public static final CheckResult NOT_GRANTED = new CheckResult("not granted", false);

    private static final class Entry {
        final Set<Object> owners = new LinkedHashSet<Object>();
        boolean excluded;
        boolean unchecked;
    }

    private final Map<Permission, Entry> entries = new LinkedHashMap<Permission, Entry>();
    private final Map<String, List<Method>> unspecifiedMethods = new LinkedHashMap<String, List<Method>>();

    /**
     * Adds a permission held by the given owners, or excluded, or unchecked.
     */
    public synchronized void addPermission(Permission permission, Object[] owners, boolean excluded, boolean unchecked) {
        Entry entry = entry(permission);
        if (owners != null) {
            entry.owners.addAll(Arrays.asList(owners));
        }
        entry.excluded |= excluded;
        entry.unchecked |= unchecked;
    }

    /**
     * Adds one owner to a checked permission.
     */
    public synchronized void updateCheckedPermission(Permission permission, Object owner) {
        entry(permission).owners.add(owner);
    }

    /**
     * Records an EJB method that no security annotation names.
     */
    public synchronized void addUnspecifiedMethodInfo(String beanName, Method method) {
        List<Method> methods = unspecifiedMethods.get(beanName);
        if (methods == null) {
            methods = new ArrayList<Method>();
            unspecifiedMethods.put(beanName, methods);
        }
        methods.add(method);
    }

    public synchronized List<Method> getUnspecifiedMethods(String beanName) {
        List<Method> methods = unspecifiedMethods.get(beanName);
        return methods == null ? Collections.<Method>emptyList() : new ArrayList<Method>(methods);
    }

    /**
     * Merges the other map into this one; null adds nothing.
     */
    public PermissionMap add(PermissionMap other) {
        if (other == null || other == this) {
            return this;
        }
        synchronized (other) {
            for (Map.Entry<Permission, Entry> e : other.entries.entrySet()) {
                addPermission(e.getKey(), e.getValue().owners.toArray(), e.getValue().excluded, e.getValue().unchecked);
            }
            for (Map.Entry<String, List<Method>> e : other.unspecifiedMethods.entrySet()) {
                for (Method method : e.getValue()) {
                    addUnspecifiedMethodInfo(e.getKey(), method);
                }
            }
        }
        return this;
    }

    /**
     * Takes the permissions of the other map out of this one.
     */
    public synchronized void remove(PermissionMap other) {
        if (other != null && other != this) {
            entries.keySet().removeAll(other.getPermissions());
        }
    }

    public synchronized Set<Permission> getPermissions() {
        return new LinkedHashSet<Permission>(entries.keySet());
    }

    /**
     * The owners given to exactly this permission.
     */
    public synchronized Collection<Object> getOwners(Permission permission) {
        Entry entry = entries.get(permission);
        return entry == null ? Collections.emptySet() : new LinkedHashSet<Object>(entry.owners);
    }

    /**
     * Checks the permission for a holder of the given roles and principals. An excluded
     * permission decides first, then an owned one, then an unchecked one. An EJB method that no
     * permission names and no security annotation names is unchecked.
     */
    public synchronized CheckResult check(Permission permission, Collection<?> held) {
        boolean granted = false;
        boolean unchecked = false;
        boolean named = false;
        for (Map.Entry<Permission, Entry> e : entries.entrySet()) {
            if (!e.getKey().equals(permission) && !e.getKey().implies(permission)) {
                continue;
            }
            named = true;
            Entry entry = e.getValue();
            if (entry.excluded) {
                return EXCLUDED;
            }
            unchecked |= entry.unchecked;
            if (!granted && held != null) {
                for (Object owner : entry.owners) {
                    if (held.contains(owner)) {
                        granted = true;
                        break;
                    }
                }
            }
        }
        if (!named && permission instanceof EJBMethodPermission) {
            for (Method method : getUnspecifiedMethods(permission.getName())) {
                if (new EJBMethodPermission(permission.getName(), null, method).implies(permission)) {
                    return UNCHECKED;
                }
            }
        }
        return granted ? GRANTED : unchecked ? UNCHECKED : NOT_GRANTED;
    }

    private Entry entry(Permission permission) {
        Entry entry = entries.get(permission);
        if (entry == null) {
            entry = new Entry();
            entries.put(permission, entry);
        }
        return entry;
    }

    public synchronized String toString() {
        return entries.keySet().toString();
    }
}
