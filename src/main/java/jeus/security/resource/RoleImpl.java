package jeus.security.resource;

import java.security.Permission;
import java.security.Principal;

/**
 * A role of a policy. It is the permission that the role policy gives to principals, and
 * the owner that resource policies give permissions to.
 */
public class RoleImpl extends Permission implements Principal {
    private static final long serialVersionUID = 1L;

    public RoleImpl(String name) {
        super(name);
    }

    public boolean implies(Permission permission) {
        return equals(permission);
    }

    public boolean equals(Object another) {
        return another instanceof RoleImpl && getName().equals(((RoleImpl) another).getName());
    }

    public int hashCode() {
        return getName().hashCode();
    }

    public String getActions() {
        return "";
    }

    public String toString() {
        return "role:" + getName();
    }
}
