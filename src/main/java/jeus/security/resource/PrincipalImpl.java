package jeus.security.resource;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal known by its name: a user or a group of a security domain.
 */
public class PrincipalImpl implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public PrincipalImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object another) {
        return another instanceof PrincipalImpl && String.valueOf(name).equals(String.valueOf(((PrincipalImpl) another).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    public String toString() {
        return name;
    }
}
