package jeus.security.base;

import java.security.Permission;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jeus.security.resource.RoleImpl;

/**
 * The policy of a security domain: a role policy that gives roles to principals, and one
 * resource policy per context id that gives permissions to roles or principals.
 */
public class Policy {
    private final String domainName;
    private final PermissionMap rolePolicy = new PermissionMap();
    private final Map<String, PermissionMap> resourcePolicies = new LinkedHashMap<String, PermissionMap>();

    /**
     * A policy that goes to the domain current when it is added.
     */
    public Policy() {
        this(null);
    }

    public Policy(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * The role policy: each role, as a {@link RoleImpl}, owned by principals.
     */
    public PermissionMap getRolePolicy() {
        return rolePolicy;
    }

    public synchronized Set<String> getResourcePolicyIds() {
        return new LinkedHashSet<String>(resourcePolicies.keySet());
    }

    /**
     * The resource policy of the context id; null if there is none and create is false.
     */
    public synchronized PermissionMap getResourcePolicy(String contextId, boolean create) {
        PermissionMap map = resourcePolicies.get(contextId);
        if (map == null && create) {
            map = new PermissionMap();
            resourcePolicies.put(contextId, map);
        }
        return map;
    }

    /**
     * Merges the roles and resource policies of the other policy into this one.
     */
    public Policy add(Policy other) {
        if (other != null && other != this) {
            rolePolicy.add(other.getRolePolicy());
            for (String contextId : other.getResourcePolicyIds()) {
                getResourcePolicy(contextId, true).add(other.getResourcePolicy(contextId, false));
            }
        }
        return this;
    }

    /**
     * Takes the roles and resource permissions of the other policy out of this one.
     */
    public void remove(Policy other) {
        if (other != null && other != this) {
            rolePolicy.remove(other.getRolePolicy());
            for (String contextId : other.getResourcePolicyIds()) {
                PermissionMap map = getResourcePolicy(contextId, false);
                if (map != null) {
                    map.remove(other.getResourcePolicy(contextId, false));
                }
            }
        }
    }

    /**
     * The principals that own the role.
     */
    public Collection<Object> getRoleOwners(String role) {
        return rolePolicy.getOwners(new RoleImpl(role));
    }

    /**
     * Checks the permission in the context for the given principals and the roles they own.
     */
    public PermissionMap.CheckResult checkPermission(String contextId, Principal[] principals, Permission permission) {
        Set<Object> held = new HashSet<Object>(Arrays.asList(principals));
        for (Permission role : rolePolicy.getPermissions()) {
            if (role instanceof RoleImpl) {
                PermissionMap.CheckResult result = rolePolicy.check(role, held);
                if (result.isGranted() || result == PermissionMap.UNCHECKED) {
                    held.add(role);
                }
            }
        }
        return check(contextId, permission, held);
    }

    /**
     * Checks the permission for a caller without principals: only an excluded or unchecked
     * permission decides.
     */
    public PermissionMap.CheckResult checkPermission(String contextId, Permission permission) {
        return check(contextId, permission, null);
    }

    private PermissionMap.CheckResult check(String contextId, Permission permission, Set<Object> held) {
        PermissionMap map = getResourcePolicy(contextId, false);
        return map == null ? PermissionMap.NOT_GRANTED : map.check(permission, held);
    }

    public String toString() {
        return "Policy[" + domainName + ", roles=" + rolePolicy + ", resources=" + resourcePolicies + "]";
    }
}
