package jeus.security.util;

/**
 * The caller identity of the old EJB API, known by the principal's name.
 */
@SuppressWarnings("deprecation")
public class IdentityImpl extends java.security.Identity {
    private static final long serialVersionUID = 1L;

    public IdentityImpl(String name) {
        super(name);
    }
}
