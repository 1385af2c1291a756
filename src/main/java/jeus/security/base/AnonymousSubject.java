package jeus.security.base;

import jeus.security.resource.PrincipalImpl;

/**
 * The subject of a caller that gave no user: its principal is "anonymous" and it has no
 * password. It holds only what the policy grants to that principal or leaves unchecked.
 */
public class AnonymousSubject extends Subject {
    private static final long serialVersionUID = 1L;

    public static final String ANONYMOUS_NAME = "anonymous";

    public AnonymousSubject(String domainName) {
        super(domainName, new PrincipalImpl(ANONYMOUS_NAME));
    }
}
